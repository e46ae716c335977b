package com.weltenia.cybirdid;

import android.content.Context;

import com.weltenia.did.WelteniaDID;

/**
 * 旧UUID: made once per install as a random UUID and kept in the app's preferences.
 */
public class ObrariaCommonUserId {

	public static String get(Context context) {
		return WelteniaDID.getOrCreate(context, "obraria_common_user_id");
	}
}
