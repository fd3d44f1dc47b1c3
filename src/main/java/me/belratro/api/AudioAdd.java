package me.belratro.api;

import me.belratro.auth.ApiRequest;
import me.belratro.media.AudioFile;

public class AudioAdd extends ApiRequest<Void> {

  public AudioAdd(AudioFile audio) {
    // Sends audio.add with the file's id and its source id as owner_id.
    super("audio.add");
    paginator.put("audio_id", audio.getId());
    paginator.put("owner_id", audio.getSourceId());
  }
}
