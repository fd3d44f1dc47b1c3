/*
 * Audio tab titled with a bookmark's name that loads through a UserAudiosRequest built from the
 * bookmark's id.
 */
package me.belratro.ui;

import android.content.Context;

import me.belratro.auth.UserAudiosRequest;
import me.belratro.media.Bookmark;

public class UserAudioTab extends BaseAudioTab {

  public UserAudioTab(Context context, Bookmark featured) {
    attach(context, featured.getName(), new UserAudiosRequest(featured.getId()));
  }
}
