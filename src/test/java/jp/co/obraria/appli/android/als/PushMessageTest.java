/*
 * Robolectric tests for push messages. They cover FcmListenerService turning a message into a
 * notification or a full-screen custom dialog, and the intermediate activity that routes a tapped
 * notification by its act and url extras. They also cover the settings screen whose switches are
 * saved in the lib_fcm preferences, and unregistering when notifications are switched off. setUp
 * resets the static pushed and viewed flags and clears started activities, so each check sees only
 * what the test caused. receive builds a RemoteMessage from a body and key/value pairs; tap starts
 * the intermediate activity and returns the next activity it started, or null.
 */
package jp.co.obraria.appli.android.als;

import static jp.co.obraria.appli.android.als.PushRegistrationTest.await;
import static jp.co.obraria.appli.android.als.PushRegistrationTest.held;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;

import com.google.firebase.messaging.RemoteMessage;
import com.weltenia.fcm.WelteniaCustomDialogActivity;
import com.weltenia.fcm.WelteniaFCMIntermediateActivity;
import com.weltenia.fcm.WelteniaFCMUtilities;
import com.weltenia.fcm.WelteniaPrefsActivity;
import com.weltenia.gcm.WelteniaGCMTokenRegisterManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private Application app;
	private SharedPreferences prefs;
	private ShadowNotificationManager notifications;
	private FcmListenerService service;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		service = Robolectric.setupService(FcmListenerService.class);
		shadowOf(app).clearNextStartedActivities();
		WelteniaFCMUtilities.PUSH_BAR_PUSHED = WelteniaFCMUtilities.START_BUTTON_PUSHED = WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED = WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED = false;
	}

	private void receive(String body, String... data) {
		Map<String, String> map = new HashMap<>();
		// The varargs are read as key, value pairs.
		for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
		service.onMessageReceived(new RemoteMessage("sender", map, body));
	}

	private Intent tap(String... extras) {
		// The push extra marks the intent as coming from a notification tap.
		Intent intent = new Intent(app, WelteniaFCMIntermediateActivity.class).putExtra("push", true);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		Robolectric.buildActivity(WelteniaFCMIntermediateActivity.class, intent).create();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void messagePostsNotificationWhoseTapRoutesThroughTransfer() {
		// nid becomes the notification id 7 and num the notification number 3.
		receive("本文", "nid", "7", "num", "3", "act", "browser", "url", "https://example.com/news");
		Notification n = notifications.getNotification(7);
		assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("本文", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, n.number);
		assertEquals("fcm_channel_id", n.getChannelId());
		// Notifications go to a channel whose name is checked here as well as its id.
		assertEquals("お知らせ", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("fcm_channel_id").getName().toString());
		assertEquals(R.drawable.ic_push, n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		// Android 12 and later refuse a PendingIntent without a mutability flag.
		assertTrue(shadowOf(n.contentIntent).isImmutable());

		// A later push does not change where the earlier notification leads.
		receive("次", "nid", "8", "act", "market", "url", "market://details?id=x");
		// The intent saved in the earlier notification's PendingIntent still leads to the first
		// url.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WelteniaFCMIntermediateActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(WelteniaFCMIntermediateActivity.class, tap).create();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The browser act opens its url with ACTION_VIEW, and the tap sets PUSH_BAR_PUSHED.
		assertEquals("https://example.com/news", started.getDataString());
		assertTrue(WelteniaFCMUtilities.PUSH_BAR_PUSHED);
	}

	@Test
	public void settingsScreenSwitchesDriveNextNotification() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		WelteniaFCMUtilities.runFCM(host, null);
		WelteniaFCMUtilities.launchPerfActivity(host);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WelteniaPrefsActivity.class.getName(), open.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(WelteniaPrefsActivity.class, open).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		// The three switches are the first three children, in this order.
		Switch send = (Switch) root.getChildAt(0), sound = (Switch) root.getChildAt(1), vibrate = (Switch) root.getChildAt(2);
		assertEquals(app.getString(R.string.LIB_FCM_PREFS_SEND), send.getText().toString());
		assertTrue(send.isChecked());
		// By default sending is on and sound and vibration are off.
		assertFalse(sound.isChecked() || vibrate.isChecked());

		// From Android 8 NotificationCompat leaves sound and vibration to the channel: the switches
		// reach the saved values; receive off makes the next message unregister instead.
		sound.performClick();
		vibrate.performClick();
		// Both clicks are saved in the preferences, even though the notification no longer uses
		// them.
		assertTrue(prefs.getBoolean("lib_fcm_willPlaySound", false) && prefs.getBoolean("lib_fcm_willVibrate", false));
		// With a null body the notification text comes from the msg extra.
		receive(null, "nid", "8", "msg", "データ");
		assertEquals("データ", notifications.getNotification(8).extras.getString(Notification.EXTRA_TEXT));
		send.performClick();
		assertFalse(prefs.getBoolean("lib_fcm_willSendNotification", true));
		receive(null, "nid", "9", "msg", "データ");
		// With sending switched off, no notification 9 is posted and the registration id is
		// removed.
		assertNull(notifications.getNotification(9));
		await(() -> !prefs.contains("lib_fcm_registration_ID"));
	}

	@Test
	public void customDialogWhenScreenOffThenStartOrClose() {
		// With the screen off, a customDialog message opens the dialog activity instead of posting
		// a notification.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		receive(null, "customDialog", "1", "dialogUrl", "https://example.com/dialog");
		assertTrue(notifications.getAllNotifications().isEmpty());
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(WelteniaCustomDialogActivity.class.getName(), open.getComponent().getClassName());

		Activity dialog = Robolectric.buildActivity(WelteniaCustomDialogActivity.class, open).setup().get();
		assertTrue(WelteniaFCMUtilities.CUSTOM_PUSH_VIEWED);
		ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://example.com/dialog", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
		((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
		assertTrue(WelteniaFCMUtilities.START_BUTTON_PUSHED && dialog.isFinishing());
		Intent app1 = shadowOf(app).getNextStartedActivity();
		assertTrue(app1.getBooleanExtra("push", false));
		assertEquals(AppActivity.class.getName(), app.getPackageManager().resolveActivity(app1, 0).activityInfo.name);

		dialog = Robolectric.buildActivity(WelteniaCustomDialogActivity.class, open).setup().get();
		root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
		assertTrue(WelteniaFCMUtilities.CLOSE_BUTTON_PUSHED && dialog.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void messageWhileSwitchedOffUnregisters() throws Exception {
		// A token manager built from "u", "a" and "d" makes the registration held under "u/a/d".
		WelteniaFCMUtilities.runFCM(Robolectric.buildActivity(Activity.class).setup().get(), new WelteniaGCMTokenRegisterManager("u", "a", "d", false));
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> held("u/a/d") != null);
		prefs.edit().putBoolean("lib_fcm_willSendNotification", false).commit();
		receive("本文", "nid", "10");
		// A message arriving while switched off removes both the held registration and the local
		// id, and posts nothing.
		await(() -> held("u/a/d") == null && !prefs.contains("lib_fcm_registration_ID"));
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void transferRoutingTable() {
		String home = "app://" + app.getPackageName() + "/";
		// Each row is act, url, and the data of the activity expected to start, either as given,
		// home as the fallback, or null for none.
		String[][] routes = {
				{"market", "market://details?id=x", "market://details?id=x"},
				{"browser", "https://example.com/", "https://example.com/"},
				{"MARKET", "https://example.com/", home},
				{"browser", "market://details?id=x", home},
				{"app", home + "stage/1", home + "stage/1"},
				{"app", "https://example.com/", home},
				{"other", "", home},
				{"app", "app://other.example/", null},
				{"none", "https://example.com/", null},
		};
		for (String[] r : routes) {
			WelteniaFCMUtilities.PUSH_BAR_PUSHED = false;
			Intent started = tap("act", r[0], "url", r[1]);
			// PUSH_BAR_PUSHED is set exactly when some activity was started.
			assertEquals(r[0] + " " + r[1], r[2], started == null ? null : started.getDataString());
			assertEquals(r[2] != null, WelteniaFCMUtilities.PUSH_BAR_PUSHED);
			// Fallbacks to home also carry the push flag.
			if (r[2] == home) assertTrue(started.getBooleanExtra("push", false));
		}
		// A tap with no act or url opens home.
		assertEquals(home, tap().getDataString());
		// With lib_fcm_is_normal false, even "none" opens home and bundles the original extras
		// under "data".
		prefs.edit().putBoolean("lib_fcm_is_normal", false).commit();
		Intent started = tap("act", "none", "url", "x");
		assertEquals(home, started.getDataString());
		assertEquals("none", started.getBundleExtra("data").getString("act"));
	}

	@Test
	public void parseParametersString() {
		// Each row is a URI and the expected string, made of path and query after the host of an
		// app URI; any other scheme gives "".
		String[][] cases = {
				{"app://host/stage?id=3", "stage?id=3"},
				{"app://host/", ""},
				{"app://host", ""},
				{"https://host/stage", ""},
				{"app:///x", "x"},
		};
		for (String[] c : cases) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])).putExtra("push", true);
			assertEquals(c[0], c[1], WelteniaFCMUtilities.parseParametersString(intent));
		}
		// The push flag must be true: false or missing gives "", and so does an intent without
		// data.
		assertEquals("", WelteniaFCMUtilities.parseParametersString(new Intent(Intent.ACTION_VIEW, Uri.parse("app://host/a")).putExtra("push", false)));
		assertEquals("", WelteniaFCMUtilities.parseParametersString(new Intent(Intent.ACTION_VIEW, Uri.parse("app://host/a"))));
		assertEquals("", WelteniaFCMUtilities.parseParametersString(new Intent().putExtra("push", true)));
	}
}
