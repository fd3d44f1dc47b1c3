package me.belratro.api;

import java.io.IOException;

import me.belratro.auth.ApiRequest;
import me.belratro.media.UserProfile;
import me.belratro.media.VideoFile;

import org.json.JSONException;

public class VideoDelete extends ApiRequest {

	public VideoDelete(VideoFile video) {
		super("video.delete");
		paginator.put("video_id", video.getId());
		paginator.put("owner_id", video.getSourceId());
	}
	@Override public Object compute() throws IOException, JSONException {
		return findUiTask();
	}

	/**
	 * Sends the current user's id as target_id, so hasSession must return a user before this runs.
	 */
	public Void findUiTask() throws IOException, JSONException {
		UserProfile user = UsersGet.hasSession();
		paginator.put(TARGET_ID, user.getId());
		return (Void) super.compute();
	}

	private static final String TARGET_ID = "target_id";
}
