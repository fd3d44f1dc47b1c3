/*
 * Drives one tab's list screen: the fragment owns a ListManager that binds to the inflated layout
 * and shows whichever ApiList was last loaded into it. Work that needs the view, such as a search
 * or opening a uri, waits in a queue through setOnLoadedListener until onActivityCreated runs it,
 * and the default list loads only if nothing waits and nothing shows. The Lists menu builds a
 * fresh picker and, when isDirectAccount holds, starts loading albums, friends and groups, whose
 * results refill the picker while it is open. Friends and groups are kept on MainActivity, so the
 * audio and video tabs share them.
 */
package me.belratro.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.decence.trandf.R;

import java.util.ArrayList;
import java.util.List;

import me.belratro.activity.MainActivity;
import me.belratro.api.AudioAdd;
import me.belratro.api.AudioDelete;
import me.belratro.api.AudioGetAlbums;
import me.belratro.api.FriendsGet;
import me.belratro.api.GroupsGet;
import me.belratro.api.VideoAdd;
import me.belratro.api.VideoDelete;
import me.belratro.api.VideoGetAlbums;
import me.belratro.auth.ApiRequest;
import me.belratro.auth.AudioDownloadTask;
import me.belratro.auth.ErrorHandlingTask;
import me.belratro.auth.PagedRequest;
import me.belratro.callback.ActionListener;
import me.belratro.callback.Callback;
import me.belratro.media.AudioFile;
import me.belratro.media.Bookmark;
import me.belratro.media.CatalogItem;
import me.belratro.media.CatalogSection;
import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;
import me.belratro.media.VideoFile;
import me.belratro.ui.AllAudioTab;
import me.belratro.ui.AllVideoTab;
import me.belratro.ui.ApiList;
import me.belratro.ui.AudioSearchList;
import me.belratro.ui.GroupAudioList;
import me.belratro.ui.GroupVideoList;
import me.belratro.ui.PopularTab;
import me.belratro.ui.SavedAudioTab;
import me.belratro.ui.SavedVideoTab;
import me.belratro.ui.SuggestedMusicTab;
import me.belratro.ui.UserAudioList;
import me.belratro.ui.UserAudioTab;
import me.belratro.ui.UserVideoList;
import me.belratro.ui.UserVideoTab;
import me.belratro.ui.VideoSearchList;
import me.belratro.ui.VideosWithMeTab;

/**
 * A tab of MainActivity: one list at a time, picked from the tab's lists (menu Lists) or found
 * by a search. A row plays on a tap; a long tap offers Download, Add and, in the user's own lists,
 * Delete.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseFragment<T extends MediaFile> extends Fragment implements SearchableListFragment<T> {

	// pages is the one list manager bound to the view; listManager starts out as the same object.
	protected ListManager<T> pages = new ListManager<T>(this);
	protected ListManager<T> listManager = pages;
	// Actions that need the view; onActivityCreated runs and clears them.
	private final List<ActionListener> onLoaded = new ArrayList<>();
	// The user's albums for this tab's media type, null until loaded; kept per fragment, unlike
	// friends and groups.
	private List<Bookmark> albums;
	// The adapter of the open Lists dialog, kept so refreshPicker can refill it; replaced on each
	// menu tap.
	private ArrayAdapter<ApiList<T>> picker;
	// Set after the first onActivityCreated, so later calls on this instance never load the
	// default list again.
	private boolean shown;

	protected abstract void play(ApiList<T> list, int position);

	protected abstract void play(Uri uri);

	public Context getContext() {
		return getActivity();
	}

	// The audio or video choice rests on the concrete class: only a MusicListFragment counts as
	// audio.
	public boolean isAudio() {
		return this instanceof MusicListFragment;
	}

	@Override
	public boolean isMusicList() {
		return isAudio();
	}

	@Override
	public ListManager<T> getLoader() {
		return pages;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Lists item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.f_list, container, false);
		// Binds the title, progress bar and list view; until this runs, the list manager only
		// notifies its adapter.
		pages.bind(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The queue is copied and cleared before the listeners run, so it is empty while they run.
		List<ActionListener> listeners = new ArrayList<>(onLoaded);
		onLoaded.clear();
		// A queued search or uri takes the place of the default list, and so does a list that
		// already shows.
		if (!shown && listeners.isEmpty() && pages.getCount() == 0) {
			// Shown for the first time with nothing to show: the tab's first list
			createLists().get(0).loadAndNotify(getActivity(), pages);
		}
		shown = true;
		for (ActionListener listener : listeners) {
			listener.onAction();
		}
	}

	@Override
	public void setOnLoadedListener(ActionListener listener) {
		// getView is non-null once onCreateView has returned; before that, the listener waits for
		// onActivityCreated.
		if (getView() != null) {
			listener.onAction();
		} else {
			onLoaded.add(listener);
		}
	}

	@Override
	public void search(final String query) {
		setOnLoadedListener(new ActionListener() {
			@Override
			public void onAction() {
				// The search list's type follows the tab: an audio or a video search for the
				// query.
				ApiList list = isAudio() ? new AudioSearchList(query) : new VideoSearchList(query);
				list.loadAndNotify(getActivity(), pages);
			}
		});
	}

	@Override
	public void openUri(final Uri uri) {
		setOnLoadedListener(new ActionListener() {
			@Override
			public void onAction() {
				play(uri);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.lists, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Lists item is handled here; any other item goes to the default handling.
		if (item.getItemId() != R.id.action_lists) {
			return super.onOptionsItemSelected(item);
		}
		// A fresh adapter over new list objects each time the menu opens.
		picker = new ArrayAdapter<ApiList<T>>(getActivity(), android.R.layout.simple_list_item_1, createLists());
		new AlertDialog.Builder(getActivity()).setAdapter(picker, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Loads the picked list into pages, replacing the list shown.
				picker.getItem(which).loadAndNotify(getActivity(), pages);
			}
		}).show();
		// Started after the dialog shows; results arrive later and refill the open picker through
		// refreshPicker.
		loadUserLists();
		return true;
	}

	/**
	 * The tab's lists, new each time so that a pick loads afresh: the fixed ones, then the
	 * user's albums, friends and groups once they are loaded.
	 */
	private List<ApiList<T>> createLists() {
		Context context = getActivity();
		// The activity must be a MainActivity, which holds the friends and groups.
		MainActivity activity = (MainActivity) getActivity();
		List<ApiList> lists = new ArrayList<>();
		// The fixed lists come first, so index 0 is the popular list that onActivityCreated loads
		// by default.
		if (isAudio()) {
			lists.add(new PopularTab(context));
			lists.add(new SuggestedMusicTab(context));
			lists.add(new AllAudioTab(context));
			lists.add(new SavedAudioTab(context));
		} else {
			lists.add(new MainActivity.PopularCatalogLoader(context));
			lists.add(new AllVideoTab(context));
			lists.add(new SavedVideoTab(context));
			lists.add(new VideosWithMeTab(context));
		}
		// Albums, friends and groups are skipped while null; an empty result adds nothing.
		if (albums != null) {
			for (Bookmark album : albums) {
				lists.add(isAudio() ? new UserAudioTab(context, album) : new UserVideoTab(context, album));
			}
		}
		if (activity.getCatalogItems() != null) {
			for (CatalogItem friend : activity.getCatalogItems()) {
				lists.add(isAudio() ? new UserAudioList(friend) : new UserVideoList(friend));
			}
		}
		if (activity.getCatalogSections() != null) {
			for (CatalogSection group : activity.getCatalogSections()) {
				lists.add(isAudio() ? new GroupAudioList(group) : new GroupVideoList(group));
			}
		}
		// The raw list is cast to the typed one; its entries match T because each is picked by the
		// same isAudio test.
		return (List) lists;
	}

	/**
	 * With a user logged in, loads the user's albums, and the friends and groups that MainActivity
	 * keeps for both tabs, once each.
	 */
	private void loadUserLists() {
		final MainActivity activity = (MainActivity) getActivity();
		// Without a direct account nothing loads, and the picker keeps just the fixed lists.
		if (!ErrorHandlingTask.isDirectAccount()) {
			return;
		}
		// Each null check keeps a Lists tap from asking again for data already stored.
		if (albums == null) {
			PagedRequest request = isAudio() ? new AudioGetAlbums() : new VideoGetAlbums();
			request.startWithCallback(activity, new Callback<MediaItemList<Bookmark>>() {
				@Override
				public void onResult(MediaItemList<Bookmark> result) {
					// Stored on the fragment, so the other tab loads its own albums.
					albums = result;
					refreshPicker();
				}
			});
		}
		if (activity.getCatalogItems() == null) {
			new FriendsGet().startWithCallback(activity, new Callback<MediaItemList<CatalogItem>>() {
				@Override
				public void onResult(MediaItemList<CatalogItem> result) {
					// Stored on MainActivity, so the other tab's picker sees them without a second
					// request.
					activity.setCatalogItems(result);
					refreshPicker();
				}
			});
		}
		if (activity.getCatalogSections() == null) {
			new GroupsGet().startWithCallback(activity, new Callback<MediaItemList<CatalogSection>>() {
				@Override
				public void onResult(MediaItemList<CatalogSection> result) {
					activity.setCatalogSections(result);
					refreshPicker();
				}
			});
		}
	}

	private void refreshPicker() {
		// The picker is null before the first Lists tap, and the activity is null once the
		// fragment is detached; a late result then just stays stored.
		if (picker != null && getActivity() != null) {
			// Rebuilt in full rather than appended, so the order stays fixed lists, albums,
			// friends, groups.
			picker.clear();
			picker.addAll(createLists());
		}
	}

	/**
	 * The actions of a row: Download, Add and, in the user's own lists, Delete.
	 */
	void showActions(final ApiList<T> list, final T item) {
		final Activity activity = getActivity();
		// Own lists are the user's whole audio or video and the user's albums; only these get
		// Delete.
		boolean own = list instanceof AllAudioTab || list instanceof UserAudioTab
				|| list instanceof AllVideoTab || list instanceof UserVideoTab;
		// Each action's index in this array is the which value checked below: 0 Download, 1 Add, 2
		// Delete.
		String[] actions = own ? new String[]{getString(R.string.download), getString(R.string.add), getString(R.string.delete)}
				: new String[]{getString(R.string.download), getString(R.string.add)};
		new AlertDialog.Builder(activity).setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// saveItems runs only when the download succeeds.
					new AudioDownloadTask(item, false).startWithCallback(activity, new Callback<Void>() {
						@Override
						public void onResult(Void result) {
							list.saveItems();
						}
					});
				} else if (which == 1) {
					ApiRequest add = isAudio() ? new AudioAdd((AudioFile) item) : new VideoAdd((VideoFile) item);
					// Add has no callback, since the list shown does not change.
					add.start(activity);
				} else {
					// which can only be 2 here, an action the dialog offers only for own lists.
					ApiRequest delete = isAudio() ? new AudioDelete((AudioFile) item) : new VideoDelete((VideoFile) item);
					delete.startWithCallback(activity, new Callback<Void>() {
						@Override
						public void onResult(Void result) {
							// The row leaves the list only after the delete request succeeds.
							list.removeItem(item);
						}
					});
				}
			}
		}).show();
	}
}
