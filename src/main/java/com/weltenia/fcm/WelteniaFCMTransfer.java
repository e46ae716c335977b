package com.weltenia.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.weltenia.commons.log.WelteniaDLog;
import com.safedk.android.utils.Logger;

public class WelteniaFCMTransfer {
    public static void action(Activity activity) {
        WelteniaDLog.e("COM.WELTENIA.FCM", "FCMIntermediateActivity.onCreate()");

        Intent launchIntent = new Intent();
        boolean shouldLaunch = false;

        Bundle extras = activity.getIntent().getExtras();

        SharedPreferences prefs = activity.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);

        // Defaults to true, so a missing preference takes the act/url branch.
        if (prefs.getBoolean("lib_fcm_is_normal", true)) {
            String strAct = "";
            if (extras != null && extras.containsKey("act"))
                strAct = extras.getString("act");
            String strUrl = "";
            if (extras != null && extras.containsKey("url"))
                strUrl = extras.getString("url");

            // Matching is case-insensitive. "None" or "NONE" leaves shouldLaunch false, so only
            // finish() runs.
            if (!strAct.toLowerCase().equals("none")) {
                if (strAct.toLowerCase().equals("market") && strUrl.startsWith("market") ||
                        strAct.toLowerCase().equals("browser") && strUrl.startsWith("http")) {
                    launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                    shouldLaunch = true;
                } else {
                    if (!strAct.toLowerCase().equals("app") || !strUrl.startsWith("app://")) {
                        strUrl = "app://" + activity.getPackageName() + "/";
                    }


                    WelteniaDLog.i("COM.WELTENIA.FCM", "url = " + strUrl);
                    Uri uri = Uri.parse(strUrl);
                    Intent intentAction = new Intent(Intent.ACTION_VIEW);
                    intentAction.addCategory(Intent.CATEGORY_DEFAULT);
                    intentAction.setData(uri);

                    // With no matching activity, nothing launches.
                    if (activity.getPackageManager().queryIntentActivities(intentAction, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                        // NEW_TASK plus the "push"=true extra are added only once resolution
                        // succeeded.
                        intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("push", true);
                        intentAction.putExtras(bundle);
                        shouldLaunch = true;
                        launchIntent = intentAction;
                    }
                }
            }
        } else {
            // No resolve check is done here, unlike the normal branch.
            shouldLaunch = true;
            Uri uri = Uri.parse("app://" + activity.getPackageName() + "/");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putBoolean("push", true);
            // The whole original Bundle is nested under "data", while "push" is merged in as a
            // top-level extra.
            intent.putExtra("data", extras);
            intent.putExtras(bundle);
            launchIntent = intent;
        }

        // Null extras block the launch even when shouldLaunch is true, for example in the
        // non-normal branch opened without extras.
        if (extras != null && shouldLaunch) {
            WelteniaDLog.i("COM.WELTENIA.FCM", "startActivity");
            safedkStartActivity(activity, launchIntent);
            // Set only after startActivity returns without throwing.
            WelteniaFCMUtilities.PUSH_BAR_PUSHED = true;
        }

        // Runs on every path, whether or not anything was launched.
        activity.finish();
    }

    /**
     * Logs the call, then starts the intent unless it is null.
     */
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        activity.startActivity(intent);
    }
}
