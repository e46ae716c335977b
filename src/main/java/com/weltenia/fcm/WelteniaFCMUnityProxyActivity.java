package com.weltenia.fcm;

/**
 * Notification target of the Unity build: behaves as WelteniaFCMIntermediateActivity.
 */
public class WelteniaFCMUnityProxyActivity extends WelteniaFCMIntermediateActivity {
}
