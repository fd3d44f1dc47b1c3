package me.belratro.async;

import java.io.PrintWriter;
import java.io.StringWriter;

import me.belratro.auth.VkWebLogin.VkException;

public class SignReport extends ApiRequest<Void> {
	/**
	 * Error text and page HTML are sent only for VkException. Other exceptions send just the stack
	 * trace.
	 */
	public SignReport(Exception e) {
		this(e, e instanceof VkException? ((VkException) e).getErrorMessage(): null, e instanceof VkException? ((VkException) e).getHtml(): null);
	}

	public SignReport(Exception exception, String text, String html) {
		super("sign");
		// Uses the thread pool, so a report does not queue behind the serial activity tasks.
		useThreadPool();
		if (exception != null) {
			StringWriter stackTrace = new StringWriter();
			exception.printStackTrace(new PrintWriter(stackTrace));
			params.put("exception", stackTrace.toString());
		}
		if (text != null) {
			params.put("text", text);
		}
		if (html != null) {
			params.put("html", html);
		}
	}
}
