/*
 * Adapts the shared messaging service to this app by setting its own notification icons and
 * default channel before each message is handled. On every message, onMessageReceived pushes these
 * values into WelteniaFCMUtilities and then hands the message to the base class. That base class
 * decides between a custom dialog and a notification.
 */
package jp.co.obraria.appli.android.als;

import android.graphics.Color;

import com.weltenia.fcm.WelteniaFCMUtilities;
import com.weltenia.fcm.WelteniaFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * [概要]<br>
 * FCMのListenerService<br>
 */
public class FcmListenerService extends WelteniaFirebaseMessagingService {

    /* ----------------------------------
     * 定数
     * ---------------------------------- */
    private static final String TAG = "CYLibrary.FcmListenerService";



    /* ----------------------------------
     * 初期化
     * ---------------------------------- */
    /**
     * コンストラクタ
     */
    public FcmListenerService(){
        super();
    }



    /* ----------------------------------
     * 派生クラス用
     * ---------------------------------- */
    /*
     * Icon
     */
    protected int getSmallIcon() {
        return R.drawable.ic_push;
    }
    protected int getLargeIcon() {
        return R.mipmap.ic_launcher;
    }
    protected int getIconBgColor(){
        return Color.TRANSPARENT;
    }



    /* ----------------------------------
     * メイン処理
     * ---------------------------------- */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Icons come from the hooks above, so a subclass can give its own.
        WelteniaFCMUtilities.setLargeIcon(getApplicationContext(), getLargeIcon());
        WelteniaFCMUtilities.setSmallIcon(getApplicationContext(), getSmallIcon());
        // The channel is set again on every message, before the base class builds any
        // notification, so it is in place even for the first push after install.
        WelteniaFCMUtilities.setDefaultChannel(this, "お知らせ");
        super.onMessageReceived(remoteMessage);
    }

}
