/*
 * Audio tab titled with the all_audio_files string resource and backed by a DefaultRequest source.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.auth.DefaultRequest;

public class AllAudioTab extends BaseAudioTab {

  public AllAudioTab(Context context) {
    attachByResId(context, R.string.all_audio_files, new DefaultRequest());
  }
}
