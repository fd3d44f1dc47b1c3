/*
 * Audio tab titled with the suggested_music string and filled from the cached
 * audio.getRecommendations list.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.api.AudioGetRecommendations;

public class SuggestedMusicTab extends BaseAudioTab {

  public SuggestedMusicTab(Context context) {
    attachByResId(context, R.string.suggested_music, new AudioGetRecommendations());
  }
}
