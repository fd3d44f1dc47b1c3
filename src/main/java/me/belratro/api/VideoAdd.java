/*
 * Builds a video.add request, putting the video's id and source id into the query as the video and
 * owner ids.
 */
package me.belratro.api;

import me.belratro.auth.ApiRequest;
import me.belratro.media.VideoFile;

public class VideoAdd extends ApiRequest<Void> {

	public VideoAdd(VideoFile video) {
		super("video.add");
		queryParams.put(VIDEO_ID, video.getId());
		queryParams.put(OWNER_ID, video.getSourceId());
	}
}
