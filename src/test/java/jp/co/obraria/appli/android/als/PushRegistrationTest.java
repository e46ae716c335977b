/*
 * Checks the push registration path that starts when AppActivity launches: the token is fetched,
 * kept in the "lib_fcm" preferences and read back through getLocalRegistrationID, then posted off
 * the UI thread to PushServer.HELD under a key built from the device ids. Later tests cover token
 * rotation, unregistering, launches that skip registration, a stored value that can't be read, and
 * missing Play services. The tests share static state (stub server, engine log, Play services
 * status, instance id, HELD), so setUp resets all of it before each test and tests make no
 * assumptions about order.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.weltenia.fcm.DeleteTokenService;
import com.weltenia.fcm.WelteniaFCMUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.function.BooleanSupplier;

import game.engine.NativeEngine;
import server.PushServer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Every static the registration path touches is reset here, so each test starts with no
		// token, a SUCCESS status and an empty server map.
		StubServer.start();
		NativeEngine.clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
		FirebaseInstanceId.getInstance().deleteInstanceId();
		// HELD is locked because the register writes it from another thread.
		synchronized (PushServer.HELD) { PushServer.HELD.clear(); }
		prefs = app.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Puts back the status a test may have changed, so SERVICE_MISSING can't leak into the
		// next test.
		GoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
	}

	/**
	 * setup() runs create, start and resume; idling the main looper then runs whatever those steps
	 * posted.
	 */
	private AppActivity launch(Intent intent) {
		AppActivity a = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Waits up to 10 s for the condition (the token register posts off the UI thread). */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// 200 tries of 50 ms give the 10 s limit; the final assert checks once more so a timeout
		// fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads under the same lock the writer uses.
	 */
	static Map<String, String> held(String key) {
		synchronized (PushServer.HELD) { return PushServer.HELD.get(key); }
	}

	@Test
	public void launchRegistersTokenNewTokenReplacesItUnregisterDropsIt() throws Exception {
		AppActivity a = launch(new Intent(app, AppActivity.class));
		String token = FirebaseInstanceId.getInstance().getToken();
		String stored = prefs.getString("lib_fcm_registration_ID", null);
		// The preference holds a different form of the token; only getLocalRegistrationID gives
		// back the raw value.
		assertNotEquals(token, stored);
		assertEquals(token, WelteniaFCMUtilities.getLocalRegistrationID(app));
		// The server entry is keyed as UUID/UUID/DUUID.
		String key = UtilityAndroid.getUUID() + "/" + UtilityAndroid.getUUID() + "/" + UtilityAndroid.getDUUID();
		await(() -> held(key) != null);
		Map<String, String> reg = held(key);
		// The server receives the stored form, not the raw token.
		assertEquals(stored, reg.get("token"));
		assertEquals("android", reg.get("os"));
		assertEquals(WelteniaFCMUtilities.getUserAgent(a), reg.get("userAgent"));

		// A rotated token replaces the local one and is registered again under the same key.
		Robolectric.setupService(FcmListenerService.class).onNewToken("rotated-token");
		assertEquals("rotated-token", WelteniaFCMUtilities.getLocalRegistrationID(app));
		String newStored = prefs.getString("lib_fcm_registration_ID", null);
		// newStored is captured before awaiting, so the wait ends only when the server holds this
		// exact stored value.
		await(() -> newStored.equals(held(key).get("token")));

		WelteniaFCMUtilities.unregisterFCM(a);
		// Unregistering must drop both the server entry and the stored preference.
		await(() -> held(key) == null && !prefs.contains("lib_fcm_registration_ID"));
	}

	@Test
	public void noRegistrationFromNotificationLaunchOrWhenSwitchedOff() throws Exception {
		// A launch opened from a notification (push extra) registers nothing; registration is then
		// switched off before a normal launch.
		launch(new Intent(app, AppActivity.class).putExtra("push", true));
		prefs.edit().putBoolean("lib_fcm_willSendNotification", false).commit();
		launch(new Intent(app, AppActivity.class));
		// Absence can't be awaited, so a fixed wait gives any off-thread register time to arrive
		// before the checks.
		Thread.sleep(500);
		assertNull(WelteniaFCMUtilities.getLocalRegistrationID(app));
		assertTrue(PushServer.HELD.isEmpty());
	}

	@Test
	public void undecryptableStoredTokenReadsAsNullAndIsReplaced() throws Exception {
		// A stored value that doesn't decrypt must read as null rather than fail.
		prefs.edit().putString("lib_fcm_registration_ID", "bm90IGEgdG9rZW4=").commit();
		assertNull(WelteniaFCMUtilities.getLocalRegistrationID(app));
		launch(new Intent(app, AppActivity.class));
		// The next launch overwrites it with the current token.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), WelteniaFCMUtilities.getLocalRegistrationID(app));
	}

	@Test
	public void deleteTokenServiceReplacesInstanceAndStoredToken() throws Exception {
		launch(new Intent(app, AppActivity.class));
		String old = WelteniaFCMUtilities.getLocalRegistrationID(app);
		Robolectric.buildIntentService(DeleteTokenService.class, new Intent(app, DeleteTokenService.class)).create().startCommand(0, 1);
		// The condition idles the main looper on each try, so work posted there runs while
		// waiting.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return WelteniaFCMUtilities.getLocalRegistrationID(app) != null && !old.equals(WelteniaFCMUtilities.getLocalRegistrationID(app));
		});
		assertEquals(FirebaseInstanceId.getInstance().getToken(), WelteniaFCMUtilities.getLocalRegistrationID(app));
	}

	@Test
	public void missingPlayServicesWarnsAndRemembersReject() {
		// SERVICE_MISSING counts as resolvable, so launching shows the Play services error dialog
		// first.
		GoogleApiAvailability.setStatus(ConnectionResult.SERVICE_MISSING);
		launch(new Intent(app, AppActivity.class));
		// Cancelling that dialog leads to the library's own warning dialog.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog sw = shadowOf(warning);
		assertEquals(app.getString(com.weltenia.fcm.R.string.LIB_FCM_DIALOG_WARNING_TITLE), sw.getTitle().toString());
		assertEquals(app.getString(com.weltenia.fcm.R.string.LIB_FCM_DIALOG_WARNING_BODY), sw.getMessage().toString());
		assertEquals(app.getString(com.weltenia.fcm.R.string.LIB_FCM_DIALOG_WARNING_REJECT), warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Pressing reject stores 1 under lib_fcm_google_play_status.
		assertEquals(1, prefs.getInt("lib_fcm_google_play_status", 0));

		// With the reject remembered, a second launch shows no dialog and still registers no
		// token.
		int shown = ShadowDialog.getShownDialogs().size();
		launch(new Intent(app, AppActivity.class));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertNull(WelteniaFCMUtilities.getLocalRegistrationID(app));
	}
}
