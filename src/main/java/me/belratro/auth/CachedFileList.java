/*
 * Builds lists of media items, either through the cached list task in the superclass or by
 * scanning the device's default audio or video folder. Each item loaded from the network or the
 * cache then keeps its local file only if that file still exists. Setting an offset switches
 * caching off for this task's later loads.
 */
package me.belratro.auth;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import me.belratro.media.AudioFile;
import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;
import me.belratro.media.VideoFile;

import org.json.JSONException;

public abstract class CachedFileList<T extends MediaFile> extends CachedListTask {
	
	@Override
	public Object compute() throws IOException, JSONException {
		return this.loadItems();
	}
	
	protected CachedFileList() {
		// Caching is off unless the three-argument constructor is called with true.
		this(null, null);
	}
	
	protected CachedFileList(String url, String key) {
		this(false, url, key);
	}
	
	protected CachedFileList(boolean cacheEnabled, String url, String key) {
		super(cacheEnabled, url, key);
	}

	@SuppressWarnings("unchecked")
	MediaItemList<T> listLocalFiles() {
		MediaItemList<MediaFile> items = new MediaItemList<MediaFile>(0L);
		boolean audio = this instanceof FileCacheList;
		File dir = audio ? AudioFile.getDefaultDirectory() : VideoFile.getDefaultDirectory();

		File[] files = dir.listFiles();
		// A folder that is gone or can't be read holds nothing saved
		if (files == null) files = new File[0];
		// Newest files first
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// f2 is compared to f1, so larger modification times come first: times 100 and 200
				// end up ordered 200, 100.
				return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			}
		});

		for (File f : files) {
			if (!f.isDirectory()) {
				MediaFile item = audio ? new AudioFile(f) : new VideoFile(f);
				items.add(item);
			}
		}

		return (MediaItemList<T>) items;
	}
	
	@SuppressWarnings("unchecked")
	public MediaItemList<T> loadItems() throws IOException, JSONException {
		MediaItemList<T> result = (MediaItemList<T>) super.compute();
		processItems(result);
		return result;
	}
	
	@Override
	protected MediaItemList<T> readCache() throws IOException, JSONException {
		MediaItemList<T> items = super.readCache();
		processItems(items);
		return items;
	}
	
	public void processItems(ArrayList<T> result) {
		// Without mounted external storage the items are left as loaded, not cleared.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			for (T i : result) {
				clearIfMissing(i);
			}
		}
	}
	
	public void setOffset(long offset) {
		// A paged request bypasses the cache. Once an offset is set, cacheEnabled stays false for
		// this task.
		queryParams.add(OFFSET, offset);
		cacheEnabled = false;
	}

}
