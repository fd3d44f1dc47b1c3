/*
 * Lists saved video files from the default video folder, newest first, with no network request or
 * cache read.
 */
package me.belratro.auth;

import me.belratro.media.MediaItemList;
import me.belratro.media.VideoFile;

public class DirCacheList extends CachedFileList {
	
	@Override
	public Object compute() {
		return this.loadItems();
	}
	
	@Override
	public MediaItemList<VideoFile> loadItems() {
		return this.listLocalFiles();
	}
	
}
