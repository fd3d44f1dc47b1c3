/*
 * Drives the site's web pages over HttpURLConnection with a process-wide cookie handler. It keeps
 * three pieces of shared state, all overwritten by every fetch: the requested URL, the final URL
 * after redirects, and the page body. validateResponse inspects them in a fixed order: captcha,
 * security check, session cookie, host, then blocked or redirected page. Each failing check throws
 * its own exception type. A security check page is parsed into a LoginForm, itself thrown,
 * carrying the form data and the text around the requested digits. Pending extra parameters can be
 * merged once into the next fetch's query.
 */
package me.belratro.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import me.app.ErrorReporter;
import me.app.WebCookieManager;
import me.belratro.account.Account;
import me.belratro.api.UsersGet;
import me.belratro.async.ActivityTask;
import me.belratro.async.NetworkTask.NetworkException;
import me.belratro.media.LoginData;
import me.belratro.media.UserProfile;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class VkWebLogin<T> extends ActivityTask<T> {

	private static final String REDIRECT_URI = "redirect_uri";

	protected static final boolean API = true;

	public static final String DESKTOP_URL = "https://vk.com/?_fm=1";

	/**
	 * Final URL of the last fetch after any redirects.
	 */
	String currentUrl;

	static final String HTTPS = "https://";

	static final String VKCOM = "vk.com";

	static final String MVKCOM = "m." + VKCOM;

	static final String SITE_URL = HTTPS + VKCOM + "/";

	/**
	 * One-shot parameters merged into the next fetchWithCookies URL, then set back to null.
	 */
	private HashMap<String, String> cookiesToSet;

	/**
	 * Body of the last response, including error bodies.
	 */
	private String pageHtml;
	
	/**
	 * URL as last requested, compared with currentUrl to spot host or path changes.
	 */
	private String lastUrl;

	static {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(appContext);
		}
		CookieHandler.setDefault(new WebCookieManager());
	}
	
	/**
	 * With a redirect object, its redirect_uri is fetched first; with null, the page already
	 * loaded is parsed. The mobile host yields the page's own form and the first two field_prefix
	 * texts. The desktop host yields a fixed login.php action with params parsed from the page.
	 * Any other host returns a LoginForm whose three fields are null.
	 */
	LoginForm parseSecurityForm(JSONObject redirect) throws ErrorHandlingTask.IncorrectNumbersException, JSONException {
		if (redirect != null) {
			String url = redirect.getString(REDIRECT_URI);
			fetchWithCookies(url);
		}

		Uri host = Uri.parse(currentUrl);

		String hostname = host.getHost();

		LoginData loginData = null;

		String prefix = null, suffix = null;
		
		Document doc = Jsoup.parse(pageHtml);

		if (hostname.equals(MVKCOM)) {
			loginData = ErrorHandlingTask.parseLoginForm(pageHtml);
			
			if (loginData == null) {
				throw new ErrorHandlingTask.IncorrectNumbersException();
			}
			
			Uri loginUrl = Uri.parse(loginData.getUrl());
			
			if (loginUrl.getHost() == null) {
				String urlWithHost = loginUrl.buildUpon()
						.authority(hostname).scheme(host.getScheme())
						.build().toString();
				loginData.setUrl(urlWithHost);
			}

			Elements prefixes = doc.getElementsByClass("field_prefix");
			// Fewer than two field_prefix elements makes get() throw.
			prefix = prefixes.get(0).text();
			suffix = prefixes.get(1).text();
		} else if (hostname.equals(VKCOM)) {
			loginData = new LoginData();
			loginData.setUrl(HTTPS + VKCOM + "/login.php?");
			try {
				loginData.setParams(ErrorHandlingTask.parseVkParams(pageHtml));
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ErrorHandlingTask.IncorrectNumbersException();
			}

			Element loginTable = doc.getElementById("form_table");
			String[] style = loginTable.attr("style").split(";");
			for (String s : style) {
				// A hidden form table means no phone digits are requested
				if (s.contains("display") && s.contains("none")) {
					throw new ErrorHandlingTask.IncorrectNumbersException();
				}
			}
			prefix = loginTable.getElementsByClass("label").first().text();
			suffix = doc.getElementsByClass("phone_postfix").first().text();
		}

		return new LoginForm(loginData, prefix, suffix);
	}

	String fetchWithCookies(String url) {
		if (cookiesToSet != null) {
			// "&=&" is collapsed to "&" before parsing, dropping an empty name/value pair. The
			// URL's own parameters are added first and the pending ones after them, and the
			// rebuilt query replaces the original.
			URI uri = URI.create(url.replace("&=&", "&"));
			List<NameValuePair> params = URLEncodedUtils.parse(uri, "utf-8");
			QueryParams qparams = new QueryParams();
			for (NameValuePair p : params) {
				qparams.add(p.getName(), p.getValue());
			}
			qparams.putAll(cookiesToSet);
			Uri redirect = Uri.parse(uri.toString());
			Uri newUri = redirect.buildUpon()
					.encodedQuery(qparams.toString())
					.build();
			url = newUri.toString();
			cookiesToSet = null;
		}
		
		return fetchPage(url);
	}

	@SneakyThrows
	String fetchPage(String url)  {
		HttpURLConnection connection = openConnection(url);

		InputStream reader = null;
		
		try {
			// The status is logged. If reading fails, the error stream is used instead, so error
			// pages still become pageHtml. The exception is rethrown only when there is no error
			// stream.
			int code = connection.getResponseCode();
			ErrorReporter.report(code + " " + connection.getResponseMessage());
			reader = connection.getInputStream();
		} catch (IOException e) {
			reader = connection.getErrorStream();
			if (reader == null) {
				throw e;
			}
		}

		pageHtml = IOUtils.toString(reader);
		ErrorReporter.report(pageHtml);
		reader.close();
		
		connection.disconnect();
		lastUrl = url;

		// Read after the body, so it reflects any redirects the connection followed.
		currentUrl = connection.getURL().toString();
		return pageHtml;
	}
	
	private static CookieStore cookieStore() {
		return ((WebCookieManager) CookieHandler.getDefault()).getCookieStore();
	}

	static void clearCookies() {
		CookieStore cookieManager = cookieStore();
		cookieManager.removeAll();
	}

	private static String getCookie(String cookieName, String host) {
		URI uri = URI.create(HTTPS + host);
		CookieStore cookieManager = cookieStore();
		List<HttpCookie> cookies = cookieManager.get(uri);

		for (HttpCookie currentCookie : cookies) {
			if (currentCookie.getName().equals(cookieName)) {
				return currentCookie.getValue();
			}
		}

		return null;
	}

	/**
	 * A session counts as present only when the vk.com remixsid cookie is non-empty.
	 */
	private static boolean hasSession() {
		String remixsid = getCookie("remixsid", VKCOM);

		if (remixsid == null || remixsid.equals("")) {
			return false;
		}

		return true;
	}

	void validateResponse() throws IOException, JSONException {
		// Each check throws, so the first failure wins. For example, a captcha redirect is
		// reported as a captcha even if the session cookie is also gone.
		checkCaptcha();
		checkSecurity();
		checkSession();
		checkHost();
		checkBlocked();
	}

	void setCookies(HashMap<String, String> cookies) {
		this.cookiesToSet = cookies;
	}

	public abstract static class VkException extends NetworkException {

		private static final long serialVersionUID = 1L;
		private String html;

		VkException(String s, String m) {
			super(m);
			html = s;
		}

		public String getHtml() {
			return html;
		}

		public String getErrorMessage() {
			return getMessage();
		}

	}

	@SneakyThrows
	void checkCaptcha() {
		Uri url = Uri.parse(currentUrl);
		String cap = url.getQueryParameter("sid");
		// A sid query parameter on any page other than captcha.php means a captcha is pending. The
		// image URL is rebuilt with the same sid.
		if (cap != null && !url.getPath().equals("/captcha.php")) {
			QueryParams params = new QueryParams();
			params.add("sid", cap);

			String captchaUrl = HTTPS + VKCOM + "/captcha.php?" + params;

			throw new ErrorHandlingTask.CaptchaException(cap, captchaUrl);
		}
	}

	@SneakyThrows
	void checkSecurity() throws JSONException  {
		Uri currentUri = Uri.parse(currentUrl);
		if (currentUri.getQueryParameter("act") != null &&
				currentUri.getQueryParameter("act").equals("security_check")) {
			// The parsed form is thrown, so callers receive it through their catch path.
			throw parseSecurityForm(null);
		}
	}

	@SneakyThrows
	void checkSession() {
		if (!hasSession()) {
			Account account = ErrorHandlingTask.loadAccount();
			// The exception carries the page and the saved account's token as its message.
			throw new NotLoggedInException(pageHtml, account);
		}
	}
	
	@SneakyThrows
	void checkHost() {
		Uri last = Uri.parse(lastUrl);
		String previousHost = last.getHost();
		Uri lastUri = Uri.parse(currentUrl);
		String hostname = lastUri.getHost();
		// Throws only when the final host lacks "vk.com" and also differs from the requested host.
		// A request to vk.com ending at example.org throws; a request to example.org that stays
		// there does not.
		if (!hostname.contains(VKCOM) && !previousHost.equals(hostname)) {
			throw new UnexpectedHostException(pageHtml + "\n<!-- " + currentUrl + " -->");
		}
	}

	@SneakyThrows
	private void checkBlocked() throws IOException, JSONException {
		Uri previous = Uri.parse(lastUrl);
		Uri current = Uri.parse(currentUrl);
		String token = ErrorHandlingTask.loadAccount().getToken();
		
		String action = current.getQueryParameter("act");
		if (action != null && action.equals("blocked")) {
			throw new BlockedException(pageHtml, token);
		}
		
		String from = previous.getPath();
		String to = current.getPath();
		if (!from.equals(to)) {
			ErrorReporter.report("**************************************");
			ErrorReporter.report(lastUrl);
			ErrorReporter.report(currentUrl);
			ErrorReporter.report("**************************************");
			
			checkAccountStatus();
			
			String msg = "<!--\n" + lastUrl + "\n" + currentUrl + "\n-->";
			
			throw new RedirectException(msg + pageHtml, token);
		}

	}
	
	void checkAccountStatus() throws IOException,
	BlockedException, DeletedException, JSONException {
		String token =  ErrorHandlingTask.loadAccount().getToken();
		
		// The user id comes from the "l" cookie on login.vk.com. A missing or non-numeric value
		// makes parseLong throw.
		long id = Long.parseLong(getCookie("l", "login.vk.com"));
		
		UserProfile profile = (UserProfile) new UsersGet(id).loadUsers().get(0);
		
		// An empty value means an active account. Values other than "deleted" or "banned" pass
		// without an exception.
		if (!profile.deactivated.equals("")) {
			if (profile.deactivated.equals("deleted")) {
				throw new DeletedException(pageHtml, token);
			}

			if (profile.deactivated.equals("banned")) {
				throw new BlockedException(pageHtml, token);
			}
		}
	}

	static class NotLoggedInException extends VkException {

		private static final long serialVersionUID = 1L;

		NotLoggedInException(String s, Account a) {
			super(s, a.getToken());
		}
	}
	
	static class RedirectException extends VkException {

		private static final long serialVersionUID = 1L;

		RedirectException(String s, String m) {
			super(s, m);
		}
	}
	
	static class BlockedException extends VkException {

		private static final long serialVersionUID = 1L;

		BlockedException(String s, String m) {
			super(s, m);
		}
	}
	
	static class DeletedException extends VkException {

		private static final long serialVersionUID = 1L;

		DeletedException(String s, String m) {
			super(s, m);
		}
	}
	
	static class UnexpectedHostException extends VkException {
		
		private static final long serialVersionUID = 1L;
		
		UnexpectedHostException(String s) {
			// Carries only the page HTML, with a null message.
			super(s, null);
		}
	}
	
	static class ServerErrorException extends VkException {
		
		private static final long serialVersionUID = 1L;
		private String message;
		
		ServerErrorException(int code, String string) {
			// The superclass message holds "code\ntext", while getMessage() and the dialog show
			// only the text.
			super(null, code + "\n" + string);
			this.message = string;
		}
		
		void show(Activity a) {
			AlertDialog.Builder builder = new AlertDialog.Builder(a);
			builder.setMessage(message);
			
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			
			builder.setPositiveButton(android.R.string.ok, ok);
			
			builder.show();
		}
		
		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * An exception used to deliver a parsed security form, plus the text shown before and after
	 * the digits to enter.
	 */
	static class LoginForm extends NetworkException {

		private static final long serialVersionUID = 1L;
		private LoginData form;
		private String prefix;
		private String suffix;

		LoginForm(LoginData a, String p, String s) {
			form = a;
			prefix = p;
			suffix = s;
		}

		LoginData getForm() {
			return form;
		}

		String getPrefix() {
			return prefix;
		}

		String getSuffix() {
			return suffix;
		}

	}

}
