/*
 * Counts app launches in the "apprater" preferences and, once enough launches and enough time have
 * passed, asks the user to rate the app, opening its store page on yes. Choosing later or
 * cancelling restarts both the count and the clock, while yes or no sets a flag that stops every
 * later prompt. The button handlers reuse the editor field that maybePromptRating sets, so they
 * only work after that call.
 */
package me.belratro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.decence.trandf.R;

import me.app.App;
import me.belratro.util.TimeConstants;

class AppRater
{
	static final String URL_PLAY_STORE = "https://play.google.com/store/apps/details?id=" + App.packageName;
	static final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_PLAY_STORE));

	private final String	firstLaunchKey	= "first_launch";
	private final String	launchCountKey	= "launch_count";
	private final String	dontShowKey		= "dont_show";
	private       SharedPreferences.Editor editor;

	private final int	daysBeforePrompt	= 1;
	private       int	launchesBeforePrompt	= 2;

	AppRater()
	{

	}

	@SuppressLint("CommitPrefEdits")
	void maybePromptRating(final Activity activity)
	{
		SharedPreferences preferences = activity.getSharedPreferences("apprater", 0);
		if (preferences.getBoolean(dontShowKey, false))
			return;

		editor = preferences.edit();

		// Each call counts as one launch; a stored firstLaunch of 0 means no launch has been
		// recorded yet, so the current time is saved as the start.
		int launchCount = preferences.getInt(launchCountKey, 0) + 1;
		editor.putInt(launchCountKey, launchCount);

		Long firstLaunch = preferences.getLong(firstLaunchKey, 0);
		if (firstLaunch == 0)
		{
			firstLaunch = System.currentTimeMillis();
			editor.putLong(firstLaunchKey, firstLaunch);
		}

		// With launchesBeforePrompt at 2 the first launch never prompts, and the second prompts
		// only if daysBeforePrompt times TimeConstants.DAY has passed since the stored first
		// launch.
		if (launchCount >= launchesBeforePrompt && System.currentTimeMillis() >= firstLaunch + daysBeforePrompt * TimeConstants.DAY)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.please_rate);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.startActivity(playStoreIntent);
					disableRating();
				}
			});

			builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					postponeRating();
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					disableRating();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					postponeRating();
				}
			});

			builder.create().show();
		}

		// Runs right after show(), which does not wait for a button, so the new count is saved
		// before any choice is made; each handler then applies its own changes later.
		editor.apply();
	}

	/**
	 * Resetting the start time and the count means the next prompt again needs
	 * launchesBeforePrompt launches and the full delay, both counted from now.
	 */
	private void postponeRating()
	{
		editor.putLong(firstLaunchKey, System.currentTimeMillis());
		editor.putInt(launchCountKey, 0);
		editor.apply();
	}

	private void disableRating()
	{
		editor.putBoolean(dontShowKey, true);
		editor.apply();
	}
}
