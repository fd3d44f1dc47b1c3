package me.belratro.api;

import java.io.IOException;

import me.belratro.auth.ApiRequest;
import me.belratro.media.UserProfile;
import me.belratro.media.VideoFile;

import org.json.JSONException;

public class VideoDelete extends ApiRequest {

	public VideoDelete(VideoFile video) {
		super("video.delete");
		queryParams.put(VIDEO_ID, video.getId());
		queryParams.put(OWNER_ID, video.getSourceId());
	}
	@Override public Object compute() throws IOException, JSONException {
		return deleteWithTargetId();
	}

	/**
	 * Sends the current user's id as target_id, so getSessionUser must return a user before this runs.
	 */
	public Void deleteWithTargetId() throws IOException, JSONException {
		UserProfile user = UsersGet.getSessionUser();
		queryParams.put(TARGET_ID, user.getId());
		return (Void) super.compute();
	}

	private static final String TARGET_ID = "target_id";
}
