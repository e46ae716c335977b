/*
 * Opens a URL string in whichever app handles ACTION_VIEW for it, started from the given activity.
 */
package com.weltenia.commons.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WelteniaPackageUtil {

	// URL (market:// ならストア) を外のアプリで開く
	public static void launchActivity(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
