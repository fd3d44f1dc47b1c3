package me.belratro.media;

import java.util.HashMap;

/**
 * A web form to send: its URL and its fields.
 */
public class LoginData
{
	private String url;
	private HashMap<String, String> params;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public HashMap<String, String> getParams()
	{
		return params;
	}

	public void setParams(HashMap<String, String> params)
	{
		this.params = params;
	}
}
