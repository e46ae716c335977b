package com.weltenia.fcm;

import android.app.Activity;

/**
 * Shows a push's dialogUrl. (Compiling body only: finished by the push issue.)
 */
public class WelteniaCustomDialogActivity extends Activity {
}
