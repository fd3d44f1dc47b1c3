package me.belratro.auth;

import java.io.IOException;

import me.belratro.media.AudioFile;

import org.json.JSONException;

class GetAudioByIdRequest extends CachedListTask<AudioFile> {

	private AudioFile audio;

	GetAudioByIdRequest(final AudioFile audio) {
		super("audio.getById");
		this.audio = audio;
		paginator.put("audios", audio.getUniqueKey());
		requiresAuth = false;
	}

	@Override
	public void fetch() throws IOException, JSONException {
		super.fetch();
		audio.setUrl(result.get(0).getUrl());
	}

}
