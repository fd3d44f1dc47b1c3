/*
 * Video list titled with a catalog user's name that loads that user's videos through VideoGet.
 */
package me.belratro.ui;

import me.belratro.api.VideoGet;
import me.belratro.media.CatalogItem;

public class UserVideoList extends BaseVideoList {

  public UserVideoList(CatalogItem user) {
    attachToTitle(user.getName(), new VideoGet(user.getId(), null, null));
  }
}
