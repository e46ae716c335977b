/*
 * Puts the text on the system clipboard as a plain-text clip labeled "text", replacing what the
 * clipboard held.
 */
package jp.co.obraria.appli.android.als.lib.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * クリップボードにテキストをコピーする
 */
public class ClipboardService {
	public static void copy(String text, Activity activity) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
