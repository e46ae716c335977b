/*
 * Builds the notification shown when a scheduled local alert fires. Tapping it opens AppActivity
 * with an extra marking the launch as coming from a local push, and the notification dismisses
 * itself once tapped.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import jp.co.obraria.appli.android.als.AppActivity;
import jp.co.obraria.appli.android.als.R;

class LocalNotificationFactory {
    private static final String DEFAULT_FCM_CHANNEL_ID = "fcm_channel_id";
    private static final String INTENT_KEY_LOCAL_PUSH = "INTENT_KEY_LOCAL_PUSH";

    static Notification CreateLocalNotification(Context context, String textStr, int requestCode, String titleStr) {
        // The launcher bitmap is decoded again on every call, since nothing caches it between
        // notifications.
        Bitmap largeIconBmp = BitmapFactory.decodeResource(context.getResources() , R.drawable.ic_launcher);

        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra(INTENT_KEY_LOCAL_PUSH, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, DEFAULT_FCM_CHANNEL_ID);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_push);
        builder.setLargeIcon(largeIconBmp);
        builder.setTicker(textStr);
        builder.setContentTitle(titleStr);
        builder.setContentText(textStr);
        // The caller's requestCode keeps the tap intents of different alerts separate.
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with the same code, so the intent
        // always carries the current extras. FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later.
        builder.setContentIntent(PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setAutoCancel(true);

        return builder.build();
    }
}
