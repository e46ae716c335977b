/*
 * Sends the push token, with three ids and the platform, to a register or unregister endpoint by
 * form-encoded POST, on a new thread for each call. The sandbox flag switches the base between a
 * staging and a production host. The response code or any exception is only logged.
 */
package com.weltenia.gcm;

import android.content.Context;
import android.net.Uri;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.fcm.WelteniaFCMTokenRegister;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Registers the push token with the ids of this install on the push server, off the UI thread.
 */
public class WelteniaGCMTokenRegisterManager implements WelteniaFCMTokenRegister {
	private final String uuid;
	private final String auuid;
	private final String duuid;
	private final boolean sandbox;

	public WelteniaGCMTokenRegisterManager(String uuid, String auuid, String duuid, boolean sandbox) {
		this.uuid = uuid;
		this.auuid = auuid;
		this.duuid = duuid;
		this.sandbox = sandbox;
	}

	/**
	 * The action name is appended to this base, so a register call posts to
	 * .../api/token/register.
	 */
	private String getServerUrl() {
		return sandbox ? "https://push-staging.example/api/token/" : "https://push.example/api/token/";
	}

	@Override
	public void sendRegistrationInfo(Context context, String encryptedId, String userAgent) {
		post("register", encryptedId, userAgent);
	}

	@Override
	public void sendUnregistrationInfo(Context context, String encryptedId, String userAgent) {
		post("unregister", encryptedId, userAgent);
	}

	private void post(final String action, String encryptedId, final String userAgent) {
		// Built on the calling thread with URL-encoded values, e.g.
		// uuid=a&auuid=b&duuid=c&token=t&os=android.
		final String body = new Uri.Builder()
				.appendQueryParameter("uuid", uuid)
				.appendQueryParameter("auuid", auuid)
				.appendQueryParameter("duuid", duuid)
				.appendQueryParameter("token", encryptedId)
				.appendQueryParameter("os", "android")
				.build().getEncodedQuery();
		// Nothing waits for the thread, so callers return before the POST is sent and get no
		// result.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(getServerUrl() + action).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					if (userAgent != null) {
						conn.setRequestProperty("User-Agent", userAgent);
					}
					OutputStream out = conn.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the request; the response body is never
					// read.
					WelteniaDLog.d("COM.WELTENIA.GCM", action + ": " + conn.getResponseCode());
				} catch (Exception e) {
					WelteniaDLog.e("COM.WELTENIA.GCM", action + ": " + e.toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
