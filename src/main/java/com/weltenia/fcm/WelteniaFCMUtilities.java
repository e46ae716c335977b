/*
 * Posts push notifications built from incoming payload bundles and manages the device's Firebase
 * instance ID. runFCM or registerFCM checks Google Play services, fetches the token
 * asynchronously, stores it AES-encrypted in the "lib_fcm" SharedPreferences and passes the stored
 * string with the user agent to a WelteniaFCMTokenRegister. All state is static and shared across
 * the process: mPrefs, the token register, the user agent, the icon values and the runnables. The
 * preference getters and setters return false or do nothing until runFCM has set mPrefs.
 * Unregistration deletes the instance ID on a background thread, then reports and clears the
 * stored ID in that order.
 */
package com.weltenia.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.crypto.aes.WelteniaAES;
import com.weltenia.crypto.aes.WelteniaAESUtility;
import com.weltenia.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WelteniaFCMUtilities {

    public static final String CYLIB_FCM_PARAM_DATA = "cylib_fcm_data";
    public static final String CYLIB_FCM_PARAM_ISPUSH = "cylib_fcm_ispush";

    /**
     * Assigned only by the runFCM overloads, so every willX getter returns false and every
     * setWillX call is dropped until one of them has run.
     */
    private static SharedPreferences mPrefs = null;
    /**
     * Receives the still-encrypted stored ID and mUserAgent on registration and unregistration;
     * while null, nothing is reported but the runnables still run.
     */
    private static WelteniaFCMTokenRegister mWelteniaFCMTokenRegister = null;
    private static WelteniaPrefsActivity.CustomizedSettingsHandler mCustomizedSettingsHandler = null;
    /**
     * Started on a fresh thread by sendRegistrationInfo, only when an ID is stored and the caller
     * passes runRunnable true.
     */
    private static Runnable mRegistrationRunnable;
    private static Runnable mUnregistrationRunnable;
    /**
     * addNotification reassigns all three icon fields from manifest metadata on every call, so
     * values left by the deprecated setters are overwritten before they are used.
     */
    private static int mSmallIconId = 0;
    private static int mLargeIconId = 0;
    private static int mIconBgColor = 0;
    /**
     * Stays null until runFCM or setUserAgent sets it; getUserAgent substitutes "FCM lib", but the
     * token register is handed the raw field, null included.
     */
    private static String mUserAgent = null;
    /**
     * Passed by initFCM as the runRunnable flag, so once switched on, every later registration
     * starts mRegistrationRunnable.
     */
    private static boolean allowCustomizationEveryLaunch = false;
    /**
     * Public and mutable: setDefaultChannel creates the channel under whatever ID this holds at
     * call time, and addNotification falls back to it when the manifest names no channel.
     */
    public static String DEFAULT_FCM_CHANNEL_ID = "fcm_channel_id";
    public static String DEFAULT_FCM_CHANNEL_NAME = "デフォルトチャンネル";
    public static boolean IS_CUSTOM_PUSH = false;
    public static boolean START_BUTTON_PUSHED = false;
    public static boolean CLOSE_BUTTON_PUSHED = false;
    public static boolean PUSH_BAR_PUSHED = false;
    public static boolean CUSTOM_PUSH_VIEWED = false;
    public static Map<String, String> NOTIFICATION_PARAM;

    /**
     * Channels exist only from Android O, so on older releases this does nothing and notifications
     * go out without a channel.
     */
    public static void setDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(DEFAULT_FCM_CHANNEL_ID,
                    DEFAULT_FCM_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Same as the one-argument form, but with the caller's visible name in place of
     * DEFAULT_FCM_CHANNEL_NAME; the channel ID is still DEFAULT_FCM_CHANNEL_ID.
     */
    public static void setDefaultChannel(Context context, String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(DEFAULT_FCM_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only sets the field, and addNotification overwrites it from the
     * "com.weltenia.fcm.small_icon_id" metadata before building, so this call has no visible
     * effect there.
     */
    @Deprecated
    public static void setSmallIcon(Context context, int id) {
        mSmallIconId = id;
    }

    @Deprecated
    public static void setLargeIcon(Context context, int id) {
        mLargeIconId = id;
    }

    @Deprecated
    public static void setIconBgColor(Context context, int id) {
        mIconBgColor = id;
    }

    /**
     * Turns a push payload into a posted notification: it reads "msg", "num", "nid" and "snd" from
     * pExtras, resolves icons, color and channel from manifest metadata, applies sound and
     * vibration preferences, and posts under the resolved notification ID.
     */
    public static void addNotification(Context context, Bundle pExtras) {

        WelteniaDLog.d("COM.WELTENIA.FCM", "addNotification");

        String notifyChannelId = DEFAULT_FCM_CHANNEL_ID;

//        0<=notificationRid<2147483647
        int notificationRid = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        WelteniaDLog.d("COM.WELTENIA.FCM", "Init nid:"+notificationRid);

        String msg = pExtras.containsKey("msg") ? pExtras.getString("msg") : "";
        // "num" and "nid" go through Integer.parseInt, so a non-numeric or null value throws
        // NumberFormatException and nothing is posted.
        int badgeNumber = pExtras.containsKey("num") ? Integer.parseInt(pExtras.getString("num")) : 0;
        if (pExtras.containsKey("nid")) {
            // A sender-supplied "nid" replaces the time-based ID, so a second push with the same
            // nid replaces the earlier notification instead of adding one.
            notificationRid = Integer.parseInt(pExtras.getString("nid"));
        }
        String sound = pExtras.containsKey("snd") ? pExtras.getString("snd") : "";
        String appName = getApplicationName(context);

        Context appContext = context.getApplicationContext();
        NotificationManager nManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The application's own icon, used only when the small icon resolves to 0 below.
        int iconId = context.getApplicationContext().getApplicationInfo().icon;
        Intent intent;
        Boolean result = true;

        // directly launch activity
        if(isUnity(context)){
            // The LIB_FCM_IS_UNITY parameter chooses which activity a tap on the notification
            // opens.
            WelteniaDLog.d("COM.WELTENIA.FCM", "FCMProxyActivity");
            intent = new Intent(context, WelteniaFCMUnityProxyActivity.class);
        } else {
            WelteniaDLog.d("COM.WELTENIA.FCM", "WelteniaFCMIntermediateActivity");
            intent = new Intent(context, WelteniaFCMIntermediateActivity.class);
        }

        // The whole payload travels to the tapped activity; the "push" flag lets initFCM skip
        // re-registration on that launch and is what parseParametersString requires.
        intent.putExtras(pExtras);
        intent.putExtra("push", true);

        String tickerText       = msg;// 表示するメッセージ
        String contentTitle     = appName; // 展開メッセージのタイトル
        String contentText      = msg; // 展開メッセージ本文

        try {
            // Small icon order: "com.weltenia.fcm.small_icon_id" metadata, then the package's icon
            // from getAppIconId, then iconId at build time; a missing metadata key reads as 0 and
            // falls through.
            mSmallIconId = getMetaDataInt(context, "com.weltenia.fcm.small_icon_id");
        } catch (NameNotFoundException e) {
            mSmallIconId = 0;
        }
        if (mSmallIconId == 0) {
            try {
                mSmallIconId = getAppIconId(context);
            } catch (NameNotFoundException e) {
                mSmallIconId = 0;
            }
        }

        try {
            mLargeIconId = getMetaDataInt(context, "com.weltenia.fcm.large_icon_id");
        } catch (NameNotFoundException e) {
            mLargeIconId = 0;
        }

        // Color handling: metadata 0 means no color is set, a nonzero ID is resolved as a color
        // resource, and a missing package falls back to opaque black 0xFF000000, which is nonzero
        // and so is applied.
        try {
            int iconColorId = getMetaDataInt(context, "com.weltenia.fcm.icon_color_id");
            if (iconColorId == 0) {
                mIconBgColor = 0;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mIconBgColor = context.getResources().getColor(iconColorId, null);
            } else {
                mIconBgColor = context.getResources().getColor(iconColorId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            mIconBgColor = 0xFF000000;
        }
        try {
            // A missing key yields null from Bundle.getString, which the empty check below turns
            // back into the default channel ID.
            notifyChannelId = getMetaData(context, "com.weltenia.fcm.notify_channel_id");
        } catch (NameNotFoundException e) {
            //ignore
        }

        if (TextUtils.isEmpty(notifyChannelId))
            notifyChannelId = DEFAULT_FCM_CHANNEL_ID;

        if (result) {
            // The notification id is the request code, so each notification keeps its own extras.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    appContext, notificationRid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notification = null;
            // The channel ID is passed only on O and later; older builders take none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new NotificationCompat.Builder(context, notifyChannelId);
            } else {
                notification = new NotificationCompat.Builder(context);
            }

            notification.setTicker(tickerText);              // 表示するメッセージ
            // Shows the "num" value on the notification, 0 when the payload has none.
            notification.setNumber(badgeNumber);             // アイコンに表示する数
            notification.setContentIntent(contentIntent);    // 通知領域から起動するActivity

            if (mSmallIconId != 0) {
                notification.setSmallIcon(mSmallIconId);     // タイトル バーとステータス バーに表示するアイコン
            } else {
                notification.setSmallIcon(iconId);
            }

            if (mLargeIconId != 0) {
                notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mLargeIconId)); // 展開メッセージのアイコン
            }

            if (mIconBgColor != 0) {
                notification.setColor(mIconBgColor);
            }

            notification.setContentTitle(contentTitle);      // 展開メッセージのタイトル
            notification.setContentText(contentText);        // 展開メッセージ本文

            // BigTextStyle lets a long message expand beyond one line in the shade.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                notification.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            }

            notification.setWhen(System.currentTimeMillis());
            // Tapping the notification removes it as well as opening the activity.
            notification.setAutoCancel(true);

            // Load Data
            SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
            // Both default to false and are written by setWillPlaySound and setWillVibrate; they
            // are read from the file directly, so this works even before runFCM sets mPrefs.
            boolean willPlaySound = settings.getBoolean("lib_fcm_willPlaySound", false);
            boolean willVibrate = settings.getBoolean("lib_fcm_willVibrate", false);

            // Both flags give default sound and vibration, one flag gives only that default, and
            // with neither, setDefaults is never called.
            if (willVibrate && willPlaySound) {
                WelteniaDLog.d("COM.WELTENIA.FCM", "willVibrate == true && willPlaySound == true");
                notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            } else if (willVibrate) {
                WelteniaDLog.d("COM.WELTENIA.FCM", "willVibrate == true");
                notification.setDefaults(Notification.DEFAULT_VIBRATE);
            } else if (willPlaySound) {
                WelteniaDLog.d("COM.WELTENIA.FCM", "willPlaySound == true");
                notification.setDefaults(Notification.DEFAULT_SOUND);
            }

            // A custom sound applies only when sound is on and "snd" is non-empty; e.g.
            // "snd"="chime" is used only if a raw resource named chime exists, since getIdentifier
            // returns 0 otherwise.
            if (willPlaySound && !"".equals(sound)) {
                WelteniaDLog.e("COM.WELTENIA.FCM", "sound uri is  android.resource://" + context.getPackageName() + "/raw/" + sound);
                int soundInt = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                WelteniaDLog.e("COM.WELTENIA.FCM", "doesSoundExist is " + soundInt);
                if (soundInt != 0) {
                    notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
                }
            }
            // Posting reuses the ID from above, so an existing notification with the same ID is
            // replaced.
            nManager.notify(notificationRid, notification.build());
        } else {
            return;
        }

    }

    /**
     * Forwards to the handler held in mCustomizedSettingsHandler; with none set, the change is
     * dropped.
     */
    public static void handleCustomizedSettingsChange(boolean changes) {
        if (mCustomizedSettingsHandler != null) {
            mCustomizedSettingsHandler.handleSettingsChange(changes);
        }
    }

    /**
     * Opens WelteniaPrefsActivity. Below Android M it first needs a device account whose name
     * matches an email pattern, and shows a toast when none does; from M on it opens directly.
     */
    public static void launchPerfActivity(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
            Account[] accounts = AccountManager.get(context).getAccounts();
            String possibleEmail = "";

            for (Account account : accounts) {

                 // The first matching account opens the activity once and ends the loop, so
                 // possibleEmail stays "" only when no account matched.
                 if (emailPattern.matcher(account.name).matches()) {
                     possibleEmail = account.name;
                     WelteniaDLog.d("COM.WELTENIA.FCM", possibleEmail);

                     Intent activityIntent = new Intent(context, WelteniaPrefsActivity.class);
                     safedkStartActivity(context, activityIntent);
                     break;
                 }
            }

            if ("".equals(possibleEmail)) {
                Toast.makeText(context, WelteniaParameterLoader.getString("LIB_FCM_GOOGLE_ACCOUNT_MISSING_INFO", context), Toast.LENGTH_LONG).show();
            }
        } else {

            Intent activityIntent = new Intent(context, WelteniaPrefsActivity.class);
            safedkStartActivity(context, activityIntent);

        }
    }

    /**
     * The context must be an Activity, since initFCM casts it; only UnsupportedOperationException
     * is caught and logged here.
     */
    public static void registerFCM(Context context) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        try {
            initFCM(context);
        } catch (UnsupportedOperationException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "registerFCM init Error :" + e.toString());
        }
    }

    /**
     * Runs on a new thread because deleteInstanceId blocks. The unregistration report reads the
     * stored ID, so it must come before deleteLocalRegistrationID; any exception stops the
     * remaining steps and is only printed.
     */
    public static void unregisterFCM(final Context context) throws IOException {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    sendUnregistrationInfo(context);
                    deleteLocalRegistrationID(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String parseParametersString(Intent intent) {

        String parametersString = "";
        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            return parametersString;
        }

        Boolean push = bundle.getBoolean("push", false);
        WelteniaDLog.e("COM.WELTENIA.FCM", String.valueOf(push));
        if (push) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "Get parameters from bundle" );
            if (intent != null && intent.getData() != null) {
                try{
                    String dataString = intent.getData().toString();
                    if(dataString == null)
                        dataString = "";

                    if(dataString.startsWith("app://")){
                        int ch = dataString.indexOf("/",6);
                        if(ch > 5){
                            parametersString = dataString.substring(ch+1);
                            WelteniaDLog.e("COM.WELTENIA.FCM", "Parameters  is "+parametersString);
                        }

                    }
                    WelteniaDLog.e("COM.WELTENIA.FCM", "Parameters String is "+dataString);
                }catch(IndexOutOfBoundsException e){
                    WelteniaDLog.e("COM.WELTENIA.FCM", "ERROR." );
                }
            }
        }
        return parametersString;
    }

    /**
     * Keeps the preferences and the token register for later calls, then registers only if
     * "lib_fcm_willSendNotification" is true, the default. The user agent comes from a new
     * WebView; if that throws, it falls back to the "http.agent" system property or "FCM lib".
     */
    public static void runFCM(Context context, WelteniaFCMTokenRegister welteniaFCMTokenRegister) {

        mPrefs = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        mWelteniaFCMTokenRegister = welteniaFCMTokenRegister;

        boolean willSendNotification = mPrefs.getBoolean("lib_fcm_willSendNotification", true);

        if (willSendNotification) {

            try {

                setUserAgent(new WebView(context).getSettings().getUserAgentString());

            } catch (Exception e) {

                String userAgent = System.getProperty("http.agent");
                setUserAgent( (userAgent != null) ? userAgent : "FCM lib" );

            }

            // Runs only when sending is enabled, and needs an Activity context.
            initFCM(context);
        }
    }

    /**
     * Like the two-argument form, but stores the caller's user agent exactly as given; a null here
     * reaches the token register as null.
     */
    public static void runFCM(Context context, WelteniaFCMTokenRegister welteniaFCMTokenRegister, String sUserAgent) {

        mPrefs = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        mWelteniaFCMTokenRegister = welteniaFCMTokenRegister;

        boolean willSendNotification = mPrefs.getBoolean("lib_fcm_willSendNotification", true);

        if (willSendNotification) {

            try {

                setUserAgent( sUserAgent );

            } catch (Exception e) {

                String userAgent = System.getProperty("http.agent");
                setUserAgent( (userAgent != null) ? userAgent : "FCM lib" );

            }

            initFCM(context);
        }
    }

    /**
     * Reports the stored Base64 ciphertext, not the plain token, and calls the register even when
     * no ID is stored (""). The runnable starts only for a non-empty ID with runRunnable true.
     */
    public static void sendRegistrationInfo(Context context, boolean runRunnable) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException {

        String encryptedRegistrationID = getEncryptLocalRegistrationID(context);

        if (mWelteniaFCMTokenRegister != null) {
            mWelteniaFCMTokenRegister.sendRegistrationInfo(context, encryptedRegistrationID, mUserAgent);
        }

        if (!"".equals(encryptedRegistrationID)) {
            if (mRegistrationRunnable != null && runRunnable) {
                new Thread(mRegistrationRunnable).start();
            }
        }
    }

    /**
     * Unlike registration, the runnable starts whether or not an ID is stored.
     */
    public static void sendUnregistrationInfo(Context context) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, UnsupportedEncodingException {

        String encryptedRegistrationID = getEncryptLocalRegistrationID(context);

        if (mWelteniaFCMTokenRegister != null) {
            mWelteniaFCMTokenRegister.sendUnregistrationInfo(context, encryptedRegistrationID, mUserAgent);
        }

        if (mUnregistrationRunnable != null) {
            new Thread(mUnregistrationRunnable).start();
        }
    }

    /**
     * Returns the encrypted value exactly as stored, or "" when nothing has been saved.
     */
    public static String getEncryptLocalRegistrationID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        String encryptedRegistrationID = settings.getString("lib_fcm_registration_ID", "");
        return encryptedRegistrationID;
    }

    /**
     * Returns null when nothing is stored or when any of the caught cipher exceptions occurs.
     * Decryption passes the same two Utils.c arguments that saveRegistrationID passes to encrypt,
     * so the two calls must change together or stored IDs stop decoding.
     */
    public static String getLocalRegistrationID(Context context) {
        String decryptedRegistrationID = "";
        SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        String encryptedRegistrationID = settings.getString("lib_fcm_registration_ID", "");

        if (TextUtils.isEmpty(encryptedRegistrationID)) {
            return null;
        }

        try {
            decryptedRegistrationID = WelteniaAESUtility.encodeToStringByUTF8( WelteniaAES.decrypt( WelteniaAESUtility.decodeToByteByBase64(encryptedRegistrationID), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC")) );
            return decryptedRegistrationID;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public static boolean deleteLocalRegistrationID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("lib_fcm_registration_ID");
        boolean result = editor.commit();
        return result;
    }

    /**
     * Falls back to "FCM lib" when no user agent has been set.
     */
    public static String getUserAgent(Context context) {
        return (mUserAgent == null) ? "FCM lib" : mUserAgent;
    }

    public static void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * Reads the LIB_FCM_IS_UNITY value through WelteniaParameterLoader; it decides which activity
     * addNotification opens.
     */
    public static boolean isUnity(Context context) {
        boolean isUnity = WelteniaParameterLoader.getBool("LIB_FCM_IS_UNITY", context);
        return isUnity;
    }

    /**
     * Silently ignored before runFCM; once mPrefs is set, the value is committed synchronously and
     * read by runFCM on its next call.
     */
    public static void setWillSendNotification(boolean value) {

        if (mPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("lib_fcm_willSendNotification", value).commit();
    }

    /**
     * Returns false before runFCM, even though the stored value defaults to true once mPrefs is
     * set.
     */
    public static boolean willSendNotification() {

        if (mPrefs == null) {
            return false;
        }

        SharedPreferences settings = mPrefs;
        boolean value = settings.getBoolean("lib_fcm_willSendNotification", true);
        return value;
    }

    /**
     * addNotification reads this value when it builds each notification.
     */
    public static void setWillPlaySound(boolean value) {

        if (mPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("lib_fcm_willPlaySound", value).commit();

    }

    public static boolean willPlaySound() {

        if (mPrefs == null) {
            return false;
        }

        SharedPreferences settings = mPrefs;
        boolean value = settings.getBoolean("lib_fcm_willPlaySound", false);
        return value;
    }

    public static void setWillVibrate(boolean value) {

        if (mPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean("lib_fcm_willVibrate", value).commit();

    }

    public static boolean willVibrate() {

        if (mPrefs == null) {
            return false;
        }

        SharedPreferences settings = mPrefs;
        boolean value = settings.getBoolean("lib_fcm_willVibrate", false);
        return value;
    }

    /**
     * A one-way switch: nothing in this class turns it off again for the life of the process.
     */
    public static void allowCustomizationEveryLaunch() {
        WelteniaFCMUtilities.allowCustomizationEveryLaunch = true;
    }

    public static boolean getAllowCustomizationEveryLaunch() {
        return WelteniaFCMUtilities.allowCustomizationEveryLaunch;
    }

    /**
     * A synchronous read of the current token, with no waiting for the asynchronous fetch.
     */
    @Deprecated
    public static String getInstanceID() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public interface GetInstanceIDListener {
        void onFinish(String instanceID);
    }

    /**
     * Fetches the token asynchronously with listeners scoped to the activity. On failure the
     * listener receives null, on success the token; with a null listener both outcomes are only
     * logged.
     */
    public static void getInstanceID(final Activity activity, final GetInstanceIDListener listener) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnFailureListener(activity, new OnFailureListener() {

                    @Override
                    public void onFailure(@NonNull Exception e) {
                        e.printStackTrace();
                        if (listener == null) {
                            WelteniaDLog.d("COM.WELTENIA.FCM", "getInstanceID Failed!");
                        } else {
                            listener.onFinish(null);
                        }
                    }

                })
                .addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {

                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        if (listener == null) {
                            WelteniaDLog.d("COM.WELTENIA.FCM", "push token received");
                        } else {
                            listener.onFinish(token);
                        }
                    }

                });
    }

    /**
     * Returns early when the activity was opened from a notification (extra "push" true), so taps
     * do not re-register; errors while reading the intent are ignored. It then checks Google Play
     * services: on success it fetches and saves the token and reports it; on a user-resolvable
     * error it prompts unless the user declined before.
     */
    private static void initFCM(Context context) {
        // A non-Activity context throws ClassCastException here, before any registration work
        // starts.
        final Activity activity = (Activity)context;

        Boolean push = false;
        try {
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                push = bundle.getBoolean("push", false);
                if (push) {
                    return;
                }
            }
        } catch (Exception e) {

        }

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int retCode = googleAPI.isGooglePlayServicesAvailable(context);
        if (retCode == ConnectionResult.SUCCESS) {
            WelteniaDLog.d("COM.WELTENIA.FCM", "initFCM() :" + "ConnectionResult.SUCCESS");

            getInstanceID(activity, new GetInstanceIDListener() {

                @Override
                public void onFinish(String instanceID) {
                    if (instanceID == null) {
                        WelteniaDLog.d("COM.WELTENIA.FCM", "initFCM() :" + "getInstanceId Failed.");
                        return;
                    }
                    // Saving must come before sending, because sendRegistrationInfo reads the
                    // stored ciphertext rather than instanceID.
                    saveRegistrationID(activity, instanceID);
                    try {
                        sendRegistrationInfo(activity, getAllowCustomizationEveryLaunch());
                    } catch (NoSuchPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidAlgorithmParameterException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Non-resolvable errors end silently. Resolvable ones show the Play services dialog
            // unless the stored status is USER_REJECTED, which the Reject button writes.
            if (googleAPI.isUserResolvableError(retCode)) {
                SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
                int status = settings.getInt("lib_fcm_google_play_status", GooglePlayStatus.UNKNOWN.ordinal());
                if (GooglePlayStatus.USER_REJECTED.ordinal() == status) {
                    return;
                }
                getGooglePlayServiceDialog(retCode, activity, context).show();
            } else {
                return;
            }
        }
    }

    /**
     * Stored in preferences by ordinal, so reordering or inserting constants changes the meaning
     * of values already saved.
     */
    private enum GooglePlayStatus {
        UNKNOWN,
        USER_REJECTED
    }

    /**
     * Request code 1 is passed to the error dialog. Cancelling it opens the warning dialog, whose
     * Install button reopens this one, so the user can go back and forth until they choose Reject
     * or Later.
     */
    public static Dialog getGooglePlayServiceDialog(final int retCode, final Activity activity, final Context context) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        Dialog dialog = googleAPI.getErrorDialog(activity, retCode, 1, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                promptWarningDialog(retCode, activity, context).show();
            }
        });
        return dialog;
    }

    /**
     * The builder is not cancelable, so one of three buttons must close it. Install reshows the
     * Play services dialog, Reject stores USER_REJECTED so initFCM stops prompting until
     * resetGooglePlayServicePrompt, and the neutral button only closes it, so the next initFCM
     * prompts again.
     */
    private static AlertDialog.Builder promptWarningDialog(final int retCode, final Activity activity, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.LIB_FCM_DIALOG_WARNING_TITLE));
        builder.setMessage(R.string.LIB_FCM_DIALOG_WARNING_BODY);

        builder.setPositiveButton(R.string.LIB_FCM_DIALOG_WARNING_INSTALL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getGooglePlayServiceDialog(retCode, activity, context).show();
            }
        });

        builder.setNegativeButton(R.string.LIB_FCM_DIALOG_WARNING_REJECT, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("lib_fcm_google_play_status", GooglePlayStatus.USER_REJECTED.ordinal());
                editor.commit();
            }
        });

        builder.setNeutralButton(R.string.LIB_FCM_DIALOG_WARNING_PENDING, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Clears an earlier rejection so the next initFCM can show the Play services prompt again.
     */
    public static void resetGooglePlayServicePrompt(Context context) {
        SharedPreferences settings = context.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lib_fcm_google_play_status", GooglePlayStatus.UNKNOWN.ordinal());
        editor.commit();
    }

    /**
     * Used as the notification title; "(unknown)" when the package info cannot be found.
     */
    public static String getApplicationName(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final NameNotFoundException e) {
            ai = null;
        }
        return (String) ((ai != null) ? packageManager.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Writes only when the token differs from the decrypted stored one, so an unchanged token
     * causes no write. A stored value that fails to decrypt reads as null and is overwritten,
     * while cipher failures during encryption are logged and leave the old value.
     */
    private static void saveRegistrationID(Context context, String id) {
        if (id == null) {
            return;
        }
        try {
            if (!id.equals(getLocalRegistrationID(context.getApplicationContext()))) {
                String encryptedRegistrationID = WelteniaAESUtility.encodeToStringByBase64( WelteniaAES.encrypt( WelteniaAESUtility.decodeToByteByUTF8(id), Utils.c("jdaY@`S4S$0v71`0Tw6Cv^)Wp>wx\\2>l"), Utils.c("Cc@^Y!7x\\MW|xyuC")) );
                SharedPreferences settings = context.getApplicationContext().getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("lib_fcm_registration_ID", encryptedRegistrationID);
                editor.commit();
            }
        } catch (InvalidKeyException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        } catch (NoSuchAlgorithmException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        } catch (NoSuchPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        } catch (InvalidAlgorithmParameterException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        } catch (IllegalBlockSizeException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        } catch (BadPaddingException e) {
            WelteniaDLog.e("COM.WELTENIA.FCM", "WelteniaFCMUtilities:saveRegistrationID: " + e.toString());
        }
    }

    /**
     * Bundle.getInt returns 0 for a missing key, which callers treat as not configured.
     */
    private static int getMetaDataInt(Context context, String key) throws NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        int data = ai.metaData.getInt(key);
        WelteniaDLog.d("MetaData", "key: "+key+" = "+data);
        return data;
    }

    private static String getMetaData(Context context, String key) throws NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String data = ai.metaData.getString(key);
        WelteniaDLog.d("MetaData", "key: "+key+" = "+data);
        return data;
    }

    /**
     * The package's declared icon resource, the second choice for the small icon.
     */
    private static int getAppIconId(Context context) throws NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        return ai.icon;
    }

    /**
     * Logs a fixed marker, ignores a null intent, then starts the activity from the given context.
     */
    public static void safedkStartActivity(Context context, Intent activityIntent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (activityIntent == null) {
            return;
        }

        context.startActivity(activityIntent);
    }
}
