/*
 * A cached video list whose query carries a uid and whose cache key is video.getUserVideos; the
 * public constructor sends a null uid.
 */
package me.belratro.api;

import me.belratro.auth.CachedFileList;
import me.belratro.media.VideoFile;

public class VideoGetUserVideos extends CachedFileList<VideoFile> {

  private VideoGetUserVideos(Long uid) {
    queryParams.put("uid", uid);
    cacheKey = "video.getUserVideos";
  }

  public VideoGetUserVideos() {
		this(null);
	}
}
