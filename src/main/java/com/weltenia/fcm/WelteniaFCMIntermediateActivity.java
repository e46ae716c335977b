/*
 * Activity with no layout of its own. On creation it hands itself to WelteniaFCMTransfer.action,
 * which picks and starts a target activity from this activity's intent extras and then finishes
 * it.
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.os.Bundle;

import com.weltenia.commons.log.WelteniaDLog;

public class WelteniaFCMIntermediateActivity extends Activity {
    private static final String TAG = WelteniaFCMIntermediateActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelteniaDLog.d("COM.WELTENIA.FCM", TAG + " onCreate()");
        // Routing and finish() happen in WelteniaFCMTransfer.action; this activity shows nothing
        // itself.
        WelteniaFCMTransfer.action(this);
    }
}
