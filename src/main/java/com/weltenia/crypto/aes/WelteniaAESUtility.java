/*
 * Converts between strings and bytes, using UTF-8 for text and Base64 without line breaks so
 * encoded output stays on one line.
 */
package com.weltenia.crypto.aes;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Conversions between strings and the bytes that WelteniaAES takes and gives.
 */
public class WelteniaAESUtility {

	public static byte[] decodeToByteByUTF8(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static String encodeToStringByUTF8(byte[] data) {
		return new String(data, StandardCharsets.UTF_8);
	}

	public static String encodeToStringByBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Text that is not valid Base64 throws IllegalArgumentException.
	 */
	public static byte[] decodeToByteByBase64(String str) {
		return Base64.decode(str, Base64.NO_WRAP);
	}
}
