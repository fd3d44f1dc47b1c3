/*
 * Builds a filtered video.get request with a null last base argument. The public constructor
 * filters by user, group or album, and the no-argument form passes true and no filters.
 */
package me.belratro.api;

import me.belratro.auth.FilteredRequest;
import me.belratro.media.VideoFile;

public class VideoGet extends FilteredRequest<VideoFile> {

	private VideoGet(Boolean extended, Long userId, Long groupId, Long albumId) {
		super(extended, userId, groupId, albumId, "video.get", null);
	}

	public VideoGet(Long userId, Long groupId, Long albumId) {
		this(null, userId, groupId, albumId);
	}

	public VideoGet() {
		this(true, null, null, null);
	}
}
