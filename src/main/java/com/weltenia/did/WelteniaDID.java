package com.weltenia.did;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * デバイスID: made once per install as a random UUID and kept in the app's preferences.
 */
public class WelteniaDID {
	private static final String PREF_NAME = "weltenia_did";
	private static final String KEY = "did";

	public static String get(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String did = pref.getString(KEY, null);
		if (did == null) {
			did = UUID.randomUUID().toString();
			pref.edit().putString(KEY, did).commit();
		}
		return did;
	}
}
