/*
 * A login task that runs its request only when started from the login screen. From any other
 * activity it registers itself with that screen and opens it, so the screen can run it later.
 * Credentials can be saved as the account before the task starts.
 */
package me.belratro.auth;

import android.app.Activity;
import android.content.Intent;

import me.belratro.account.AccountSlot;
import me.belratro.account.BasicAccount;
import me.belratro.activity.LoginActivity;
import me.belratro.callback.AuthCallback;

public class LoginRedirectTask extends AuthRequest {
	
	private boolean forceLogin;

	@Override
	public void execute() {
		if (activity instanceof LoginActivity) {
			super.execute();
		} else {
			LoginActivity.setLoginHelper(this);
			Intent loginIntent = new Intent(activity, LoginActivity.class);
			activity.startActivity(loginIntent);
		}
	}

	public void loginWithCredentials(String login, String pass, Activity activity, AuthCallback<Void> authCallback) {
		// The account is saved before starting, so the request launched next uses these
		// credentials.
		saveAccount(new AccountSlot(new BasicAccount(login, pass), CLIENT_ID));
		startWithCallback(activity, authCallback);
	}

	public void startWithForce(VideoUrlTask t, boolean force) {
		// The flag is set before attaching, so it is in place when the attached task runs.
		forceLogin = force;
		attachTo(t);
	}

}
