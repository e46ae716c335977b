/*
 * Keeps the launching intent's data URI in a static field until the tracker is created, so
 * startUpGoogleAnalytics must run before initGoogleAnalytics for the campaign to apply.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * 外部サービス (Google Analytics) の管理
 */
public class ExternalServiceManager {
	private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
	/**
	 * Null when the launch intent carried no URI; then no campaign is set.
	 */
	private static Uri sLaunchData;

	// 起動時: 起動URIのキャンペーン情報を保持
	public static void startUpGoogleAnalytics(Intent intent) {
		sLaunchData = intent.getData();
	}

	// GA初期化 (EULA同意後)
	public static void initGoogleAnalytics(Activity activity) {
		// Each call builds a new tracker.
		Tracker tracker = GoogleAnalytics.getInstance(activity).newTracker(GA_TRACKING_ID);
		tracker.enableAutoActivityTracking(true);
		if (sLaunchData != null) {
			tracker.setCampaignParamsFromUrl(sLaunchData.toString());
		}
	}
}
