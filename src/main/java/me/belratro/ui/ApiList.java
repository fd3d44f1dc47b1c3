/*
 * An observable list of media files that is filled page by page from a cached request source. A
 * subclass constructor must call one of the attach methods first, because loading and saving use
 * source and toString returns the title. requestPage starts the source as an auth dialog task.
 * Each successful page is appended, after a clear when the source caches, observers get
 * Event.LIST, and the caller's callback receives this list. total holds the count reported by the
 * server, so hasMore tells whether another page can be fetched.
 */
package me.belratro.ui;

import android.app.Activity;
import android.content.Context;

import com.decence.trandf.R;

import java.util.ArrayList;
import java.util.Observable;

import me.app.App;
import me.belratro.api.AudioSearch;
import me.belratro.api.VideoSearch;
import me.belratro.auth.AuthDialogTask;
import me.belratro.auth.CachedFileList;
import me.belratro.auth.SearchRequest;
import me.belratro.callback.ActionListener;
import me.belratro.callback.AuthCallback;
import me.belratro.callback.ResultCallback;
import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;
import me.belratro.search.ListManager;

public abstract class ApiList<T extends MediaFile> extends Observable {

  Context context;
  CachedFileList<T> source;
  private String title;
  protected ArrayList<T> items = new ArrayList<>();
  private long total;
  static final int saved = R.string.saved;

  void attach(Context context, String title, CachedFileList<T> source) {
    this.source = source;
    this.title = title;
    this.context = context;
  }

  protected void attachByResId(Context context, int id, CachedFileList<T> source) {
    attach(context, context.getString(id), source);
  }

  void attachToTitle(String title, CachedFileList<T> source) {
    attach(App.getContext(), title, source);
  }

  void attachDefault(CachedFileList<T> source) {
    attachToTitle(null, source);
  }

  @Override public String toString() {
    return title;
  }

  public void appendPage(MediaItemList<T> page) {
    items.addAll(page);
    // With 20 items held and a page reporting a limit of 50, total becomes 50 and hasMore is true;
    // an empty page sets total to size(), which ends further loading.
    total = page.size() == 0 ? size() : page.getLimit();
    setChanged();
    notifyObservers(BaseAudioList.Event.LIST);
  }

  public void removeItem(T item) {
    items.remove(item);
    setChanged();
    notifyObservers(BaseAudioList.Event.LIST);
  }

  public T getItem(int i) {
    return items.get(i);
  }

  private void clearItems() {
    items.clear();
    setChanged();
    notifyObservers(BaseAudioList.Event.LIST);
  }

  public int size() {
    return items.size();
  }

  public boolean hasMore() {
    return size() < total;
  }

  public void saveItems() {
    // Hands the held items to the source for processing, then notifies observers, because the
    // items may have changed.
    source.processItems(items);
    setChanged();
    notifyObservers(BaseAudioList.Event.LIST);
  }

  public void loadWithListener(Activity context, final AuthCallback<ApiList<T>> listener) {
    // The offset equals the number of items already held, so 40 items sends offset 40 and the next
    // page follows them.
    source.setOffset(size());
    requestPage(context, listener);
  }

  /**
   * Notifies on complete.
   */
  public void loadAndNotify(final Activity context, final ListManager<T> listener) {
    loadWithCallback(context, listener, new ActionListener() {
      @Override public void onAction() {
        listener.onLoaded(ApiList.this);
      }
    });
  }

  public void loadWithCallback(final Activity context, final ListManager<T> listener, final ActionListener callback) {
    requestPage(context, new AuthCallback<ApiList<T>>() {
      @Override
      public void onSuccess(ApiList<T> data) {
        callback.onAction();
      }

      @Override protected void onStart() {
        listener.onStart();
      }

      @Override protected void onFinish() {
        listener.onFinish();
      }
    });
  }

  // Sets a search parameter and loads the results into a new search list.
  void loadAndShow(String key, Activity context,
                          AuthCallback<ApiList<T>> listener, int value) {
    ((SearchRequest<T>) source).setParam(key, value);
    // A fresh list of the same search kind wraps the same request object, so the parameter just
    // set applies to its load.
    ApiList list = 
	this instanceof AudioSearchList ?
	new AudioSearchList((AudioSearch) source) :
	this instanceof VideoSearchList ?
	new VideoSearchList((VideoSearch) source) :
	null;
    list.requestPage(context, listener);
  }

  protected void requestPage(final Activity activity,
                             final AuthCallback<ApiList<T>> listener) {
    ((AuthDialogTask<MediaItemList<T>>) source).startWithCallback(activity,
      new ResultCallback<MediaItemList<T>, ApiList<T>>(listener) {
        @Override public void onSuccess(MediaItemList<T> result) {
          // For a cache-enabled source the held items are cleared first, so the result replaces
          // the list instead of extending it.
          if (source.isCacheEnabled()) clearItems();
          appendPage(result);
          callback.onSuccess(ApiList.this);
        }
    });
  }
}
