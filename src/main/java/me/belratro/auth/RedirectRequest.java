/*
 * Submits a parsed login form to its action URL with the form's parameters, then checks whether
 * the response landed on a security check page.
 */
package me.belratro.auth;

import me.belratro.media.LoginData;

import org.json.JSONException;

class RedirectRequest extends ErrorHandlingTask<Void> {
	
	private String url;

	RedirectRequest(LoginData authData) {
		url = authData.getUrl();
		queryParams.putAll(authData.getParams());
	}
	
	@Override
	public void fetch() throws JSONException {
		// Parameters are joined with "&", so the stored URL must already carry "?", as the
		// "login.php?" URL built in VkWebLogin does.
		String withParams = url + "&" + queryParams;
		fetchWithCookies(withParams);
		checkSecurity();
	}

}
