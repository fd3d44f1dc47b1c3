/*
 * Audio list titled with a group's name that loads that group's audio through AudioGet.
 */
package me.belratro.ui;

import me.belratro.api.AudioGet;
import me.belratro.media.CatalogSection;

public class GroupAudioList extends BaseAudioList {

  public GroupAudioList(CatalogSection group) {
    attachToTitle(group.getName(), new AudioGet(null, group.getId(), null));
  }
}
