/*
 * Requests video.getAlbums through the paged base class with a null last argument; the public
 * constructor leaves every paging and owner value null.
 */
package me.belratro.api;

import me.belratro.auth.PagedRequest;

public class VideoGetAlbums extends PagedRequest {

  private VideoGetAlbums(Integer uid, Integer offset, Integer count, Integer gid) {
    super(uid, offset, count, gid, "video.getAlbums", null);
  }

  public VideoGetAlbums() {
		this(null, null, null, null);
	}
}
