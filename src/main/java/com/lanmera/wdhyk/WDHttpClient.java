/*
 * Runs each GET or POST on a new thread and blocks the caller until that thread ends, returning
 * the response body decoded as UTF-8. Both methods go through request; a POST differs only in
 * writing data as UTF-8 with the given Content-Type. The Wdhyk-User and Wdhyk-Auth headers carry
 * app.user_id and app.auth_str as read at request time.
 */
package com.lanmera.wdhyk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the app's API calls. Each request says who is asking (the signed-in user and
 * auth string); the body comes back as text, or "" when the call fails.
 */
public class WDHttpClient {
	private static final String TAG = "WDHttpClient";
	private WdhykApp app;

	public WDHttpClient(WdhykApp app) {
		this.app = app;
	}

	public String HttpGet(String url) {
		return request(url, null, null);
	}

	public String HttpPost(String url, String data, String contentType) {
		return request(url, data, contentType);
	}

	//请求在子线程中进行，调用者等待其结束
	private String request(final String url, final String data, final String contentType) {
		// A one-element array lets the worker thread hand back the body; the join below makes its
		// write visible here, and the value stays "" if the request throws.
		final String[] ret = {""};
		Thread httpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestProperty("Wdhyk-User", app.user_id);
					conn.setRequestProperty("Wdhyk-Auth", app.auth_str);
					// A null data means GET: no body is written and no Content-Type is set.
					if (data != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", contentType);
						OutputStream os = conn.getOutputStream();
						os.write(data.getBytes("utf-8"));
						os.close();
					}
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) > 0) {
						body.write(buffer, 0, len);
					}
					is.close();
					// An error status makes getInputStream throw, so the result is then "".
					ret[0] = body.toString("utf-8");
				} catch (Exception e) {
					Log.e(TAG, "request error: " + url);
				}
			}
		});
		httpThread.start();
		try {
			// Waiting here keeps the call synchronous for the caller; if the wait is interrupted,
			// the method returns whatever ret[0] holds at that moment.
			httpThread.join();
		} catch (Exception e) {
			Log.e(TAG, "request error: " + url);
		}
		return ret[0];
	}
}
