package jp.co.obraria.android.utils;

import android.os.AsyncTask;

/**
 * Sends one HTTP request. (Compiling body only: finished by the compliance issue.)
 */
public class AsyncHttpTask extends AsyncTask<String, Void, String> {

	public interface OnResponseReceive {
		void onResponseReceive(String ret);
	}

	@Override
	protected String doInBackground(String... params) {
		return null;
	}
}
