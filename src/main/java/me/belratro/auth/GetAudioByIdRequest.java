package me.belratro.auth;

import java.io.IOException;

import me.belratro.media.AudioFile;

import org.json.JSONException;

class GetAudioByIdRequest extends CachedListTask<AudioFile> {

	private AudioFile audio;

	GetAudioByIdRequest(final AudioFile audio) {
		super("audio.getById");
		this.audio = audio;
		queryParams.put("audios", audio.getUniqueKey());
		requiresAuth = false;
	}

	@Override
	public void fetch() throws IOException, JSONException {
		super.fetch();
		// a deleted or restricted audio is not listed: there is no new URL to try
		if (result.isEmpty()) {
			throw new NetworkException("audio.getById " + audio.getUniqueKey());
		}
		audio.setUrl(result.get(0).getUrl());
	}

}
