package me.belratro.auth;

import me.belratro.media.Bookmark;

public abstract class PagedRequest extends CachedListTask<Bookmark> {

	public PagedRequest(final Integer uid, final Integer gid, final Integer count, final Integer offset, final String cacheGroup, final String cacheKey) {
		super(true, cacheGroup, cacheKey);

		paginator.put("uid", uid);
		paginator.put("gid", gid);
		paginator.put("count", count);
		paginator.put("offset", offset);
	}
}
