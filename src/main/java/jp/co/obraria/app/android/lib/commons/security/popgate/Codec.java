package jp.co.obraria.app.android.lib.commons.security.popgate;

import android.util.Base64;

/**
 * Encodes the identifiers that a device sends: URL-safe Base64 of their UTF-8 bytes, which the
 * ID server decodes back.
 */
public class Codec {
	public static String encode(String value) throws Exception {
		return Base64.encodeToString(value.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
