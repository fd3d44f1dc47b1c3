/*
 * The contract for lists that can reload with a changed integer search parameter and that expose
 * their search request.
 */
package me.belratro.ui;

import android.app.Activity;

import me.belratro.auth.SearchRequest;
import me.belratro.callback.AuthCallback;
import me.belratro.media.MediaFile;

public interface Searchable<T extends MediaFile> {

  void loadWith(String key, Activity context, AuthCallback<ApiList<T>> listener, int value);
  SearchRequest<T> getApi();
}
