/*
 * Gathers device identifiers once in the constructor: SIM serial, subscriber ID, Wi-Fi MAC
 * address, Android ID and an ID from WelteniaDID, plus model and OS release. Null identifiers from
 * the system services become empty strings. buildHttpQuery encodes the five identifiers with
 * Encoder into parameters p1 to p5, in that order.
 */
package jp.co.obraria.android.ls.round;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.weltenia.did.WelteniaDID;

import jp.co.obraria.android.ls.round.id.Encoder;

public class Device {

	protected String gencydid;
	protected String androidid;
	protected String macaddr;
	protected String iccid;
	protected String imsi;

	protected String model;
	protected String version;

	private Encoder encoder;

	/**
	 * Requires the telephony and Wi-Fi system services from context, and reads all identifiers
	 * here.
	 */
	public Device(Context context, Encoder encoder) {
		TelephonyManager telMgr =
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		WifiManager wifiMgr =
				(WifiManager) context.getSystemService(Context.WIFI_SERVICE);


		String _iccid = telMgr.getSimSerialNumber();
		String _imsi = telMgr.getSubscriberId();
		String _macaddr = wifiMgr.getConnectionInfo().getMacAddress();
		String _androidid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);


		this.encoder = encoder;
		this.iccid = nullGuard(_iccid);
		this.imsi = nullGuard(_imsi);
		this.macaddr = nullGuard(_macaddr);
		this.androidid = nullGuard(_androidid);

		this.model = Build.MODEL;
		this.version = Build.VERSION.RELEASE;

		// API 14 and later take the ID from WelteniaDID, while API 13 and below use an empty
		// string; together the two branches cover every SDK level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // API 14
			this.gencydid = WelteniaDID.get(context);
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) { // API 13
			this.gencydid = "";
		}
	}

	public String getModel() {
		return this.model;
	}
	
	public String getVersion() {
		return this.version;
	}

	private static String nullGuard(String val) {
		if (val == null) {
			return "";
		}

		return val;
	}

	/**
	 * Returns a string starting with ?, like ?p1=...&p5=..., or null if any encoding throws.
	 */
	public String buildHttpQuery() {
		String query = null;

		try {
			query = String.format("?p1=%s&p2=%s&p3=%s&p4=%s&p5=%s",
					Encoder.encode(this.iccid),
					Encoder.encode(this.imsi),
					Encoder.encode(this.macaddr),
					Encoder.encode(this.androidid),
					Encoder.encode(this.gencydid)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return query;
	}
}
