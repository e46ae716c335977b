package com.weltenia.cybirdid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 旧UUID: made once per install as a random UUID and kept in the app's preferences.
 */
public class ObrariaCommonUserId {
	private static final String PREF_NAME = "obraria_common_user_id";
	private static final String KEY = "uuid";

	public static String get(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String uuid = pref.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}
