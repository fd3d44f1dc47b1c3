package me.belratro.async;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

import me.app.App;
import me.belratro.auth.QueryParams;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;

/**
 * Base for calls to a backend script named by the endpoint. Every request carries the key, version
 * and package parameters set here.
 */
abstract class ApiRequest<T> extends ActivityTask<T> {
	private static String baseUrl = "https://api.example/";
	private String endpoint;
	protected String responseBody;
	private int responseCode;
	protected QueryParams params = new QueryParams();

	ApiRequest(String scriptName) {
		endpoint = scriptName;
		params.put("key", "YOUR_API_KEY");
		params.put("version", App.getVersionCode());
		params.put("package", App.packageName);
	}

	protected void fetch() throws IOException, JSONException {
		// sign reports send their parameters in the request body, the others in the query string
		boolean isSignRequest = this instanceof SignReport;
		// Other requests append the encoded parameters after "?" in the URL.
		HttpsURLConnection conn = (HttpsURLConnection) openConnection(baseUrl + endpoint + (isSignRequest? "": "?" + params));
		if (isSignRequest) {
			conn.setDoOutput(true);
			OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
			IOUtils.write(params.toString(), outputStream);
			outputStream.close();
		}
		// The body is read only for status 200. On any other status, responseBody keeps its
		// earlier value, which is null on a first run.
		responseCode = conn.getResponseCode();
		if (isSuccessful()) {
			InputStream in = conn.getInputStream();
			responseBody = IOUtils.toString(in);
			in.close();
		}
		conn.disconnect();
	}
	/**
	 * Only exactly 200 counts as success. Other 2xx codes count as failure.
	 */
	public boolean isSuccessful() {
		return responseCode == 200;
	}
}
