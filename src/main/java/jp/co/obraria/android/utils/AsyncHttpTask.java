/*
 * Does the POST on a background thread and hands the response to the listener. doInBackground's
 * return value, the body text or null, is what AsyncTask passes to onPostExecute, which calls
 * mListener. Null covers a status other than 200 and any exception thrown while connecting,
 * writing or reading. The connection is disconnected in every case.
 */
package jp.co.obraria.android.utils;

import android.os.AsyncTask;

import com.weltenia.commons.log.WelteniaDLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request off the UI thread: execute(url, jsonBody) posts the body to the URL.
 * The answer's body (null on failure) goes to OnResponseReceive on the UI thread.
 */
public class AsyncHttpTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "AsyncHttpTask";

	public interface OnResponseReceive {
		void onResponseReceive(String ret);
	}

	/**
	 * onPostExecute calls this without a null check, so it must be non-null.
	 */
	private final OnResponseReceive mListener;

	public AsyncHttpTask(OnResponseReceive listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		// Declared outside the try so that finally can disconnect even when a later step throws.
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			// Both limits are 10000 ms; a timeout is caught below, so the listener gets null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// params[1] is the body. A call with fewer than two params throws inside the try and
			// ends as null.
			out.write(params[1].getBytes("UTF-8"));
			// Closing ends the request body before the response code is asked for.
			out.close();
			// Only 200 counts as success; 201 or 204 are failures here.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				WelteniaDLog.e(TAG, "status " + conn.getResponseCode() + " " + params[0]);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads 1024-byte chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			WelteniaDLog.e(TAG, "request failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String ret) {
		mListener.onResponseReceive(ret);
	}
}
