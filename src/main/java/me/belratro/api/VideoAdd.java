package me.belratro.api;

import me.belratro.auth.ApiRequest;
import me.belratro.media.VideoFile;

public class VideoAdd extends ApiRequest<Void> {

	/**
	 * Sends video.add with the file's id and its source id as owner_id.
	 */
	public VideoAdd(VideoFile video) {
		super("video.add");
		paginator.put("video_id", video.getId());
		paginator.put("owner_id", video.getSourceId());
	}
}
