package me.belratro.auth;

import me.belratro.media.LoginData;

import org.json.JSONException;

class RedirectRequest extends ErrorHandlingTask<Void> {
	
	private String url;

	RedirectRequest(LoginData authData) {
		url = authData.getUrl();
		paginator.putAll(authData.getParams());
	}
	
	@Override
	public void fetch() throws JSONException {
		String withParams = url + "&" + paginator;
		fetchWithCookies(withParams);
		checkSecurity();
	}

}
