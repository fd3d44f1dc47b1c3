package me.belratro.search;

import android.net.Uri;

import me.belratro.callback.ActionListener;
import me.belratro.media.MediaFile;

/**
 * A tab of MainActivity: a list screen that searches, plays a uri and loads a list into its
 * list manager.
 */
public interface SearchableListFragment<T extends MediaFile> {

	void search(String query);

	void openUri(Uri uri);

	/**
	 * Runs the listener once the fragment's screen is ready, at once if it already is.
	 */
	void setOnLoadedListener(ActionListener listener);

	ListManager<T> getLoader();

	boolean isMusicList();
}
