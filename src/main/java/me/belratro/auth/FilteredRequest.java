/*
 * Base for cached media lists that pass user, group and album ids as query parameters;
 * loadFiltered keeps, in order, only items that already have a local file. The parent's flag is
 * true when filtered is true, or when filtered is null and an album id is given.
 */
package me.belratro.auth;

import java.io.IOException;

import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;

import org.json.JSONException;

public abstract class FilteredRequest<T extends MediaFile> extends CachedFileList<T> {

	protected static final String ALBUM_ID = "album_id";

	public FilteredRequest(final Boolean filtered, final Long uid, final Long gid, final Long albumId, final String cacheGroup, final String cacheKey) {
		super(filtered == null && albumId != null || filtered != null && filtered, cacheGroup, cacheKey);

		queryParams.put("gid", gid);
		queryParams.put(ALBUM_ID, albumId);
		queryParams.put("uid", uid);
	}

	protected MediaItemList<T> loadFiltered() throws IOException, JSONException {
		MediaItemList<T> response = loadItems();
		MediaItemList<T> filtered = new MediaItemList<T>(0L);
		for (T entity : response) {
			if (entity.hasFile()) {
				filtered.add(entity);
			}
		}
		return filtered;
	}

}
