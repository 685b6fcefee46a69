/*
 * Sends HTTP requests and returns the response body as a UTF-8 string. post URL-encodes the
 * name/value pairs into a form body and get sends no body. Both go through request, which turns
 * any IOException into a logged null.
 */
package com.rensara.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

public class EGHttpUtil {
	private static final String TAG = "EGHttpUtil";

	/** posts the pairs as a form; null when the network fails */
	public static String post(String url, List<NameValuePair> params) {
		StringBuilder form = new StringBuilder();
		for (NameValuePair p : params) {
			// The separator goes only between pairs: [a=1, b=2] gives a=1&b=2, and an empty list
			// posts an empty form.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(EGUtil.urlEncodeUtf8(p.getName())).append('=')
					.append(EGUtil.urlEncodeUtf8(p.getValue()));
		}
		return request(url, form.toString());
	}

	/** null when the network fails */
	public static String get(String url) {
		return request(url, null);
	}

	private static String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			// Enabling output turns HttpURLConnection's default GET into a POST, so only post
			// sends a body.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// For an HTTP error status such as 404 or 500, getInputStream throws IOException, so
			// those responses also give null, not their body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			EGUtil.log(TAG, "request failed: " + e);
			return null;
		} finally {
			// The connection is released on success and on failure alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
