package me.belratro.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.decence.trandf.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;

import me.app.ErrorReporter;
import me.app.SecurePrefs;
import me.belratro.account.Account;
import me.belratro.account.AccountSlot;
import me.belratro.account.BasicAccount;
import me.belratro.account.ManagedAccount;
import me.belratro.async.SignReport;
import me.belratro.async.UpdateCheck;
import me.belratro.callback.ActionListener;
import me.belratro.media.LoginData;
import me.belratro.util.TimeConstants;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("serial")
public abstract class ErrorHandlingTask<T> extends AuthDialogTask<T> {
	protected static final String ID = "id", UID = "uid";
	static final String SEARCH_OPTIONS = "search_options";
	static final String CHECK_AUTH_URL = "https://m.vk.com/mail";
	static final String CAPTCHA_IMG = "captcha_img", CAPTCHA_KEY = "captcha_key", CAPTCHA_SID = "captcha_sid";
	static final String ACCESS_TOKEN = "access_token";
	protected static final String AUDIO = "audio";
	static final String VIDEO = "video";
	public static final boolean SDK = false;
	protected String cacheKey;
	private AlertDialog captchaDialog;
	protected QueryParams queryParams = new QueryParams();
	private static final String USER_ACCOUNT = "user";
	private static AccountSlot currentAccount;
	
	@Override protected Worker createTask() {
		return progressTask();
	}

	@Override protected PreExecuteWorker createPreExecuteWorker() {
		return progressTask();
	}

	@Override protected void fetch() throws IOException, JSONException {
		long lastCheckTime = preferences.getLong(UpdateCheck.LAST_CHECK, 0),
				currentTime = System.currentTimeMillis();
		if (currentTime - lastCheckTime > TimeConstants.DAY) {
			preferences.edit().putLong(UpdateCheck.LAST_CHECK, System.currentTimeMillis())
				.apply();
			throw ErrorHandlingTask.<RuntimeException>sneakyThrow(new CheckRequiredException());
		}
	}

	@SuppressWarnings("unchecked")
	protected ProgressTask progressTask() {
		return (ProgressTask) (task = new ProgressTask());
	}

	public void publishResult(T result) {
		onSuccess(result);
	}

	class ProgressTask extends PreExecuteWorker {
		@Override
		@SafeVarargs
		protected final void onProgressUpdate(T... progress) {
			publishResult(progress[0]);
		}
		
		@SafeVarargs
		final void publish(T... progress) {
			publishProgress(progress);
		}
	}

	@Override protected void onComplete(T result, Exception exception) {
		if(activity != null && activity.isFinishing()) {
			return;
		}
		if (exception != null && hasError) {
			new SignReport(exception).execute();
		}
		super.onComplete(result, exception);
	}
	
	@Override protected void onSuccess(T result) {
		if(callback != null) {
			callback.onSuccess(result);
		}
	}

	@SuppressLint("InflateParams")
	@Override protected void onError(final Exception e) {
		if(e instanceof CheckRequiredException) {
			new UpdateCheck().attachTo(this);
		} else if (e instanceof GeneralSecurityException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.security_error)
					.setMessage(e.getClass().getName())
					.setPositiveButton(R.string.check, null)
					.show();
			hasError = true;
		} else if (e instanceof IncorrectNumbersException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.incorrect_numbers)
					.setPositiveButton(android.R.string.ok, null)
					.setNegativeButton(R.string.log_out, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new LogoutRequest(true).start(activity);
						}
					})
					.show();
		} else if (e instanceof SessionException) {
			takeAccount().markOverloaded();
			runLoginFlow();
		} else if(e instanceof ServerErrorException) {
			((ServerErrorException) e).show(activity);
		} else if (e instanceof JSONException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage())
					.setPositiveButton(android.R.string.ok, null)
					.show();
		} else if(e instanceof AuthException) {
			if (currentAccount != null) {
				currentAccount.startCooldown();
			}
			runLoginFlow();
		} else if(e instanceof CaptchaException) {
			View layout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.d_captcha, null);
			ImageView imageView = (ImageView) layout.findViewById(com.vk.sdk.R.id.image);
			Picasso.with(activity)
					.load(((CaptchaException) e).getImageUrl())
					.placeholder(new ProgressBar(activity).getIndeterminateDrawable())
					.into(imageView);
			final EditText input = (EditText) layout.findViewById(R.id.edit_text);
			final ActionListener listener = new ActionListener() {
				@Override public void onAction() {
					HashMap<String, String> params = new HashMap<>();
					params.put(CAPTCHA_SID, ((CaptchaException) e).getSid());
					params.put(CAPTCHA_KEY, input.getText().toString());
					queryParams.putAll(params);
					execute();
					captchaDialog.dismiss();
				}
			};
			setOnEnterListener(input, listener);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout)
					.setTitle(R.string.enter_code)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							listener.onAction();
						}
					});
			captchaDialog = builder.show();
		} else if(e instanceof LoginForm) {
			if (isDirectAccount()) {
				final View layout = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.d_secutity_check, null);
				final EditText input = (EditText) layout.findViewById(R.id.edit_text);
				final ActionListener listener = new ActionListener() {
					@Override public void onAction() {
						retryWithCode(input.getText().toString(), e);
						captchaDialog.dismiss();
					}
				};
				setOnEnterListener(input, listener);
				TextView prefix = (TextView) layout.findViewById(R.id.begin),
						suffix = (TextView) layout.findViewById(com.vk.sdk.R.id.end);
				LoginForm form = (LoginForm) e;
				prefix.setText(form.getPrefix());
				suffix.setText(form.getSuffix());
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(layout)
						.setTitle(R.string.security_check)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								listener.onAction();
							}
						});
				captchaDialog = builder.show();
			} else {
				if (this instanceof RedirectRequest) {
					takeAccount().markSecurityCheckFailed();
					runLoginFlow();
				} else {
					retryWithCode(loadAccount().getLogin(), e);
				}
			}
		} else if(e instanceof NotLoggedInException) {
			runLoginFlow();
		} else if (e instanceof RedirectException || e instanceof BlockedException ||
			e instanceof DeletedException) {
			if (isDirectAccount()) {
				String errorMessage = null;
				if (e instanceof DeletedException) {
					errorMessage = activity.getString(R.string.profile_deleted);
				} else if (e instanceof BlockedException) {
					errorMessage = activity.getString(R.string.profile_blocked);
				} else if (e instanceof RedirectException) {
					errorMessage = activity.getString(R.string.authorization);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(errorMessage)
						.setPositiveButton(R.string.open_vk, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Uri uri = Uri.parse("https://vk.com/");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								activity.startActivity(intent);
							}
						}).setNegativeButton(R.string.log_out, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new LogoutRequest(true).start(activity);
							}
						}).show();
			} else {
				takeAccount().markBanned();
				runLoginFlow();
			}
			hasError = true;
		} else if(e instanceof IOException && !(e instanceof NetworkException)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(e.getClass().getSimpleName())
					.setMessage(activity.getString(R.string.check_internet))
					.setPositiveButton(R.string.check, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Uri webpage = Uri.parse("https://vk.com/");
							Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
							activity.startActivity(intent);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else if(e instanceof AdblockException) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.not_work_with_adblock)
					.setPositiveButton(R.string.disable_adblock_filtering, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final String adblockPlusPackage = "org.adblockplus.android";
							Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(adblockPlusPackage);
							activity.startActivity(launchIntent);
						}
					})
					.setNeutralButton(R.string.uninstall_adblock, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final String adblockPlusPackage = "org.adblockplus.android";
							Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", adblockPlusPackage, null));
							activity.startActivity(intent);
						}
					})
					.show();
		} else if (e instanceof PhoneVerifyException) {
			new LoginRedirectTask().attachTo(this);
		} else {
			super.onError(e);
		}
	}

	public static void setOnEnterListener(final EditText input, final ActionListener listener) {
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled;
				// A hardware enter key fires on key down only
				if (actionId == EditorInfo.IME_NULL && event.getAction() != KeyEvent.ACTION_DOWN) {
					handled = false;
				} else {
					listener.onAction();
					handled = true;
				}
				return handled;
			}
		});
	}

	ManagedAccount takeAccount() {
		ManagedAccount account = (ManagedAccount) loadAccount();
		clearCredentials();
		return account;
	}

	void clearCredentials() {
		currentAccount = null;

		SecurePrefs.remove("name");
		SecurePrefs.remove("password");
		SecurePrefs.remove("code");
		SecurePrefs.remove(USER_ACCOUNT);
	}

	void saveAccount(AccountSlot accountSlot) {
		currentAccount = accountSlot;
		Account account = currentAccount.getAccount();
		boolean directAccount = isDirectAccount();
		SecurePrefs.putBoolean(USER_ACCOUNT, directAccount);

		SecurePrefs.putString("password", account.getSecret());

		if (!directAccount) {
			SecurePrefs.putString("code", account.getLogin());
		}
		SecurePrefs.putString("name", account.getToken());
		ErrorReporter.report("account: " + account.getToken());
	}

	static Account loadAccount() {
		if (currentAccount != null) {
			return currentAccount.getAccount();
		} else {
			String name = SecurePrefs.getString("name");
			String password = SecurePrefs.getString("password");
			String login = SecurePrefs.getString("code");
			return SecurePrefs.getBoolean(USER_ACCOUNT) ?
					new BasicAccount(name, password, login) :
					new ManagedAccount(login, password, name);
		}
	}

	private static class CheckRequiredException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	private static class AdblockException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	public static boolean isDirectAccount() {
		return loadAccount() instanceof BasicAccount;
	}

	private void retryWithCode(String code, Exception e) {
		LoginForm loginForm = (LoginForm) e;
		LoginData loginData = loginForm.getForm();
		loginData.getParams().put("code", code);
		new RedirectRequest(loginData).attachTo(this);
	}

	static class SessionException extends NetworkException {
		private static final long serialVersionUID = 1L;

		SessionException(String message) {
			super(message);
		}
	}
	
	static class PhoneVerifyException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	static class AuthException extends NetworkException {
		private static final long serialVersionUID = 1L;

		AuthException() {
		}

		AuthException(String message) {
			super(message);
		}
	}

	static class CaptchaException extends NetworkException {
		private static final long serialVersionUID = 1L;

		private String sid, imageUrl;

		CaptchaException(String sid, String imageUrl) {
			super();
			this.sid = sid;
			this.imageUrl = imageUrl;
		}

		String getImageUrl() {
			return imageUrl;
		}

		String getSid() {
			return sid;
		}
	}

	void runLoginFlow() {
		new AuthRequest().attachTo(this);
	}

	static class IncorrectNumbersException extends NetworkException {
		private static final long serialVersionUID = 1L;
	}

	static HashMap<String, String> parseVkParams(String params) throws JSONException {
		int resultBeginIndex = params.indexOf("{\"type\":\"vk\"");
		HashMap<String, String> result = null;
		if (resultBeginIndex != -1) {
			String substring = params.substring(resultBeginIndex);
			int begin = substring.indexOf("{"),
				end = substring.indexOf("}]}") + 3;
			String jsonParams = substring.substring(begin, end);
			result = parseJsonParams(jsonParams);
		}
		return result;
	}

	private static HashMap<String, String> parseJsonParams(String jsonParams) throws JSONException {
		HashMap<String, String> result = new HashMap<>();
		String unescapedString = StringEscapeUtils.unescapeJson(jsonParams);
		JSONTokener tokener = new JSONTokener(unescapedString);
		JSONObject nextValue = (JSONObject) tokener.nextValue();
		JSONObject jsonObject = nextValue.getJSONArray("params").getJSONObject(0);
		Iterator<String> keys = jsonObject.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			result.put(key, jsonObject.get(key).toString());
		}
		return result;
	}

	static LoginData parseLoginForm(String html) {
		LoginData result = new LoginData();
		HashMap<String, String> redirectParams = new HashMap<>();
		Document doc = Jsoup.parse(html);
		Elements elementsByTag = doc.getElementsByTag("form");
		Element element = elementsByTag.first();
		if (element == null) {
			result = null;
		} else {
			String actionUrl = element.attr("action");
			elementsByTag = element.getElementsByTag("input");
			for(Element input: elementsByTag) {
				if (!input.attr("type").equals("submit")) {
					String name = input.attr("name");
					String value = input.attr("value");
					redirectParams.put(name, value);
				}
			}
			result.setUrl(actionUrl);
			result.setParams(redirectParams);
		}
		return result;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
