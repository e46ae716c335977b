/*
 * Receives the alarm broadcast scheduled by LocalNotificationUtil, builds a notification from its
 * text, request code and title extras, and posts it.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If an extra is absent, the text and title are null and the request code falls back to
        // -1.
        Notification notification = LocalNotificationFactory.CreateLocalNotification(
                context,
                intent.getStringExtra("local_notification_text"),
                intent.getIntExtra("local_notification_request_code", -1),
                intent.getStringExtra("local_notification_title"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Every post uses the fixed id 0, so a new local notification replaces any earlier one
        // still showing.
        notificationManager.notify(0 , notification);
    }
}
