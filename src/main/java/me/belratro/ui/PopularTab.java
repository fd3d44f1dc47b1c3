/*
 * Audio tab titled with the popular string and backed by a GetPopularAudio request.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.auth.GetPopularAudio;

public class PopularTab extends BaseAudioTab {

  public PopularTab(Context context) {
    attachByResId(context, R.string.popular, new GetPopularAudio());
  }
}
