/*
 * Video tab titled with the all_videos string and backed by an unfiltered VideoGet request.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.api.VideoGet;

public class AllVideoTab extends BaseVideoList {

  public AllVideoTab(Context context) {
    attachByResId(context, R.string.all_videos, new VideoGet());
  }
}
