// Stand-in for the SmartBeat crash reporting SDK (com.smrtbeat.SmartBeat): logs each call.
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public class SmartBeat {
	private static final String TAG = "SmartBeat";

	public static void initAndStartSession(Application app, String apiKey) {
		Log.i(TAG, "initAndStartSession " + apiKey);
	}

	public static void enableLogCat() {
		Log.i(TAG, "enableLogCat");
	}

	public static void setUserId(String userId) {
		Log.i(TAG, "setUserId " + userId);
	}
}
