/*
 * Video list titled with a group's name that loads that group's videos through VideoGet.
 */
package me.belratro.ui;

import me.belratro.api.VideoGet;
import me.belratro.media.CatalogSection;

public class GroupVideoList extends BaseVideoList {

  public GroupVideoList(CatalogSection group) {
    attachToTitle(group.getName(), new VideoGet(null, group.getId(), null));
  }
}
