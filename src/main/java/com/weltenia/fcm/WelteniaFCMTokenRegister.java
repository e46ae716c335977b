package com.weltenia.fcm;

import android.content.Context;

/**
 * Sends the (encrypted) push token to the app's push server.
 */
public interface WelteniaFCMTokenRegister {
    void sendRegistrationInfo(Context context, String encryptedId, String userAgent);

    void sendUnregistrationInfo(Context context, String encryptedId, String userAgent);
}
