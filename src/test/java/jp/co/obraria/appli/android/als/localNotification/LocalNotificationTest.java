/*
 * Checks local notifications from scheduling to delivery: scheduling again with the same id
 * replaces the earlier alarm, a cancelled id leaves no alarm, and the remaining alarm is an
 * RTC_WAKEUP alarm due after the given seconds. Firing that alarm posts one notification with the
 * given title and text. The notification's PendingIntent and the alarm's are both immutable, and
 * tapping the notification opens AppActivity with the local-push extra.
 */
package jp.co.obraria.appli.android.als.localNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.co.obraria.appli.android.als.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	@Test
	public void alarmFiresNotificationOpeningAppCancelledOrReplacedAlarmsDont() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		long now = System.currentTimeMillis();

		// Id 5 is scheduled twice, so only the second call's text, title and 60 s delay remain.
		LocalNotificationUtil.setLocalNotification(app, "古い本文", 5, 30, "古い");
		LocalNotificationUtil.setLocalNotification(app, "本文", 5, 60, "タイトル");
		LocalNotificationUtil.setLocalNotification(app, "取消", 6, 10, "取消");
		LocalNotificationUtil.cancelLocalNotification(app, 6);
		// One alarm is left: id 6 was cancelled, and id 5's earlier alarm was replaced.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The delay is in seconds: 60 gives now + 60000 ms, allowing 1000 ms of drift.
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);

		// The app reads the wall clock: the alarm is fired as Android would at its time.
		assertTrue(notifications.getAllNotifications().isEmpty());
		alarms.fireAlarm(alarm);
		// The idle lets the main-looper work started by the firing alarm run, so the notification
		// has been posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(0);
		assertEquals("タイトル", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本文", n.extras.getString(Notification.EXTRA_TEXT));
		// Android 12 and later refuse a PendingIntent without a mutability flag.
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		assertTrue(shadowOf(alarm.operation).isImmutable());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
		// The extra marks the launch as coming from a local notification.
		assertTrue(open.getBooleanExtra("INTENT_KEY_LOCAL_PUSH", false));
	}
}
