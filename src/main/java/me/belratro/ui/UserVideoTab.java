/*
 * Video tab titled with a bookmark's name; the bookmark's id is passed to VideoGet as the album
 * filter.
 */
package me.belratro.ui;

import android.content.Context;

import me.belratro.api.VideoGet;
import me.belratro.media.Bookmark;

public class UserVideoTab extends BaseVideoList {

  public UserVideoTab(Context context, Bookmark featured) {
    attach(context, featured.getName(), new VideoGet(null, null, featured.getId()));
  }
}
