// Stand-in for the SafeDK SDK's com.safedk.android.utils.Logger: logs the message.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
	public static void d(String msg) {
		Log.d("SafeDK", msg);
	}
}
