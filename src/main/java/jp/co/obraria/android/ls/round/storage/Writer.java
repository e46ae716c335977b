/*
 * Stores the Identify's text synchronously with commit; an empty Identify is stored as "" and
 * reads back as empty.
 */
package jp.co.obraria.android.ls.round.storage;

import android.content.Context;

import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.Identify;

/**
 * LSIDを保存する
 */
public class Writer {
	public static void write(Context context, Identify identify) {
		context.getSharedPreferences(Settings.ID_CACHE_STORE, Context.MODE_PRIVATE).edit()
				.putString(Settings.ID_CACHE_PATH, identify.toString()).commit();
	}
}
