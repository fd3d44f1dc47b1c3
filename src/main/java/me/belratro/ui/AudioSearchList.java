/*
 * A list of audio search results built around an AudioSearch request, created either from a query
 * string or from an existing request. loadWith sets one search parameter and loads into a new list
 * that shares the request, and getApi exposes that request.
 */
package me.belratro.ui;

import android.app.Activity;

import me.belratro.api.AudioSearch;
import me.belratro.auth.SearchRequest;
import me.belratro.callback.AuthCallback;
import me.belratro.media.AudioFile;

public class AudioSearchList extends BaseAudioList implements Searchable<AudioFile> {

  public AudioSearchList(String query) {
    this(new AudioSearch(query));
  }

  AudioSearchList(AudioSearch search) {
    attachDefault(search);
  }

  @Override
  public void loadWith(String key, Activity context, AuthCallback<ApiList<AudioFile>> listener, int value) {
    super.loadAndShow(key, context, listener, value);
  }

  @Override
  public SearchRequest<AudioFile> getApi() {
    return (SearchRequest<AudioFile>) source;
  }
}
