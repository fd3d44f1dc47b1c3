/*
 * Searches videos through video.search with hd, adult and duration options. Defaults are
 * registered first, then the current preference values are read back into the query. Duration is
 * sent under "filters" as a name chosen from DURATION_FILTERS by index.
 */
package me.belratro.api;

import me.belratro.auth.SearchRequest;
import me.belratro.media.VideoFile;

public class VideoSearch extends SearchRequest<VideoFile> {

  public static final String HD = "hd";
  public static final String ADULT = "adult";
  private static final String FILTERS = "filters";
  private static final String[] DURATION_FILTERS = {"", "short", "long"};
  private static final byte DURATION_DEFAULT = 0;

  public VideoSearch() {
    this("");
  }

	public VideoSearch(String query) {
		// An empty query becomes "*" before reaching the base, and query must not be null because
		// equals is called on it.
		super(query.equals("") ? "*" : query, "video.search", "search");
    defaults.put(HD, 1);
    defaults.put(ADULT, 0);
    defaults.put(DURATION, (int) DURATION_DEFAULT);
    queryParams.put(HD, isHd() ? 1 : 0);
    queryParams.put(ADULT, isAdult() ? 1 : 0);
    queryParams.put(FILTERS, getFilterName());
	}

  // The duration index is sent as the matching "filters" value.
  @Override public void setParam(String key, Object value) {
    if (key.equals(DURATION)) {
      key = FILTERS;
      // Index 0 sends "", 1 sends "short" and 2 sends "long"; the value must be an Integer from 0
      // to 2.
      value = DURATION_FILTERS[(int) value];
    }
    super.setParam(key, value);
  }

  private String getFilterName() {
    return DURATION_FILTERS[getDuration()];
  }

  public int getDuration() {
    return getIntPref(DURATION);
  }

  public boolean isHd() {
    return getIntPref(HD) == 1;
  }

  public boolean isAdult() {
    return getIntPref(ADULT) == 1;
  }
}
