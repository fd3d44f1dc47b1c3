/*
 * Configures a filtered audio.get request with "audio" as the last base argument. The public
 * constructor filters by user, group or album, while the no-argument form passes true as the first
 * flag and no filters.
 */
package me.belratro.api;

import me.belratro.auth.FilteredRequest;
import me.belratro.media.AudioFile;

public class AudioGet extends FilteredRequest<AudioFile> {

	private AudioGet(Boolean needUser, Long userId, Long groupId, Long albumId) {
		super(needUser, userId, groupId, albumId, "audio.get", "audio");
	}

	public AudioGet(Long userId, Long groupId, Long albumId) {
		this(null, userId, groupId, albumId);
	}

	public AudioGet() {
		this(true, null, null, null);
	}
}
