/*
 * Static helpers that hand a tag and message straight to android.util.Log at debug, info or error
 * level.
 */
package com.weltenia.commons.log;

import android.util.Log;

/**
 * ライブラリ共通のログ出力
 */
public class WelteniaDLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
