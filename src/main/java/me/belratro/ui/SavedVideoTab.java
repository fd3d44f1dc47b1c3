/*
 * Video tab titled with the saved string resource and backed by a DirCacheList source.
 */
package me.belratro.ui;

import android.content.Context;

import com.decence.trandf.R;

import me.belratro.auth.DirCacheList;

public class SavedVideoTab extends BaseVideoList {

  public SavedVideoTab(Context context) {
    attachByResId(context, R.string.saved, new DirCacheList());
  }
}
