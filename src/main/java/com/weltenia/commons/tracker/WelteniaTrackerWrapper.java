package com.weltenia.commons.tracker;

import android.content.Context;
import android.net.Uri;

import com.weltenia.track.InstallReferrerReceiver;
import com.weltenia.track.WelteniaTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's calls to WelteniaTracker.sharedInstance(), which the Application creates. Its
 * lifecycle callbacks already send init, scheme and end, so init only keeps the context.
 */
public class WelteniaTrackerWrapper {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * Keeps the launch URI's campaign (its query, e.g. utm_source=..&utm_campaign=..) as the
	 * install referrer, so the next init request sends it as "referrer". No URI or no query
	 * leaves what is kept.
	 */
	public static void setCampaign(Uri uri) {
		if (uri == null || uri.getEncodedQuery() == null) {
			return;
		}
		InstallReferrerReceiver.setCampaign(sContext, uri.getEncodedQuery());
	}

	public static void sendEvent(String category, String action, String label, int value) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put(WelteniaTracker.WelteniaTrackingCustom1, category);
		record.put(WelteniaTracker.WelteniaTrackingCustom2, action);
		record.put(WelteniaTracker.WelteniaTrackingCustom3, label);
		record.put(WelteniaTracker.WelteniaTrackingCustom4, String.valueOf(value));
		WelteniaTracker.sharedInstance().sendCustomTrack(record);
	}

	public static void sendTransaction(String transactionId, double revenue, String affiliation, double tax, double shipping,
			String sku, String name, long quantity, String category, String currencyCode) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("transactionid", transactionId);
		record.put("revenue", revenue);
		record.put("affiliation", affiliation);
		record.put("tax", tax);
		record.put("shipping", shipping);
		record.put("sku", sku);
		record.put("name", name);
		record.put("quantity", quantity);
		record.put("category", category);
		record.put("currencycode", currencyCode);
		WelteniaTracker.sharedInstance().sendPurchaseTrack(record);
	}
}
