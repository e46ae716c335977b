package jp.co.obraria.android.minors;

import android.content.Context;

import jp.co.obraria.android.utils.AsyncHttpTask;

/**
 * Posts the age data to the launcher server. (Compiling body only: finished by the compliance issue.)
 */
public class MinorSender {
	public static void sendToCYLauncherServer(Context context, MinorsDialogManager manager, String uuid, AsyncHttpTask.OnResponseReceive listener) {
	}
}
