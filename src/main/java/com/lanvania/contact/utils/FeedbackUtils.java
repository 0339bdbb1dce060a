/*
 * Sends feedback as a URL-encoded form POST over HttpURLConnection and reports success as a
 * boolean. Every I/O failure is logged and becomes false.
 */
package com.lanvania.contact.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackUtils {
	private static final String URL = "http://update.example/feedback";

	/**
	 * Posts the text and the sender's Weibo name to the app server as the form fields content and
	 * name.
	 * @return whether the server answered 200
	 */
	public static boolean feedback(String content, String userWeiboName) {
		HttpURLConnection conn = null;
		try {
			byte[] body = ("content=" + URLEncoder.encode(content, "UTF-8") + "&name="
					+ URLEncoder.encode(String.valueOf(userWeiboName), "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The stream is closed before the response code is read, which ends the request body.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			DebugUtil.debug("feedback failed: " + e);
			return false;
		} finally {
			// conn is still null when encoding failed before the connection was assigned.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
