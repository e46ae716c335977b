/*
 * Builds an Identify from the string kept under Settings.ID_CACHE_PATH; a missing value gives an
 * empty Identify.
 */
package jp.co.obraria.android.ls.round.storage;

import android.content.Context;

import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.id.Identify;

/**
 * 保存済みのLSIDを読み込む
 */
public class Reader {
	public static Identify read(Context context) {
		return new Identify(context.getSharedPreferences(Settings.ID_CACHE_STORE, Context.MODE_PRIVATE)
				.getString(Settings.ID_CACHE_PATH, null));
	}
}
