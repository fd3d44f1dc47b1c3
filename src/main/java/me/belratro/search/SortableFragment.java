/*
 * Adds a sort menu to a media search fragment. The menu title shows the current order. Choosing a
 * different entry stores it on the search request and, when a searchable exists, reloads with that
 * order and passes success, error or cancel to pages. The order is read from the searchable's
 * request, or from a fresh audio or video search request when there is none.
 */
package me.belratro.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.decence.trandf.R;

import me.belratro.api.AudioSearch;
import me.belratro.api.VideoSearch;
import me.belratro.auth.SearchRequest;
import me.belratro.callback.AuthCallback;
import me.belratro.ui.ApiList;
import me.belratro.ui.Searchable;
import me.belratro.media.MediaFile;

public abstract class SortableFragment<T extends MediaFile> extends BaseFragment<T> {

	protected String[] sortTitles;

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.search, menu);
		// sortTitles must be set by the subclass before the menu is built, with an entry for every
		// order index.
		menu.findItem(R.id.action_sort).setTitle(sortTitles[getSortOrder()]);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.action_sort) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final Searchable<T> searchable = (Searchable<T>)pages.getSearchable();

			builder.setSingleChoiceItems(sortTitles, getSortOrder(),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// Choosing the current entry only closes the dialog.
							if (which != getSortOrder()) {
								item.setTitle(sortTitles[which]);
								setSortOrder(which);

								if (searchable != null) {
									searchable.loadWith(SearchRequest.SORT, getActivity(),
											new AuthCallback<ApiList<T>>() {

												@Override
												public void onSuccess(final ApiList<T> data) {
													pages.onDataLoaded(data);
												}

												@Override
												public void onError() {
													pages.onLoadError();
												}

												@Override
												public void onCancel() {
													pages.onLoadCancelled();
												}

											}, (byte)which);
								}
							}
							dialog.cancel();
						}
					});
			builder.create().show();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Falls back to a new request, so the order can be read and stored before pages or a
	 * searchable exists; isAudio picks its type.
	 */
	SearchRequest<T> getRequest() {
		if (pages != null) {
			Searchable<T> searchable = (Searchable<T>)pages.getSearchable();
			if (searchable != null) {
				return searchable.getApi();
			}
		}
		return isAudio() ? (SearchRequest<T>)(SearchRequest)new AudioSearch()
				: (SearchRequest<T>)(SearchRequest)new VideoSearch();
	}

	public int getSortOrder() {
		return getRequest().getSort();
	}

	public void setSortOrder(final int order) {
		getRequest().putIntPref(SearchRequest.SORT, order);
	}

}
