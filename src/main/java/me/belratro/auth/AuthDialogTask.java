/*
 * An abstract task base that starts the web login for an activity with an optional callback. When
 * the failure is an unexpected host, it shows a dialog offering to open the site in another app.
 * Any other error only sets a flag. It also resets a media item's file to null when that file is
 * not in the item's directory.
 */
package me.belratro.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.decence.trandf.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.belratro.async.ActivityTask;
import me.belratro.callback.AuthCallback;
import me.belratro.callback.Callback;
import me.belratro.callback.SimpleCallback;
import me.belratro.media.MediaFile;

public abstract class AuthDialogTask<T> extends VkWebLogin<T> {

	ActivityTask<T>.PreExecuteWorker task;
	Callback<T> callback;
	boolean hasError;

	/**
	 * The item keeps its output file only when a file of that exact name is listed in its
	 * directory. A directory that list() cannot read returns null, is treated as empty, and so the
	 * file is cleared.
	 */
	void clearIfMissing(MediaFile item) {
		String[] dirContent = item.getDirectory().list();
		List<String> list = Arrays.asList(dirContent == null ? new String[0] : dirContent);
		File file = item.getOutputFile();
		item.setFile(list.contains(file.getName()) ? file : null);
	}
	
	public void start(Activity activity) {
		startWithCallback(activity, null);
	}
	
	/**
	 * Activity and callback are stored before execute(), because onError and subclasses read them.
	 * An AuthCallback is also kept as the UI helper, cast to SimpleCallback. A null callback, as
	 * passed by start, sets neither.
	 */
	public void startWithCallback(Activity activity, Callback<T> callback) {
		this.activity = activity;

		if (callback instanceof AuthCallback) {
			this.uiHelper = (SimpleCallback) callback;
		}
		this.callback = callback;

		execute();
	}
	
	@Override
	protected void onError(Exception e) {
		// Only this exception type gets a dialog, and hasError stays unchanged for it.
		if (e instanceof UnexpectedHostException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.vk_blocked);
			builder.setMessage(R.string.check_vk);
			
			builder.setPositiveButton(R.string.open_vk, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The button opens the site root through whichever app handles ACTION_VIEW.
					Uri vkDesktop = Uri.parse(SITE_URL);
					Intent openVk = new Intent(Intent.ACTION_VIEW, vkDesktop);
					activity.startActivity(openVk);
				}
			});
			
			builder.show();
		} else {
			this.hasError = true;
		}
	}

}
