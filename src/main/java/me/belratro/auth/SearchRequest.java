/*
 * A searchable media list that remembers its sort choice in shared preferences, keyed by cache key
 * plus parameter name. It does not require authorization. When a non-direct account gets no
 * results, it retries with a fixed fallback query.
 */
package me.belratro.auth;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import me.app.App;
import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;

import org.json.JSONException;

public abstract class SearchRequest<T extends MediaFile> extends CachedFileList<T> {
	
	protected QueryParams fallbackParams;
	public static final String SORT = "sort";

	private static final String QUERY_PARAM = "q";
	
	private static final byte SORT_DEFAULT = 2;
	
	/**
	 * One preferences file and one editor are shared by every instance. Each put is applied at
	 * once.
	 */
	private static SharedPreferences searchPrefs = App.getContext().getSharedPreferences(SEARCH_OPTIONS,
			0);
			
	@SuppressLint("CommitPrefEdits")
	private static SharedPreferences.Editor prefsEditor = searchPrefs.edit();
	
	protected Map<String, Integer> defaults = new HashMap<String, Integer>();
	
	protected SearchRequest(String query, String url, String key) {
		super(url, key);
		fallbackParams = new QueryParams();
		// The default must be registered before getSort() runs below, because getIntPref unboxes
		// the map value.
		defaults.put(SORT, (int) SORT_DEFAULT);
		queryParams.add(QUERY_PARAM, query);
		queryParams.add(SORT, getSort());
		
		// Fallback query, retried when the real one returns nothing.
		fallbackParams.add(QUERY_PARAM, "armin");
		// The fallback copies the version value once, at construction time.
		fallbackParams.add(VERSION_KEY, queryParams.get(VERSION_KEY));
		requiresAuth = false;
	}

	public int getSort() {
		return getIntPref(SORT);
	}
	
	public int getIntPref(String paramName) {
		// A name with no entry in defaults fails while unboxing null, and only SORT is registered
		// here. With cache key "k", the stored key for sort is "ksort".
		int defaultValue = defaults.get(paramName);
		return searchPrefs.getInt(cacheKey + paramName, defaultValue);
	}
	
	public void putIntPref(String paramName, int value) {
		prefsEditor.putInt(cacheKey + paramName, value);
		prefsEditor.apply();
	}
	
	public void setParam(String paramName, Object value) {
		// Changing any parameter restarts paging at zero and disables the cache through setOffset.
		setOffset(0);
		queryParams.add(paramName, value);
	}

	@Override
	@SneakyThrows
	public void fetch() throws IOException, JSONException {
		super.fetch();
		
		// On an empty result, the fallback params are swapped in, fetched, and the real params
		// restored. If the fallback is also empty, AuthException is thrown unchecked through
		// SneakyThrows. Otherwise the real query is fetched once more.
		if (!isDirectAccount() && ((MediaItemList) result).size() == 0) {
			QueryParams temp = queryParams;
			queryParams = fallbackParams;
			super.fetch();
			queryParams = temp;
			
			if (((MediaItemList) result).size() == 0) {
				throw new AuthException();
			} else {
				super.fetch();
			}
		}
	}


}
