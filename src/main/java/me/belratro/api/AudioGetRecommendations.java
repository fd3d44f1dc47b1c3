/*
 * A cached audio list backed by audio.getRecommendations, with "audio" as the base's second
 * argument.
 */
package me.belratro.api;

import me.belratro.auth.CachedFileList;
import me.belratro.media.AudioFile;

public class AudioGetRecommendations extends CachedFileList<AudioFile> {

	public AudioGetRecommendations() {
		super("audio.getRecommendations", "audio");
	}
}
