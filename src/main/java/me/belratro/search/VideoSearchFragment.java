package me.belratro.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.decence.trandf.R;

import me.belratro.activity.Preferences;
import me.belratro.api.VideoSearch;
import me.belratro.auth.VideoUrlTask;
import me.belratro.callback.AuthCallback;
import me.belratro.callback.Callback;
import me.belratro.media.VideoFile;
import me.belratro.ui.ApiList;
import me.belratro.ui.VideoSearchList;

public class VideoSearchFragment extends SortableFragment<VideoFile>
{
	public static final String TAG = VideoSearchFragment.class.getName();
	private String[] durationLabels;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Both arrays are loaded before super.onCreate, so sortTitles is already set when the
      // inherited onCreate runs.
      sortTitles = getContext().getResources().getStringArray(R.array.video_sort_array);
	  durationLabels = getContext().getResources().getStringArray(R.array.video_durations);
      super.onCreate(savedInstanceState);
   }

   /**
    * Opens the video in VideoPlayer once its file URL is known: its file, the URL from the API,
    * else the one VideoUrlTask finds on its page.
    */
   @Override
   protected void play(ApiList<VideoFile> list, int position)
   {
      VideoFile video = list.getItem(position);
      // A local file or a known URL opens at once; otherwise the page is resolved asynchronously,
      // and a result that still lacks a URL opens nothing.
      if (video.hasFile() || !TextUtils.isEmpty(video.getUrl())) startActivity(video.createViewIntent());
      else new VideoUrlTask(video).startWithCallback(getActivity(), new Callback<VideoFile>()
      {
         @Override
         public void onResult(VideoFile result)
         {
            if (!TextUtils.isEmpty(result.getUrl())) startActivity(result.createViewIntent());
         }
      });
   }

   @Override
   protected void play(Uri uri)
   {
      startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      inflater.inflate(R.menu.search_video, menu);

      VideoSearch request = (VideoSearch) getRequest();
      // Menu state mirrors the request; getDuration is used as an index into video_durations, so
      // it must fall within that array.
      menu.findItem(R.id.action_quality).setChecked(request.isHd());
      menu.findItem(R.id.no_restrictions).setChecked(request.isAdult());
	   menu.findItem(R.id.action_duration).setTitle(durationLabels[request.getDuration()]);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item)
   {
      int id = item.getItemId();

      if (id == R.id.action_quality || id == R.id.action_duration ||
            id == R.id.no_restrictions)
      {
         // Maps each filter menu id to the preference key used on the request and by applyFilter.
         final SparseArray<String> filterMap = new SparseArray<>();
         filterMap.put(R.id.action_duration, "duration");
         filterMap.put(R.id.action_quality, "hd");
         filterMap.put(R.id.no_restrictions, "adult");

         final String filterKey = filterMap.get(id);

         // hd and adult are toggles: a nonzero stored value counts as ticked, and pending flips it
         // from 1 to 0 or from 0 to 1, while duration uses current as the selected label index.
         final int current = getRequest().getIntPref(filterKey);
         final boolean ticked = current != 0;
	     final int pending = ticked ? 0 : 1;

         switch (id)
         {
            case R.id.action_quality:
               final SharedPreferences sharedPreferences = getContext().getSharedPreferences(Preferences.WARNING_SETTINGS, 0);

               // The warning appears only when HD is currently on, so it is being switched to 0,
               // and quality_warning_1 is still true; OK clears the flag for good and applies the
               // change, while closing the dialog any other way leaves the filter as it was.
               if (ticked && sharedPreferences.getBoolean("quality_warning_1", true))
               {
                  AlertDialog.Builder qualityDialog = new AlertDialog.Builder(getActivity());
                  qualityDialog.setMessage(R.string.not_all_video);

                  qualityDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.cancel();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("quality_warning_1", false);
                        editor.apply();
                        applyFilter(item, filterKey, pending);
                     }
                  });

                  AlertDialog alertDialog = qualityDialog.show();
                  // The message view exists only after show(); link movement makes links in the
                  // message text clickable.
                  TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                  textView.setMovementMethod(LinkMovementMethod.getInstance());
               }
               else applyFilter(item, filterKey, pending);
               break;
            case R.id.action_duration:
				final AlertDialog.Builder durationDialog = new AlertDialog.Builder(getActivity());
				// The dialog preselects the current index; picking that same index just closes it,
				// and any other index is applied as the new duration.
				durationDialog.setSingleChoiceItems(durationLabels, current, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();

						// Apply the filter when a new duration option is chosen
						if(which != current)
						{
							applyFilter(item, filterKey, which);
						}
					}
				});
				AlertDialog alertDialog = durationDialog.create();
				alertDialog.show();
				break;
            case R.id.no_restrictions:
               applyFilter(item, filterKey, pending);
               break;
         }
         // The three filter items are consumed here; every other item goes to the superclass.
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   private void applyFilter(MenuItem item, String filterKey, Integer value)
   {
      // Only the menu item's look changes here: hd and adult are checked exactly when value is 1,
      // and duration shows the chosen label.
      switch (filterKey)
      {
		 case "hd":
		 case "adult":
			 item.setChecked(value == 1);
			 break;
         case "duration":
			 item.setTitle(durationLabels[value]);
			 break;
         default:
      }

      // The value is stored on the request before reloading; when there is no current list, the
      // value is stored but no reload starts.
      getRequest().putIntPref(filterKey, value);
      VideoSearchList vList = (VideoSearchList) listManager.getList();
      // loadWith gets the changed key and value; success replaces the shown list, while errors and
      // cancels are passed to listManager.
      if (vList != null) vList.loadWith(filterKey, getActivity(), new AuthCallback<ApiList<VideoFile>>()
      {
         @Override
         public void onSuccess(ApiList<VideoFile> list)
         {
            listManager.setList(list);
         }

         @Override
         public void onError()
         {
            listManager.onLoadError();
         }

         @Override
         public void onCancel()
         {
            listManager.onLoadCancelled();
         }
      }, value);
   }
}
