/*
 * Builds a column of three switches for receiving, sound and vibration, each starting from the
 * value WelteniaFCMUtilities has saved. Toggling one saves the new value, then calls
 * handleCustomizedSettingsChange(true).
 */
package com.weltenia.fcm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * Push settings screen: receive, sound and vibrate switches on the saved values
 * (WelteniaFCMUtilities.setWill* / will*).
 */
public class WelteniaPrefsActivity extends Activity {

    public interface CustomizedSettingsHandler {
        void handleSettingsChange(boolean changes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(newSwitch(R.string.LIB_FCM_PREFS_SEND, WelteniaFCMUtilities.willSendNotification(), (b, on) -> WelteniaFCMUtilities.setWillSendNotification(on)));
        root.addView(newSwitch(R.string.LIB_FCM_PREFS_SOUND, WelteniaFCMUtilities.willPlaySound(), (b, on) -> WelteniaFCMUtilities.setWillPlaySound(on)));
        root.addView(newSwitch(R.string.LIB_FCM_PREFS_VIBRATE, WelteniaFCMUtilities.willVibrate(), (b, on) -> WelteniaFCMUtilities.setWillVibrate(on)));
        setContentView(root);
    }

    /**
     * Wraps the save listener so that each toggle also reports a change. The checked state is set
     * before the listener is attached, so showing the initial value triggers no save.
     */
    private Switch newSwitch(int textId, boolean checked, final CompoundButton.OnCheckedChangeListener save) {
        Switch sw = new Switch(this);
        sw.setText(textId);
        sw.setChecked(checked);
        sw.setOnCheckedChangeListener((b, on) -> {
            // Saving first means the change handler already sees the new value.
            save.onCheckedChanged(b, on);
            WelteniaFCMUtilities.handleCustomizedSettingsChange(true);
        });
        return sw;
    }
}
