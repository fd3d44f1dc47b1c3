/*
 * Audio list titled with a catalog user's name that loads that user's audio through AudioGet.
 */
package me.belratro.ui;

import me.belratro.api.AudioGet;
import me.belratro.media.CatalogItem;

public class UserAudioList extends BaseAudioList {

  public UserAudioList(CatalogItem user) {
    attachToTitle(user.getName(), new AudioGet(user.getId(), null, null));
  }
}
