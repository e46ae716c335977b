/*
 * Schedules and cancels local notifications through AlarmManager. The alarm sends a broadcast to
 * LocalNotificationReceiver carrying the text, request code and title. The request code is the
 * handle that links scheduling to cancellation.
 */
package jp.co.obraria.appli.android.als.localNotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class LocalNotificationUtil {
    /**
     * triggerTime is in seconds from now; for example, 3600 fires about an hour later. Scheduling
     * again with the same requestCode replaces the earlier alarm, because AlarmManager.set cancels
     * any alarm for a matching PendingIntent.
     */
    public static void setLocalNotification(
            Context context,
            String text,
            int requestCode,
            int triggerTime,
            String title){
        Intent intent = new Intent(context , LocalNotificationReceiver.class);
        intent.putExtra("local_notification_text", text);
        intent.putExtra("local_notification_request_code", requestCode);
        intent.putExtra("local_notification_title", title);
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for this request code but replaces
        // its extras with the new ones.
        PendingIntent sender = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendarTriggerTime = Calendar.getInstance();
        calendarTriggerTime.setTimeInMillis(System.currentTimeMillis());
        calendarTriggerTime.add(Calendar.SECOND, triggerTime);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            // RTC_WAKEUP counts in wall-clock time and wakes the device; set may be delivered
            // inexactly on newer Android versions.
            alarmManager.set(AlarmManager.RTC_WAKEUP , calendarTriggerTime.getTimeInMillis() , sender);
        }
    }

    /**
     * The intent has no extras but still matches the scheduled one, because PendingIntent matching
     * ignores extras and compares the target component and request code.
     */
    public static void cancelLocalNotification(Context context , int requestCode) {
        Intent intent = new Intent(context , LocalNotificationReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(sender);
        }
    }
}
