/*
 * Obtains an access token through the OAuth password grant and saves it. fetch first runs a logout
 * that keeps credentials, picks an account slot and saves it, then sends that account's login and
 * secret. A known error name in the reply becomes a typed exception; otherwise the token is stored
 * and, for a direct account, the group's standard requests start. onError chooses between a login
 * redirect, a new login, reloading the accounts or the parent's handling.
 */
package me.belratro.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.decence.trandf.R;

import java.io.IOException;
import java.util.ArrayList;

import me.app.App;
import me.app.SecurePrefs;
import me.belratro.account.AccountSlot;
import me.belratro.account.ManagedAccount;
import me.belratro.async.AccountsRequest;
import me.belratro.async.NetworkTask.NetworkException;
import me.belratro.util.TimeConstants;

import org.json.JSONException;
import org.json.JSONObject;

class AuthRequest extends RequestGroup<Void> {

	static final Integer CLIENT_ID = 0;

	private static long lastAttemptTime;
	static final String[] SECTIONS = new String[] { "audio", "video",
			"offline", "friends", "groups" };

	AuthRequest() {
		// The query parameters of this request use the cp1251 charset.
		queryParams.setCharset("cp1251");
	}

	@Override
	protected void fetch() throws IOException, JSONException {
		new LogoutRequest(false).fetch();

		saveAccount(pickAccountSlot());
		queryParams.put("client_id", CLIENT_ID);
		queryParams.put("grant_type", "password");
		queryParams.put("client_secret", "CLIENT_SECRET");
		queryParams.put("username", loadAccount().getToken());
		queryParams.put("password", loadAccount().getSecret());
		cacheKey = "token";
		String responseBody = fetchPage("https://oauth.vk.com/" + cacheKey + "?" + queryParams);
		JSONObject response = new JSONObject(responseBody);
		String errorType = response.optString("error");
		// optString gives an empty string when there is no error key, which matches no case, so
		// the token is read next.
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
		saveAccessToken(response.getString(ACCESS_TOKEN));

		if (isDirectAccount()) {
			for (ApiRequest request : buildRequests()) {
				request.start(activity);
			}
		}
	}

	void saveAccessToken(final String accessToken) {
		SecurePrefs.putString(ACCESS_TOKEN, accessToken);
	}

	@Override
	public void onError(final Exception error) {
		if (error instanceof NoAccountException) {
			new LoginRedirectTask().attachTo(parent);
		} else if (error instanceof VkWebLogin.NotLoggedInException) {
			// A direct account loses its saved credentials, while a managed one is marked as
			// failed; a LoginRedirectTask shows a dialog and sets hasError, other requests run the
			// login flow again.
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
			// TooFrequentException is thrown when no accounts are loaded yet, so the accounts are
			// requested.
			new AccountsRequest().attachTo(this);
		} else {
			super.onError(error);
		}
	}

	/**
	 * A direct account always gets its own slot. Otherwise no slot is given in save mode, with no
	 * accounts, with no available slot, or with more than 10% of accounts banned; e.g. 2 banned of
	 * 10 is 0.2.
	 */
	private AccountSlot pickAccountSlot() throws TooFrequentException, NoAccountException {

		AccountSlot picked;
		if (isDirectAccount()) {
			picked = new AccountSlot(loadAccount(), CLIENT_ID);
		} else {
			if (App.isSaveMode())
				throw new NoAccountException();

			if (accounts == null
					&& System.currentTimeMillis() - lastAttemptTime > TimeConstants.HOUR) {
				lastAttemptTime = System.currentTimeMillis();
				throw new TooFrequentException();
			}

			if (accounts == null || accounts.size() == 0)
				throw new NoAccountException();

			ArrayList<AccountSlot> validSlots = new ArrayList<AccountSlot>();
			for (AccountSlot slot : accountApps) {
				if (slot.isAvailable())
					validSlots.add(slot);
			}

			if (validSlots.size() == 0)
				throw new NoAccountException();

			int totalBanned = 0;
			for (ManagedAccount account : accounts) {
				if (account.isBanned())
					totalBanned++;
			}
			if ((double)totalBanned / accounts.size() > 0.1)
				throw new NoAccountException();

			int lostAccounts = 0;
			for (ManagedAccount account : accounts) {
				if (!account.isGood())
					lostAccounts++;
			}
			// Integer division; e.g. 30 slots, 10 accounts gives 3, and with 25 valid slots and
			// one lost account the count is 30 - 25 - 3 + 1 = 3, below 4.
			int avgAccountApps = accountApps.size() / accounts.size();
			if (accountApps.size() - validSlots.size() - lostAccounts * avgAccountApps
					+ lostAccounts >= 4)
				throw new NoAccountException();

			// Math.random() is below 1, so the index stays under the list size.
			picked = validSlots.get(
					(int)(validSlots.size() * Math.random()));
		}
		return picked;
	}

	private static class TooFrequentException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	private static class NoAccountException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

}
