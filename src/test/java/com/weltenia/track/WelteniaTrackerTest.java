/*
 * Robolectric tests of the tracker against a local stub HTTPS server whose TrackingCollector keeps
 * what each path receives. Each test starts the server, uses the shared tracker and clears the
 * collector. await polls those records while running main-looper work. stack calls the private
 * stackTrackData to leave a record in the tracker's folder, as a failed send would. The tests
 * cover the launch flow, sessions, custom keys, acknowledgement, opt-out, the stack cap and
 * ParamHandler versions.
 */
package com.weltenia.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.track.http.ParamHandler;
import com.weltenia.track.model.CustomParamModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.appli.android.als.AppActivity;
import server.StubServer;
import server.TrackingCollector;

@RunWith(RobolectricTestRunner.class)
public class WelteniaTrackerTest {
	private Application app;
	private WelteniaTracker tracker;
	private File folder;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tracker = WelteniaTracker.sharedInstance();
		// The folder that stack writes into and awaitFiles counts; each stacked record is one
		// file.
		folder = app.getDir("tD2uq", Context.MODE_PRIVATE);
		// Without this, records from earlier tests could satisfy an await.
		TrackingCollector.clear();
	}

	// The first record on that path holding every part, waiting for the tracker's threads.
	public static String await(String path, String... parts) throws Exception {
		// Polls every 20 ms for up to 10 seconds. Idling the main looper first lets work the
		// tracker posted there run.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next: for (String record : TrackingCollector.records(path)) {
				// The labeled continue moves to the next record as soon as one part is missing.
				for (String part : parts) if (!record.contains(part)) continue next;
				return record;
			}
		}
		// The message lists what did arrive.
		throw new AssertionError(path + " got no record with " + String.join(", ", parts) + ": " + TrackingCollector.records(path));
	}

	private void awaitFiles(int count) throws Exception {
		// After 10 seconds the assert reports the actual count.
		for (long end = System.currentTimeMillis() + 10000; folder.list().length != count && System.currentTimeMillis() < end; ) Thread.sleep(20);
		assertEquals(count, folder.list().length);
	}

	// A record stacked in the tracker's folder as a failed send leaves it.
	private String stack(String json, String type) throws Exception {
		// Reflection because stackTrackData is private; it returns the id later sent as requestid.
		Method m = WelteniaTracker.class.getDeclaredMethod("stackTrackData", String.class, String.class, String.class);
		m.setAccessible(true);
		return (String) m.invoke(tracker, folder.getAbsolutePath(), json, type);
	}

	@Test
	public void launchSendsInitSchemeStackedRecordsAndEnd() throws Exception {
		// Delivered before the activity exists, so the first init carries the referrer.
		new InstallReferrerReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
		// Two types in one folder, expected together in one multi submit.
		String a = stack("{\"custom01\":\"a\"}", "custom"), b = stack("{\"x\":\"b\"}", "In-app Billing");
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
		await("/init", "\"type\":\"list\"", "\"pid\":\"" + app.getPackageName() + "\"", "\"language\":", "\"devicename\":",
				"\"os\":\"Android\"", "\"appversion\":", "\"referrer\":{", "\"value\":\"utm_source=store\"");
		controller.start();
		String scheme = await("/scheme", "startsession=", "duuid=");
		// For example, "...startsession=abc&duuid=x" gives "abc".
		String session = scheme.replaceAll(".*startsession=([^&]*).*", "$1");

		// Advances the main looper clock so the delayed submit of stacked records fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		await("/track", "\"type\":\"multi\"", "\"values\":[", "\"requestid\":\"" + a + "\"",
				"\"custom01\":\"a\"", "\"type\":\"custom\"", "\"requestid\":\"" + b + "\"", "\"x\":\"b\"", "\"type\":\"In-app Billing\"");
		// Acknowledged records are deleted from the folder.
		awaitFiles(0);

		controller.stop();
		// Stopping sends an end track carrying the session started above.
		await("/track", "\"type\":\"end\"", "\"endsession\":\"" + session + "\"");
		controller.restart();
		await("/scheme", "endsession=" + session);
		// The referrer is sent once.
		TrackingCollector.clear();
		// A later create must send init without the referrer.
		Robolectric.buildActivity(AppActivity.class).create();
		assertFalse(await("/init", "\"type\":\"list\"").contains("referrer"));
	}

	@Test
	public void sessionLastsWhileTheAppMovesBetweenActivities() throws Exception {
		// Plain Activity, so the session follows any activity, not just AppActivity.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		String session = await("/scheme", "startsession=").replaceAll(".*startsession=([^&]*).*", "$1");
		Robolectric.buildActivity(Activity.class).setup();
		// The first activity stops while the second is still running, so the same startsession
		// must persist.
		first.pause().stop();
		tracker.sendCustomTrack(Collections.singletonMap("custom01", "next"));
		await("/track", "\"custom01\":\"next\"", "\"startsession\":\"" + session + "\"");
	}

	@Test
	public void categoryGoesUnderItsOwnKeyAndAnEmptyOneNowhere() throws Exception {
		// A null UUID and an empty category must both be left out of init.
		tracker.setUUID(null);
		tracker.setCategory("");
		tracker.sendInit();
		String init = await("/init", "\"type\":\"list\"");
		assertFalse(init, init.contains("\"uuid\"") || init.contains("category"));
		tracker.setCategory("news");
		tracker.sendInit();
		await("/init", "\"category\":\"news\"");
	}

	@Test
	public void launchUriCampaignGoesWithTheNextInit() throws Exception {
		// The campaign query of the launch URI must arrive as the referrer value.
		Robolectric.buildActivity(AppActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("app://jp.co.obraria.appli.android.als/?utm_source=mail&utm_campaign=spring"))).create();
		tracker.sendInit();
		await("/init", "\"referrer\":{", "\"value\":\"utm_source=mail&utm_campaign=spring\"");
	}

	@Test
	public void customTrackOnlyWithItsKeysAndOnlyItsRecordIsAcknowledged() throws Exception {
		// A stacked record that sendCustomTrack alone must not submit.
		String kept = stack("{\"custom02\":\"kept\"}", "custom");
		Map<String, Object> unknown = Collections.singletonMap("custom11", "x");
		Map<String, Object> eleven = new HashMap<>();
		for (int i = 1; i <= 11; i++) eleven.put(String.format("custom%02d", i), "v" + i);
		// Both maps hold custom11 and are expected to send nothing; the assert below counts
		// exactly one /track record.
		tracker.sendCustomTrack(unknown);
		tracker.sendCustomTrack(eleven);
		Map<String, Object> record = new HashMap<>();
		record.put(WelteniaTracker.WelteniaTrackingCustom1, "first");
		record.put(WelteniaTracker.WelteniaTrackingCustom10, "tenth");
		tracker.sendCustomTrack(record);
		String sent = await("/track", "\"custom01\":\"first\"", "\"custom10\":\"tenth\"", "\"type\":\"custom\"", "\"requestid\":");
		// One file left: the stacked record, which this send's answer did not cover.
		awaitFiles(1);
		assertEquals(1, TrackingCollector.records("/track").size());
		assertTrue(sent, !sent.contains(kept));
		// The record left over goes with the next submit.
		tracker.startTrack(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		await("/track", "\"type\":\"multi\"", "\"custom02\":\"kept\"", "\"requestid\":\"" + kept + "\"");
		awaitFiles(0);
	}

	@Test
	public void answerWithoutStatusOrNotJsonIsAFailedSend() throws Exception {
		String id = stack("{\"custom01\":\"a\"}", "custom");
		// An array so the handler can change the answer between sends. This answer lists the
		// stacked id but carries no status.
		String[] answer = {"{\"requestid\":[\"" + id + "\"]}"};
		// StubServer's private static server, reached to swap the /track handler.
		Field field = StubServer.class.getDeclaredField("server");
		field.setAccessible(true);
		HttpsServer server = (HttpsServer) field.get(null);
		server.removeContext("/track");
		server.createContext("/track", e -> { StubServer.readBody(e); StubServer.respond(e, 200, answer[0]); });
		try {
			tracker.sendTrack(Collections.singletonList(new TrackerInfo(new HashMap<>(), "end")));
			answer[0] = "<html>Bad Gateway</html>";
			tracker.sendTrack(Collections.singletonList(new TrackerInfo(new HashMap<>(), "end")));
		} finally {
			// Restores the collector so later tests record again.
			server.removeContext("/track");
			server.createContext("/track", new TrackingCollector());
		}
		// Still one file: neither answer removes the stacked record, even though the first lists
		// its id.
		assertEquals(1, folder.list().length);
	}

	@Test
	public void stackedRecordsPastTheCapAreDropped() throws Exception {
		stack("{\"custom01\":\"a\"}", "custom");
		stack("{\"custom01\":\"b\"}", "custom");
		// Both records have the same length, so the cap equals their combined size; the test
		// expects both dropped unsent.
		tracker.setTrackerDataMazSize((int) new File(folder, folder.list()[0]).length() * 2);
		tracker.startTrack(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		awaitFiles(0);
		assertTrue(TrackingCollector.records("/track").isEmpty());
	}

	@Test
	public void eachSendReachesTheCollectorUnlessOptedOut() throws Exception {
		// The four arguments arrive as custom01 to custom04, with the number 3 as "3".
		Robolectric.buildActivity(AppActivity.class).create().get().sendGoogleAnalytics("menu", "open", "shop", 3);
		await("/init", "\"type\":\"list\"");
		await("/track", "\"custom01\":\"menu\"", "\"custom02\":\"open\"", "\"custom03\":\"shop\"", "\"custom04\":\"3\"");
		// A transaction through the wrapper arrives as an In-app Billing track.
		WelteniaTrackerWrapper.sendTransaction("order-1", 120.0, "In-App Store", 0.0, 0.0, "gem", "", 1L, "cat", "JPY");
		await("/track", "\"type\":\"In-app Billing\"", "\"transactionid\":\"order-1\"", "\"sku\":\"gem\"", "\"currencycode\":\"JPY\"");
		// The custom map goes under "custom" and the user id as user_id.
		tracker.sendId(new CustomParamModel("user-1", Collections.singletonMap("tel", "m2m")));
		await("/id", "\"type\":\"id\"", "\"custom\":{", "\"user_id\":\"user-1\"", "\"tel\":\"m2m\"");
		// The token goes to its own path with platform "Facebook".
		tracker.sendTokenToTOKI("token-1", WelteniaTracker.REQUEST_TOKI_PARAM_PRATFORM_FB, "https://cb.example/");
		await("/prod/fb_token/v1/", "\"access_token\":\"token-1\"", "\"platform\":\"Facebook\"", "\"callback_url\":\"https://cb.example/\"");

		TrackingCollector.clear();
		// Opt-out must stop init, custom, purchase and id sends.
		tracker.setOptout(true);
		tracker.sendInit();
		tracker.sendCustomTrack(Collections.singletonMap("custom01", "no"));
		tracker.sendPurchaseTrack(Collections.singletonMap("transactionid", "no"));
		tracker.sendId(new CustomParamModel("no"));
		tracker.setOptout(false);
		tracker.sendCustomTrack(Collections.singletonMap("custom01", "yes"));
		await("/track", "\"custom01\":\"yes\"");
		// Exactly one record, so none of the opted-out sends arrived later.
		assertEquals(1, TrackingCollector.records("/track").size());
		assertTrue(TrackingCollector.records("/init").isEmpty() && TrackingCollector.records("/id").isEmpty());
	}

	@Test
	public void everyRecordOfABurstArrives() throws Exception {
		// 200 sends in quick succession; each must arrive and the folder must end empty.
		for (int i = 0; i < 100; i++) {
			tracker.sendCustomTrack(Collections.singletonMap("custom01", "burst" + i));
			tracker.sendPurchaseTrack(Collections.singletonMap("transactionid", "burst" + i));
		}
		for (int i = 0; i < 100; i++) {
			await("/track", "\"custom01\":\"burst" + i + "\"");
			await("/track", "\"transactionid\":\"burst" + i + "\"");
		}
		awaitFiles(0);
	}

	private String write(int version, Map<String, Object> value) throws Exception {
		StringWriter out = new StringWriter();
		// writeMap returns what it wrote, and null means nothing was written.
		String written = new ParamHandler().writeMap(app, new BufferedWriter(out), version, value, "KkHpaHXowW.der");
		assertEquals(written == null ? "" : written, out.toString());
		return written;
	}

	@Test
	public void paramHandlerVersions() throws Exception {
		Map<String, Object> value = new HashMap<>();
		value.put("a", "1");
		value.put("b", null);
		// v4's plaintext is a query string with null written as "null". v5's is JSON without the
		// null entry.
		String v4 = write(4, value), v5 = write(5, value);
		assertTrue(v4, v4.startsWith("v=4&q=\"") && v5.startsWith("v=5&q=\""));
		assertEquals("a=1&b=null", TrackingCollector.decrypt(v4, "KkHpaHXowW"));
		assertEquals("{\"a\":\"1\"}", TrackingCollector.decrypt(v5, "KkHpaHXowW"));
		// Versions 3 and 6 give null and write nothing.
		assertNull(write(3, value));
		assertNull(write(6, value));
	}
}
