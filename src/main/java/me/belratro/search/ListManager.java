/*
 * Adapts one ApiList at a time to the tab's ListView and observes it, so any change the list
 * announces redraws the rows, the title and the progress bar. Lists load into it through load,
 * then onStart, setList and onFinish; drawing the last row asks the list for its next page unless
 * a load is running. Taps and long taps go back to the fragment, to play or to offer actions.
 */
package me.belratro.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.decence.trandf.R;

import java.util.Observable;
import java.util.Observer;

import me.belratro.callback.AuthCallback;
import me.belratro.callback.Callback;
import me.belratro.media.MediaFile;
import me.belratro.ui.ApiList;
import me.belratro.ui.Searchable;

/**
 * The list manager of a tab: shows one list at a time, with its title, a progress bar while
 * loading and a row per item, and loads the next page when the last row is shown.
 */
public class ListManager<T extends MediaFile> extends BaseAdapter implements Observer {

	private final BaseFragment<T> fragment;
	private ApiList<T> list;
	/**
	 * True from onStart to onFinish; it shows the progress bar and blocks a second page load.
	 */
	private boolean loading;
	private TextView title;
	private ProgressBar progress;

	ListManager(BaseFragment<T> fragment) {
		this.fragment = fragment;
	}

	/**
	 * Must run before rows show: until then title is null, and update only notifies the adapter.
	 */
	void bind(View view) {
		title = (TextView) view.findViewById(R.id.title);
		progress = (ProgressBar) view.findViewById(R.id.progress);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				fragment.play(list, position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				fragment.showActions(list, list.getItem(position));
				return true;
			}
		});
		// Draws the current state at once, such as a list set before the view existed.
		update(null, null);
	}

	/**
	 * Hands this list manager to the callback, which loads a list into it.
	 */
	public void load(Callback<ListManager<T>> callback) {
		callback.onResult(this);
	}

	public void onStart() {
		loading = true;
		update(null, null);
	}

	public void onFinish() {
		loading = false;
		update(null, null);
	}

	public void onLoaded(ApiList<T> list) {
		setList(list);
	}

	public void onDataLoaded(ApiList<T> list) {
		setList(list);
	}

	public void setList(ApiList<T> list) {
		// Stops observing the old list, so its later changes no longer redraw this one.
		if (this.list != null) {
			this.list.deleteObserver(this);
		}
		this.list = list;
		// list must not be null here.
		list.addObserver(this);
		update(null, null);
	}

	/**
	 * Errors and cancels end the progress bar but keep the list shown.
	 */
	public void onLoadError() {
		onFinish();
	}

	public void onLoadCancelled() {
		onFinish();
	}

	/**
	 * The list shown, when it is a search list; else null.
	 */
	public ApiList<T> getSearchable() {
		return list instanceof Searchable ? list : null;
	}

	public ApiList<T> getList() {
		// So getList, too, is null unless a search list shows.
		return getSearchable();
	}

	@Override
	public void update(Observable observable, Object event) {
		// title and progress are set together in bind, so one null check covers both.
		if (title != null) {
			title.setText(list == null ? null : list.toString());
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id shifts when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.r_item, parent, false);
		}
		T item = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(item.getName());
		((TextView) row.findViewById(R.id.duration)).setText(item.getDurationMs() == null ? null : item.formatDuration());
		row.findViewById(R.id.saved).setVisibility(item.hasFile() ? View.VISIBLE : View.GONE);
		// Drawing the last row triggers the next page: with 50 items, drawing position 49 loads
		// more if the list has more and no load runs.
		if (position == getCount() - 1 && list.hasMore() && !loading) {
			// The callback only drives the loading flag; new items reach the adapter through the
			// list's observer.
			list.loadWithListener(fragment.getActivity(), new AuthCallback<ApiList<T>>() {
				@Override protected void onStart() {
					ListManager.this.onStart();
				}

				@Override protected void onFinish() {
					ListManager.this.onFinish();
				}
			});
		}
		return row;
	}
}
