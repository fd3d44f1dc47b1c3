/*
 * Requests audio.getAlbums through the paged base class; the only public constructor leaves user,
 * count, offset and group all null.
 */
package me.belratro.api;

import me.belratro.auth.PagedRequest;

public class AudioGetAlbums extends PagedRequest {

  public AudioGetAlbums() {
    this(null, null, null, null);
  }

  private AudioGetAlbums(Integer uid, Integer count, Integer offset, Integer gid) {
    super(uid, count, offset, gid, "audio.getAlbums", "audio");
  }
}
