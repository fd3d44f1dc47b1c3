/*
 * Builds the fixed set of five cached requests that login starts and logout clears; each call
 * makes new instances in a fixed-size list.
 */
package me.belratro.auth;

import java.util.Arrays;
import java.util.List;

import me.belratro.api.AudioGetAlbums;
import me.belratro.api.UsersGet;
import me.belratro.api.VideoGet;
import me.belratro.api.VideoGetAlbums;

class RequestGroup<T> extends ErrorHandlingTask<T> {

	List<CachedListTask> buildRequests() {
		return Arrays.asList(new CachedListTask[] {
				new UsersGet(), new DefaultRequest(), new AudioGetAlbums(), new VideoGet(), new VideoGetAlbums()
		});
	}

}
