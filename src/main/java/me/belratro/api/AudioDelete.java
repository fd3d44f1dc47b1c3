/*
 * Builds an audio.delete request from a track, putting its id and source id into the query as the
 * audio and owner ids.
 */
package me.belratro.api;

import me.belratro.auth.ApiRequest;
import me.belratro.media.AudioFile;

public class AudioDelete extends ApiRequest<Void> {

  public AudioDelete(AudioFile audio) {
    super("audio.delete");
    queryParams.put(AUDIO_ID, audio.getId());
    queryParams.put(OWNER_ID, audio.getSourceId());
  }
}
