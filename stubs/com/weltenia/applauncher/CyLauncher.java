// Stand-in for the maker's cross-promotion launcher com.weltenia.applauncher.CyLauncher: logs the
// activity's pause and resume.
package com.weltenia.applauncher;

import android.app.Activity;
import android.util.Log;

public class CyLauncher {
	private static final String TAG = "CyLauncher";

	public CyLauncher(Activity activity) {
		Log.i(TAG, "created for " + activity.getClass().getSimpleName());
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}
}
