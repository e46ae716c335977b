/*
 * Gives static access to the app's identifiers, version and debug flag. The identifier getters
 * delegate to the application object of the activity stored in app, which must be a MyApplication.
 * Every method except getAppVersion and getParams reads app, so app must be set before they are
 * called.
 */
package jp.co.obraria.appli.android.als;

import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Static access to the app's ids and facts for code without the activity at hand.
 */
public class UtilityAndroid {
	// Set in AppActivity.onCreateView.
	public static AppActivity app;

	private static MyApplication application() {
		return (MyApplication) app.getApplication();
	}

	public static String getUUID() {
		return application().getUUID();
	}

	public static String getOldUUID() {
		return application().getOldUUID();
	}

	public static String getDUUID() {
		return application().getDUUID();
	}

	public static String getAppVersion() {
		return AppActivity.getAppVersion();
	}

	// デバッグビルドかどうか
	public static boolean isDebug() {
		// True when the manifest marks the app debuggable.
		return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	// URLのクエリをMapで返す (application://...?func=...)
	public static Map<String, String> getParams(String url) {
		// Each name maps to its first value. For example, ?func=a&x=1 gives func=a and x=1, and a
		// URL without a query gives an empty map.
		Map<String, String> params = new HashMap<String, String>();
		Uri uri = Uri.parse(url);
		for (String name : uri.getQueryParameterNames()) {
			params.put(name, uri.getQueryParameter(name));
		}
		return params;
	}
}
