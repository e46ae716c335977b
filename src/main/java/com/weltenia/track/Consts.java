package com.weltenia.track;

/**
 * Process-wide values of the tracker: the user agent sent with every request.
 */
public class Consts {

	private static String userAgent;

	public static String getUserAgent() {
		return userAgent;
	}

	public static void setUserAgent(String ua) {
		userAgent = ua;
	}
}
