/*
 * Fetches user profiles through users.get with the sex and bdate fields, with cacheEnabled
 * switched off in the constructor, and keeps the session user in a static field. Without user_ids
 * the request describes the session user, and loadUsers stores the first profile of the page.
 * getSessionUser returns that field or, while it is null, reads the first cached item of a fresh
 * request if its cache file exists. deleteCache clears the static user together with the cache.
 */
package me.belratro.api;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.app.ErrorReporter;
import me.belratro.auth.CachedListTask;
import me.belratro.media.MediaItem;
import me.belratro.media.MediaItemList;
import me.belratro.media.UserProfile;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersGet extends CachedListTask {

  @Override protected MediaItem parseItem(JSONObject object) throws JSONException {
    return parseUser(object);
  }

  /**
   * Routes every fetch through loadUsers so the session's user is refreshed each time.
   */
  @Override public Object compute() throws IOException, JSONException {
    return loadUsers();
  }

  private static UserProfile currentUser;
  private static final String SEX = "sex";
  private static final String BDATE = "bdate";

  public UsersGet() {
    super(true, "users.get");
    cacheEnabled = false;
    queryParams.put("fields", SEX + "," + BDATE);
  }

  public UsersGet(long id) {
    this();
    // With user_ids set, loadUsers leaves currentUser untouched, because the page then holds the
    // requested user rather than the session user.
    queryParams.put("user_ids", id);
  }

  /**
   * The page must hold at least one user; without user_ids it is the session's user, who becomes
   * currentUser.
   */
  public MediaItemList<UserProfile> loadUsers() throws IOException, JSONException {
    MediaItemList<UserProfile> page = (MediaItemList<UserProfile>) super.compute();
    if (queryParams.get("user_ids") == null) currentUser = page.get(0);
    return page;
  }

  /**
   * The static user is cleared together with the cache, so getSessionUser cannot return it afterwards.
   */
  @Override protected void deleteCache() {
    currentUser = null;
    super.deleteCache();
  }

  public static UserProfile getSessionUser() {
    if (currentUser == null) {
      try {
        UsersGet task = new UsersGet();
        // A read or parse failure is reported and leaves currentUser null, so callers must handle
        // a null result.
        if (task.getCacheFile().exists()) currentUser = (UserProfile) task.readCache().get(0);
      } catch (IOException | JSONException ignored) {
        ErrorReporter.report(ignored);
      }
    }
    return currentUser;
  }

  protected UserProfile parseUser(JSONObject json) throws JSONException {
    String bdate = json.optString("bdate");
    Date birthday = null;
    // Only a date with three dot-separated parts is parsed with "d.M.y": "12.3.1990" yields a
    // Date, while "12.3" has no year and leaves birthday null, as does a ParseException.
    if (!bdate.isEmpty() && bdate.split("\\.").length == 3) {
      SimpleDateFormat sdf = new SimpleDateFormat("d.M.y", Locale.US);
      try {
        birthday = sdf.parse(bdate);
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
    int sex = json.optInt(SEX);
    long id = json.getLong("id");
    String firstName = json.getString("first_name");
    String lastName = json.getString("last_name");
    String deactivated = json.optString("deactivated");
    return new UserProfile(id, firstName, lastName, sex, birthday, deactivated);
  }
}
