/*
 * Fetches groups with groups.get and extended set to 1, and maps each JSON element to a catalog
 * section built from its required id and name fields.
 */
package me.belratro.api;

import me.belratro.auth.CachedListTask;
import me.belratro.media.CatalogSection;
import me.belratro.media.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsGet extends CachedListTask {

  @Override protected MediaItem parseItem(JSONObject object) throws JSONException {
    return parseGroup(object);
  }

  public GroupsGet() {
    super("groups.get");
    queryParams.put("extended", 1);
  }

  protected CatalogSection parseGroup(JSONObject json) throws JSONException {
    long id = json.getLong("id");
    String name = json.getString("name");
    return new CatalogSection(id, name);
  }
}
