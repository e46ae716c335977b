package jp.co.obraria.android.minors;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.obraria.android.utils.AsyncHttpTask;

/**
 * Posts the age data (uuid and birth month) to the launcher server.
 */
public class MinorSender {
	private static final String URL = "https://launcher.example/minors/birth";

	public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String uuid, AsyncHttpTask.OnResponseReceive listener) {
		JSONObject json = new JSONObject();
		try {
			json.put("app", context.getPackageName());
			json.put("uuid", uuid);
			// 生年月 (yyyyMM)
			json.put("birth", String.valueOf(manager.getBirthMonth()));
		} catch (JSONException e) {
			// put of strings does not throw
		}
		new AsyncHttpTask(listener).execute(URL, json.toString());
	}
}
