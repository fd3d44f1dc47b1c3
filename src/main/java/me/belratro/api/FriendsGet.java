/*
 * Loads the friend list with friends.get, asking for first and last names in "hints" order, and
 * turns each JSON element into a catalog item of id, first name and last name. The base task's
 * parseItem hook delegates to parseFriend, and a missing field makes org.json throw JSONException.
 */
package me.belratro.api;

import me.belratro.auth.CachedListTask;
import me.belratro.media.CatalogItem;
import me.belratro.media.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGet extends CachedListTask {

  @Override protected MediaItem parseItem(JSONObject json) throws JSONException {
    return parseFriend(json);
  }

  public FriendsGet() {
    super("friends.get");
    queryParams.put("fields", "first_name,last_name");
    queryParams.put("order", "hints");
  }

  protected CatalogItem parseFriend(JSONObject json) throws JSONException {
    long id = json.getLong("id");
    String firstName = json.getString(FIRST_NAME);
    String lastName = json.getString(LAST_NAME);
    return new CatalogItem(id, firstName, lastName);
  }

  private static final String FIRST_NAME = "first_name";
  private static final String LAST_NAME = "last_name";
}
