package com.weltenia.did;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * デバイスID: made once per install as a random UUID and kept in the app's preferences.
 */
public class WelteniaDID {

	public static String get(Context context) {
		return getOrCreate(context, "weltenia_did");
	}

	/**
	 * The random UUID kept under the given preferences file, made on the first call.
	 */
	public static String getOrCreate(Context context, String prefName) {
		SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String id = pref.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			pref.edit().putString("id", id).commit();
		}
		return id;
	}
}
