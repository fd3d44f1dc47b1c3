/*
 * Audio tab titled with the saved string resource and backed by a FileCacheList source.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.auth.FileCacheList;

public class SavedAudioTab extends BaseAudioTab {

  public SavedAudioTab(Context context) {
    attachByResId(context, R.string.saved, new FileCacheList());
  }
}
