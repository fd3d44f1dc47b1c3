/*
 * Video tab titled with the videos_with_me string and backed by a VideoGetUserVideos request with
 * no uid.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.api.VideoGetUserVideos;

public class VideosWithMeTab extends BaseVideoList {

  public VideosWithMeTab(Context context) {
    attachByResId(context, R.string.videos_with_me, new VideoGetUserVideos());
  }
}
