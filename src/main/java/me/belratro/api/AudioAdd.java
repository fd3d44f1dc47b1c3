/*
 * Builds an audio.add request, putting the track's id and source id into the query as the audio
 * and owner ids.
 */
package me.belratro.api;

import me.belratro.auth.ApiRequest;
import me.belratro.media.AudioFile;

public class AudioAdd extends ApiRequest<Void> {

  public AudioAdd(AudioFile audio) {
    super("audio.add");
    queryParams.put(AUDIO_ID, audio.getId());
    queryParams.put(OWNER_ID, audio.getSourceId());
  }
}
