/*
 * Calls the VK API method named by cacheKey with the shared query parameters plus the stored
 * access token, and parses the reply as JSON. fetch runs the parent's fetch first. It then throws
 * PhoneVerifyException when the account is not a direct one and the request needs auth. It keeps
 * both the raw body and the parsed object for subclasses, and checkError turns an error reply into
 * a typed exception.
 */
package me.belratro.auth;

import java.io.IOException;

import me.app.SecurePrefs;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest<T> extends ErrorHandlingTask<T> {

	protected JSONObject response;
	private static final String API_URL = "https://api.vk.com/method/";
	static final String VERSION_KEY = "v";
	protected static final String OWNER_ID = "owner_id";
	protected static final String AUDIO_ID = "audio_id";
	protected static final String VIDEO_ID = "video_id";
	protected boolean requiresAuth = true;
	protected String responseBody;

	{
		// Instance initializer: each request carries the API version parameter, set before any
		// constructor body runs.
		queryParams.put(VERSION_KEY, "5.52");
	}

	protected ApiRequest(final String url) {
		this(url, null);
	}

	/**
	 * The key argument is not stored; url alone becomes cacheKey, which also names the API method
	 * in buildUrl.
	 */
	ApiRequest(final String url, final String key) {
		cacheKey = url;
	}

	@Override
	protected void fetch() throws IOException, JSONException {
		super.fetch();
		if (!isDirectAccount() && requiresAuth) {
			throw new PhoneVerifyException();
		}
		responseBody = fetchPage(buildUrl());
		response = new JSONObject(responseBody);

		checkError();
	}

	private void checkError() throws VkWebLogin.NotLoggedInException, VkWebLogin.ServerErrorException,
			VkWebLogin.LoginForm, CaptchaException,
			SessionException, AuthException, IncorrectNumbersException, JSONException {

		// Only the first key of the reply is checked, so an error is seen only when "error" is the
		// first name the object reports.
		if (response.names().getString(0).equals("error")) {
			JSONObject error = response.getJSONObject("error");
			int code = error.getInt("error_code");
			String msg = error.getString("error_msg");
			// For example, code 14 carries the captcha id and image for the caller, and any code
			// not listed becomes a ServerErrorException with its code and message.
			switch (code) {
				case 14:
					throw new CaptchaException(error.getString("captcha_sid"), error.getString("captcha_img"));
				case 5:
					throw new VkWebLogin.NotLoggedInException(response.toString(), loadAccount());
				case 6:
					throw new AuthException(msg);
				case 9:
					throw new SessionException(msg);
				case 17:
					throw parseSecurityForm(error);
				default:
					throw new VkWebLogin.ServerErrorException(code, msg);
			}
		}
	}

	private String buildUrl() {
		String url = API_URL + cacheKey + "?";
		// The token is read from storage on every build, so a token saved after this request was
		// created is still sent.
		queryParams.put(ACCESS_TOKEN, SecurePrefs.getString(ACCESS_TOKEN));
		url += queryParams;
		return url;
	}

}
