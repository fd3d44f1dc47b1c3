/*
 * Removes the stored access token and the cookies. For a direct account it also deletes the cache
 * of each standard request, and with clearCache it clears saved credentials too.
 */
package me.belratro.auth;

import java.util.List;

import me.app.SecurePrefs;

public class LogoutRequest extends RequestGroup {

	private final boolean clearCache;

	public LogoutRequest(final boolean clearCache) {
		this.clearCache = clearCache;
	}

	@Override
	public void fetch() {
		SecurePrefs.remove(ACCESS_TOKEN);

		clearCookies();
		List<CachedListTask> requests = buildRequests();
		if (isDirectAccount()) {
			for (CachedListTask request : requests) {
				request.deleteCache();
			}
		}
		if (clearCache)
			clearCredentials();
	}

}
