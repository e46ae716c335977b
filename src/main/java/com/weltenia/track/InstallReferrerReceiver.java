package com.weltenia.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps its "referrer" extra until the next
 * init request takes it. WelteniaTrackerWrapper.setCampaign keeps a launch URI's campaign here too.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

	private static final String PREF_NAME = "weltenia_trac_referrer";
	private static final String KEY = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		setCampaign(context, intent.getStringExtra(KEY));
	}

	/**
	 * Keeps the campaign; a later one replaces one not yet sent.
	 */
	public static void setCampaign(Context context, String campaign) {
		prefs(context).edit().putString(KEY, campaign).commit();
	}

	/**
	 * Returns the kept campaign, or null, and forgets it, so it is sent once.
	 */
	public static String getAndClearCampaign(Context context) {
		SharedPreferences pref = prefs(context);
		String campaign = pref.getString(KEY, null);
		pref.edit().remove(KEY).commit();
		return campaign;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
}
