package me.belratro.async;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.decence.trandf.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheck extends ApiRequest<Void> {
	public static final String LAST_CHECK = "last_check";
	private String updateUrl;
	private boolean forced;
	public UpdateCheck() {
		super("update");
		params.put("store", "nr");
	}
	public void fetch() throws IOException, JSONException {
		super.fetch();
		JSONObject resp = new JSONObject(responseBody);
		updateUrl = resp.getString("url");
		forced = resp.getBoolean("forced");
	}
	/**
	 * Runs only when fetch threw nothing. It needs the activity that attachTo copied from the
	 * parent.
	 */
	protected void onSuccess(Void result) {
		AlertDialog.Builder builder = new Builder(activity);
		builder.setMessage(R.string.new_version_available);
		builder.setPositiveButton(R.string.update, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse(updateUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			}
		});

		// A forced update gets no "later" button and resets the stored last-check time to 0.
		if (forced) {
			preferences.edit().putLong(LAST_CHECK, 0).apply();
		} else {
			// Choosing "later" resumes the parent, which onComplete does not resume for a
			// successful check.
			builder.setNegativeButton(R.string.later, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					parent.execute();
				}
			});
		}
		builder.show();
	}
}
