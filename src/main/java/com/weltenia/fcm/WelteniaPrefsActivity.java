package com.weltenia.fcm;

import android.app.Activity;

/**
 * Push settings screen. (Compiling body only: finished by the push issue.)
 */
public class WelteniaPrefsActivity extends Activity {

    public interface CustomizedSettingsHandler {
        void handleSettingsChange(boolean changes);
    }
}
