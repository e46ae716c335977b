/*
 * Turns each incoming Firebase Cloud Messaging message into either a full-screen custom dialog or
 * an ordinary notification, and keeps the device's registration token stored and reported.
 * onMessageReceived copies the message data into a map and a Bundle, then branches on a stored
 * preference and the screen state. When that preference is off, it unregisters instead of showing
 * anything. onNewToken saves the refreshed token in encrypted form first and then calls
 * WelteniaFCMUtilities to send registration info. Both paths share the "lib_fcm" SharedPreferences
 * file with WelteniaFCMUtilities.
 */
package com.weltenia.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WelteniaFirebaseMessagingService extends FirebaseMessagingService{

    private static final String TAG = WelteniaFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The data is copied into a HashMap because it is later kept in a static field and passed
        // as a Serializable intent extra, both of which need a concrete map.
        final HashMap<String, String> data = new HashMap<>();
        data.putAll(remoteMessage.getData());

        // Holds every data entry as a string extra; this Bundle is what the ordinary notification
        // path receives.
        Bundle extras = new Bundle();
        Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            extras.putString(pair.getKey(), pair.getValue());
        }

        WelteniaDLog.d("COM.WELTENIA.FCM", TAG + ": From: " + remoteMessage.getFrom());

        //Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            WelteniaDLog.d("COM.WELTENIA.FCM", TAG + ": Message data payload: " + remoteMessage.getData());
        }

        //Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            WelteniaDLog.d("COM.WELTENIA.FCM", TAG + ": Message Notification Body: " + remoteMessage.getNotification().getBody());
            // This is written after the copy loop, so a notification body replaces any "msg" key
            // that came in the data payload.
            extras.putString("msg", remoteMessage.getNotification().getBody());
        }

        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        // The default is true, so a device that never stored the flag still shows messages.
        boolean willSendNotification = sharedPrefs.getBoolean("lib_fcm_willSendNotification", true);
        if(willSendNotification) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

            //check if customDialog is available and the screen is off
            if (data.containsKey("customDialog") && !pm.isScreenOn()) {
                // create instance of the intent to launch the CustomDialogActivity
                WelteniaFCMUtilities.IS_CUSTOM_PUSH = true;
                // The dialog activity can read these parameters through this static field as well
                // as through the intent extra.
                WelteniaFCMUtilities.NOTIFICATION_PARAM = data;
                Intent intent = new Intent(getApplicationContext(), WelteniaCustomDialogActivity.class);
                // The activity is started from a service rather than from an activity, so it must
                // run in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("packageName", getApplicationContext().getPackageName());
                intent.putExtra("dialogUrl", data.get("dialogUrl"));
                intent.putExtra("notificationParam", data);

                safedkStartActivity(this, intent);

            } else {
                // This runs when there is no "customDialog" key or the screen is on.
                WelteniaFCMUtilities.addNotification(getApplicationContext(), extras);
            }

        }
        else{
            try {
                // A disabled flag makes every incoming message unregister the device; a failure is
                // only printed.
                WelteniaFCMUtilities.unregisterFCM(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onNewToken(String refreshedToken) {
        WelteniaDLog.d("COM.WELTENIA.FCM", TAG + ":onNewToken: Refreshed token received");
        // The token is stored before the send, and sendRegistrationInfo receives only the context
        // and a flag, not the token itself.
        saveRegistrationID(refreshedToken);
        sendRegistrationToServer();
    }

    private void sendRegistrationToServer(){
        try{
            WelteniaFCMUtilities.sendRegistrationInfo(this, WelteniaFCMUtilities.getAllowCustomizationEveryLaunch());
        }
        catch (Exception e){
            // Failures are logged and swallowed, so a token refresh never throws back into the
            // messaging service.
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":sendRegistrationToServer: " + e.toString());
        }

    }

    private void saveRegistrationID(String registrationID){
        if(registrationID == null)
            return;
        try {
            String localFCMID =  WelteniaFCMUtilities.getLocalRegistrationID(getApplicationContext());
            // Nothing is written when the token matches the stored one, so repeated identical
            // tokens skip the encryption.
            if(!registrationID.equals(localFCMID)){
                String encryptedKey = null;
                // The UTF-8 bytes of the token are passed to WelteniaAES.encrypt with two
                // arguments produced by Utils.c, and the result is stored Base64-encoded.
                encryptedKey = WelteniaAESUtility.encodeToStringByBase64(WelteniaAES.encrypt(WelteniaAESUtility.decodeToByteByUTF8(registrationID), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"),Utils.c("Cc@^Y!7x\\MW|xyuC")));
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("lib_fcm", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("lib_fcm_registration_ID", encryptedKey);
                // commit writes synchronously, so the new value is on disk before
                // sendRegistrationToServer runs.
                editor.commit();
            }

        } catch (InvalidKeyException e) {
            // For this exception and each one below, the error is only logged and the previously
            // stored ID is left as it was.
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        } catch (NoSuchPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        } catch (IllegalBlockSizeException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        } catch (BadPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", TAG + ":saveRegistrationID: " + e.toString());
        }
    }

    // Starts the activity through SafeDK's brand safety click detection
    public static void safedkStartActivity(WelteniaFirebaseMessagingService service, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/weltenia/fcm/WelteniaFirebaseMessagingService;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped quietly rather than passed to startActivity.
        if (intent == null) {
            return;
        }
        // The click detection runs before the launch, so it sees the intent even if startActivity
        // later fails.
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        service.startActivity(intent);
    }
}
