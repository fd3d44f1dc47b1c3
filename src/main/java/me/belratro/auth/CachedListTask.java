package me.belratro.auth;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;

import me.belratro.activity.MainActivity;
import me.belratro.activity.Preferences;
import me.belratro.api.AudioGet;
import me.belratro.api.AudioGetRecommendations;
import me.belratro.api.AudioSearch;
import me.belratro.api.VideoGet;
import me.belratro.api.VideoGetUserVideos;
import me.belratro.api.VideoSearch;
import me.belratro.media.AudioFile;
import me.belratro.media.Bookmark;
import me.belratro.media.MediaItem;
import me.belratro.media.MediaItemList;
import me.belratro.media.VideoFile;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CachedListTask<T extends MediaItem> extends ApiRequest<MediaItemList<T>> {

	protected static final String FIELDS = "fields";
	protected static final String ITEMS = "items";
	public static final String DURATION = "duration";
	static final String OFFSET = "offset";
	private static final String TITLE = "title";
	protected static final String RESPONSE = "response";
	protected boolean cacheEnabled;
	private File cacheFile;

	public CachedListTask(boolean cacheEnabled, String url) {
		this(cacheEnabled, url, null);
	}

	CachedListTask(boolean cacheEnabled, String url, String key) {
		super(url, key);
		this.cacheEnabled = cacheEnabled;
	}

	protected CachedListTask(String url) {
		this(false, url);
	}

	@Override protected void fetch() throws IOException, JSONException {
		if (hasCache()) {
			((ErrorHandlingTask.ProgressTask) task).publish(readCache());
		}
		super.fetch();
		if(cacheEnabled) {
			try (FileWriter out = new FileWriter(getCacheFile())) {
				out.write(responseBody);
			}
		}
		result = parseResponse(response);
	}

	protected void deleteCache() {
		if (getCacheFile().exists() && !getCacheFile().delete()) {
			logDeleteFailure(getCacheFile());
		}
	}

	@Override public void onError(Exception e) {
		if (!hasCache() || !(e instanceof UnknownHostException)) {
			super.onError(e);
		}
	}

	private boolean hasCache() {
		return cacheEnabled && getCacheFile().exists();
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	protected File getCacheFile() {
		if (cacheFile == null) {
			cacheFile = new File(appContext.getFilesDir(), cacheKey + queryParams);
		}
		return cacheFile;
	}

	protected MediaItemList<T> readCache() throws IOException, JSONException {
		try (FileReader fileReader = new FileReader(getCacheFile())) {
			JSONObject json = new JSONObject(IOUtils.toString(fileReader));
			return parseResponse(json);
		}
	}

	protected MediaItemList<T> parseResponse(JSONObject response) {
		MediaItemList<T> itemList;
		try {
			JSONObject responseObject = response.optJSONObject(RESPONSE);
			if (responseObject != null) {
				long totalCount = responseObject.optLong("count");
				JSONArray responseArray = responseObject.getJSONArray(ITEMS);
				itemList = parseItems(
						responseArray, totalCount == 0 ?
						new MediaItemList() :
						new MediaItemList(totalCount)
				);
			} else {
				JSONArray result = response.getJSONArray(RESPONSE);
				itemList = parseItems(result, new MediaItemList());
			}
		} catch (JSONException e) {
			throw CachedListTask.<RuntimeException>sneakyThrow(e);
		}
		return itemList;
	}

	protected MediaItemList<T> parseItems(JSONArray response, MediaItemList<T> itemList) throws JSONException {
		for (int i = 0; i < response.length(); i++) {
			JSONObject object = response.getJSONObject(i);
			itemList.add(parseItem(object));
		}
		return itemList;
	}

	protected T parseItem(JSONObject object) throws JSONException {
		T item = null;
		if (this instanceof AudioSearch || this instanceof AudioGet || this instanceof
				AudioGetRecommendations || this instanceof UserAudiosRequest || this instanceof
				GetPopularAudio || this instanceof GetAudioByIdRequest) {
			item = (T) new AudioFile(
					object.getLong(ID),
					object.getLong(OWNER_ID),
					StringEscapeUtils.unescapeXml(object.getString("artist")),
					StringEscapeUtils.unescapeXml(object.getString(TITLE)),
					object.getInt(DURATION),
					object.getString("url"),
					object.optLong("lyrics_id")
			);
		} else if (this instanceof PagedRequest) {
			item = (T) new Bookmark(
					object.getLong(OWNER_ID),
					object.getLong(ID),
					object.getString(TITLE));
		} else if (this instanceof VideoSearch || this instanceof VideoGetUserVideos || this
				instanceof VideoGet || this instanceof MainActivity.VideoCatalogRequest) {
			String sourceUrl = null;
			JSONObject qualityObject = object.optJSONObject("files");
			if (qualityObject != null) {
				int qualityIndex = Preferences.getVideoQualityIndex(activity);
				for (int i = qualityIndex; i >= 0; i--) {
					String quality = Preferences.qualityLabels[i];
					sourceUrl = qualityObject.optString("mp4_" + quality, null);
					if (sourceUrl != null) {
						break;
					}
				}
				if (sourceUrl == null) {
					sourceUrl = qualityObject.getString("flv_320");
				}
			}
			String title = object.getString(TITLE);
			title = StringEscapeUtils.unescapeXml(title);
			item = (T) new VideoFile(
					object.getLong(ID),
					object.getLong(OWNER_ID),
					title,
					sourceUrl,
					object.getInt(DURATION),
					object.getString("photo_320"),
					object.optString("player")
			);
		}
		return item;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
