/*
 * Base for cached bookmark lists paged by count and offset for a user or group; the parent's first
 * flag is always true.
 */
package me.belratro.auth;

import me.belratro.media.Bookmark;

public abstract class PagedRequest extends CachedListTask<Bookmark> {

	public PagedRequest(final Integer uid, final Integer gid, final Integer count, final Integer offset, final String cacheGroup, final String cacheKey) {
		super(true, cacheGroup, cacheKey);

		queryParams.put("uid", uid);
		queryParams.put("gid", gid);
		queryParams.put("count", count);
		queryParams.put(OFFSET, offset);
	}
}
