/*
 * Lists saved audio files from the default audio folder, newest first, with no network request or
 * cache read.
 */
package me.belratro.auth;

import me.belratro.media.AudioFile;
import me.belratro.media.MediaItemList;

public class FileCacheList extends CachedFileList {
	
	@Override
	public Object compute() {
		return this.loadItems();
	}
	
	@Override
	public MediaItemList<AudioFile> loadItems() {
		return this.listLocalFiles();
	}
	
}
