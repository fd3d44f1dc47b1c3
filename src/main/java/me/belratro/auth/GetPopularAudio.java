/*
 * Lists popular audio through audio.getPopular; requiresAuth is false, so it also runs for
 * accounts that are not direct.
 */
package me.belratro.auth;

import me.belratro.media.AudioFile;

public class GetPopularAudio extends CachedFileList<AudioFile> {

	public GetPopularAudio() {
		super("audio.getPopular", "audio");
		requiresAuth = false;
	}

}
