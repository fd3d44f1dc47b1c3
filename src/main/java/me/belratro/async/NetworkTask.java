package me.belratro.async;

import android.content.Context;

import com.decence.trandf.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import me.app.App;
import me.app.ErrorReporter;

import org.json.JSONException;

public abstract class NetworkTask<T> extends BackgroundTask<T> {
	protected static Context appContext = App.getContext();
	private static final int TIMEOUT = 30000;
	private static KeyStore trustStore;
	private static SSLSocketFactory socketFactory;
	protected boolean useCustomCert, spoofBrowser;
	protected T result;

	/**
	 * Every URL goes to the error reporter before the connection is opened.
	 */
	protected HttpURLConnection openConnection(String url) throws IOException {
		ErrorReporter.report(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (spoofBrowser) {
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.103 Safari/537.36");
		}
		// Connecting and reading each time out after 30 seconds.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// The cast below requires an https URL when useCustomCert is set. A plain http connection
		// throws ClassCastException.
		if (useCustomCert) {
			// trust only the certificates of the bundled key store
			if (socketFactory == null) {
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				try {
					TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(tmfAlgorithm);
					if (trustStore == null) {
						trustStore = KeyStore.getInstance("BKS");
						InputStream keyStoreData = appContext.getResources().openRawResource(R.raw.avb);
						trustStore.load(keyStoreData, "africanizing".toCharArray());
						keyStoreData.close();
					}
					tmFactory.init(trustStore);
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, tmFactory.getTrustManagers(), null);
					socketFactory = sslContext.getSocketFactory();
				} catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | KeyManagementException e) {
					// Setup failures become unchecked exceptions. Only SafeWorker turns these into
					// a reported error.
					throw new RuntimeException(e);
				}
			}
			((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
		}
		return conn;
	}

	@Override protected BackgroundTask<T>.Worker createTask() {
		return new Worker();
	}

	protected void fetch() throws IOException, JSONException {}

	/**
	 * Subclasses store their outcome in result during fetch. If fetch never sets it, compute
	 * returns the earlier value, or null.
	 */
	@Override protected T compute() throws IOException, JSONException {
		fetch();
		return result;
	}

	/**
	 * Keeps the delivered value, which is null after a failure.
	 */
	@Override protected void onComplete(T result, Exception exception) {
		this.result = result;
		super.onComplete(result, exception);
	}

	public static class NetworkException extends IOException {
		private static final long serialVersionUID = 1L;
		public NetworkException() {
			super();
		}

		public NetworkException(String detailMessage) {
			super(detailMessage);
		}
	}
}
