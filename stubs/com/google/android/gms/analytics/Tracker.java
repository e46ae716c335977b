// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: logs its settings and
// every hit it is given (tag "GoogleAnalytics").
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private static final String TAG = "GoogleAnalytics";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		Log.i(TAG, mTrackingId + " enableAutoActivityTracking " + enabled);
	}

	public void setCampaignParamsFromUrl(String url) {
		Log.i(TAG, mTrackingId + " setCampaignParamsFromUrl " + url);
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, mTrackingId + " send " + params);
	}
}
