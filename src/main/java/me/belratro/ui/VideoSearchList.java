/*
 * A list of video search results around a VideoSearch request, built from a query or from an
 * existing request. loadWith sets one search parameter and loads into a new list that shares the
 * request. getSearch and getApi both return that request, typed as VideoSearch or as a raw
 * SearchRequest.
 */
package me.belratro.ui;

import android.app.Activity;

import me.belratro.api.VideoSearch;
import me.belratro.auth.SearchRequest;
import me.belratro.callback.AuthCallback;
import me.belratro.media.VideoFile;

public class VideoSearchList extends BaseVideoList implements Searchable<VideoFile> {

  public VideoSearchList(String query) {
    this(new VideoSearch(query));
  }

  VideoSearchList(VideoSearch search) {
    attachDefault(search);
  }

  @Override
  public void loadWith(String key, Activity context, AuthCallback<ApiList<VideoFile>> listener, int value) {
    super.loadAndShow(key, context, listener, value);
  }

  public VideoSearch getSearch() {
    return (VideoSearch) source;
  }

  @Override
  public SearchRequest getApi() {
    return getSearch();
  }
}
