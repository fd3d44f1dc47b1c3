package me.belratro.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were first set. toString gives them URL-encoded as
 * k=v&amp;k=v in the charset (UTF-8 unless set), leaving out those whose value is null.
 */
public class QueryParams {

	private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();
	private String charset = "UTF-8";

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public void add(String key, Object value) {
		put(key, value);
	}

	public void putAll(Map<String, ?> map) {
		params.putAll(map);
	}

	public Object get(String key) {
		return params.get(key);
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public String toString() {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				if (param.getValue() == null) {
					continue;
				}
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(param.getKey(), charset)).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), charset));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		return query.toString();
	}
}
