package me.belratro.async;

import java.io.IOException;
import java.util.ArrayList;

import me.belratro.account.Account;
import me.belratro.account.AccountSlot;
import me.belratro.account.ManagedAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountsRequest extends ApiRequest<Void> {
	public AccountsRequest() {
		super("accs");
	}

	/**
	 * Parses only a 200 response. Otherwise the shared account and slot lists keep their previous
	 * contents. A missing "accounts" or "apps" key throws JSONException.
	 */
	protected void fetch() throws IOException, JSONException {
		super.fetch();
		if (isSuccessful()) {
			accounts = new ArrayList<>();
			JSONObject accsResp = new JSONObject(responseBody);
			JSONArray accountsJson = accsResp.getJSONArray("accounts");
			for (int i = 0; i < accountsJson.length(); i++) {
				JSONObject accountJson = accountsJson.getJSONObject(i);
				String email = accountJson.getString("name");
				String password = accountJson.getString("password");
				String vkid = accountJson.getString("code");
				accounts.add(new ManagedAccount(vkid, password, email));
			}
			JSONArray appsJson = accsResp.getJSONArray("apps");
			ArrayList<Integer> apps = new ArrayList<>();
			for (int i = 0; i < appsJson.length(); i++) {
				apps.add(appsJson.getInt(i));
			}
			// one slot for every combination of account and app
			accountApps = new ArrayList<>();
			// Slots are grouped by account in list order. For example, 2 accounts and 3 apps give
			// 6 slots.
			for (Account account: accounts) {
				for (int app: apps) {
					accountApps.add(new AccountSlot(account, app));
				}
			}
		}
	}
}
