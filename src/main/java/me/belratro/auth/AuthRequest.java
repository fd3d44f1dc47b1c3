package me.belratro.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.decence.trandf.R;

import java.io.IOException;
import java.util.ArrayList;

import me.app.App;
import me.app.SecurePrefs;
import me.belratro.async.NetworkTask.NetworkException;

import org.json.JSONException;
import org.json.JSONObject;

class AuthRequest extends RequestGroup<Void> {

	static final Integer CLIENT_ID = 0;

	private static long lastAttemptTime;
	static final String[] SECTIONS = new String[] { "audio", "video",
			"offline", "friends", "groups" };

	AuthRequest() {
		paginator.setCharset("cp1251");
	}

	@Override
	protected void fetch() throws IOException, JSONException {
		new LogoutRequest(false).fetch();

		saveAccount(pickAccountSlot());
		QueryParams params = paginator;
		params.put("client_id", CLIENT_ID);
		params.put("grant_type", "password");
		params.put("client_secret", "CLIENT_SECRET");
		params.put("username", loadAccount().getToken());
		params.put("password", loadAccount().getSecret());
		cacheKey = "token";
		String responseBody = fetchPage("https://oauth.vk.com/" + cacheKey + "?" + params);
		JSONObject response = new JSONObject(responseBody);
		String errorType = response.optString("error");
		if (errorType != null) {
			switch (errorType) {
			case "invalid_client":
				throw new VkWebLogin.NotLoggedInException(responseBody, loadAccount());
			case "need_captcha":
				throw new CaptchaException(response.getString("captcha_sid"),
						response.getString("captcha_img"));
			case "need_validation":
				throw parseSecurityForm(response);

			}
		}
		parseJsonParams(response.getString("access_token"));

		if (isDirectAccount()) {
			for (ApiRequest request : buildRequests()) {
				((AuthDialogTask<?>)request).start(activity);
			}
		}
	}

	void parseJsonParams(final String accessToken) {
		SecurePrefs.putString("access_token", accessToken);
	}

	@Override
	public void onError(final Exception error) {
		if (error instanceof NoAccountException) {
			new LoginRedirectTask().attachTo(parent);
		} else if (error instanceof VkWebLogin.NotLoggedInException) {
			if (isDirectAccount())
				clearCredentials();
			else
				takeAccount().markLoginFailed();
			if (this instanceof LoginRedirectTask) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.string.login_failed)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								});
				builder.show();
				hasError = true;
			} else
				runLoginFlow();
		} else if (error instanceof TooFrequentException) {
			new me.belratro.async.AccountsRequest().attachTo(this);
		} else {
			super.onError(error);
		}
	}

	private me.belratro.account.AccountSlot pickAccountSlot() throws TooFrequentException, NoAccountException {

		me.belratro.account.AccountSlot newArg;
		if (isDirectAccount()) {
			newArg = new me.belratro.account.AccountSlot(loadAccount(), CLIENT_ID);
		} else {
			if (App.isSaveMode())
				throw new NoAccountException();

			if (accounts == null
					&& System.currentTimeMillis() - lastAttemptTime > me.belratro.util.TimeConstants.HOUR) {
				lastAttemptTime = System.currentTimeMillis();
				throw new TooFrequentException();
			}

			if (accounts == null || accounts.size() == 0)
				throw new NoAccountException();

			ArrayList<me.belratro.account.AccountSlot> validSlots = new ArrayList<me.belratro.account.AccountSlot>();
			for (me.belratro.account.AccountSlot slot : accountApps) {
				if (slot.isAvailable())
					validSlots.add(slot);
			}

			if (validSlots.size() == 0)
				throw new NoAccountException();

			int totalBanned = 0;
			for (me.belratro.account.ManagedAccount account : accounts) {
				if (account.isBanned())
					totalBanned++;
			}
			if ((double)totalBanned / accounts.size() > 0.1)
				throw new NoAccountException();

			int lostAccounts = 0;
			for (me.belratro.account.ManagedAccount account : accounts) {
				if (!account.isGood())
					lostAccounts++;
			}
			int avgAccountApps = accountApps.size() / accounts.size();
			if (accountApps.size() - validSlots.size() - lostAccounts * avgAccountApps
					+ lostAccounts >= 4)
				throw new NoAccountException();

			newArg = validSlots.get(
					(int)(validSlots.size() * Math.random()));
		}
		return newArg;
	}

	private static class TooFrequentException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	private static class NoAccountException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

}
