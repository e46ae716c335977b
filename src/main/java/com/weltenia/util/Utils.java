package com.weltenia.util;

public class Utils {

	/**
	 * The callers hide their key strings behind this call. No decoding is done here: the string
	 * is returned as given and is itself the key.
	 */
	public static String c(String str) {
		return str;
	}
}
