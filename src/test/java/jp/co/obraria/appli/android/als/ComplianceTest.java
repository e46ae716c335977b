/*
 * Robolectric tests for the age and terms checks: the EULA dialog AppActivity shows for the game,
 * and ComplianceActivity. AppActivity starts ComplianceActivity for a result to ask the player's
 * birth year and month, register the age and post it to the launcher server. Helpers idle the main
 * looper before reading the latest dialog, click its buttons, and hand ComplianceActivity's result
 * back to AppActivity, so each step sees the dialog the step before led to. Answers reach the game
 * as NativeEngine calls, and stored answers stay in shared preferences, so later steps of one test
 * see earlier ones.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;

import game.engine.NativeEngine;
import jp.co.obraria.android.compliance.R;
import jp.co.obraria.android.minors.MinorsDialogManager;
import server.LauncherServer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ComplianceTest {
	private AppActivity app;
	private Intent request;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		NativeEngine.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		app = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	private static Dialog latest() {
		// Idling first lets dialogs posted to the main looper be shown before the latest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static Dialog click(int button) {
		// The click goes to the dialog current before it; the returned dialog is whatever the
		// click led to, possibly the same one.
		latest().findViewById(button).performClick();
		return latest();
	}

	private static String page(Dialog dialog, int webView) {
		return shadowOf((WebView) dialog.findViewById(webView)).getLastLoadedUrl();
	}

	private Object[] agreementAnswer() {
		shadowOf(Looper.getMainLooper()).idle();
		// Arguments of the newest agreement callback: the id passed to showAgreementDialog, then
		// whether the player agreed.
		return NativeEngine.last("nativeAgreementCallback").args;
	}

	@Test
	public void eulaDialogAsksOnceAndAnswersTheGame() {
		// The id 7 comes back as the first argument of the answer.
		AppActivity.showAgreementDialog(7L);
		Dialog dialog = latest();
		assertEquals("https://web.example/eula/", page(dialog, R.id.webview_base));
		WebView web = dialog.findViewById(R.id.webview_base);
		// A link inside the EULA is taken over by the client (true) and opened outside with
		// ACTION_VIEW instead of inside the dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://web.example/terms/2"));
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://web.example/terms/2", outside.getDataString());

		// Declining and cancelling both answer false and log nothing under the GoogleAnalytics
		// tag; only agreeing logs.
		click(R.id.dialog_negative_button);
		assertArrayEquals(new Object[] {7L, false}, agreementAnswer());
		AppActivity.showAgreementDialog(7L);
		latest().cancel();
		assertArrayEquals(new Object[] {7L, false}, agreementAnswer());
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());

		AppActivity.showAgreementDialog(8L);
		click(R.id.dialog_positive_button);
		assertArrayEquals(new Object[] {8L, true}, agreementAnswer());
		assertFalse(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());

		// Second launch: no dialog, true at once.
		int shown = ShadowDialog.getShownDialogs().size();
		// Cleared so the answer read next can only come from the call for id 9.
		NativeEngine.clear();
		AppActivity.showAgreementDialog(9L);
		assertArrayEquals(new Object[] {9L, true}, agreementAnswer());
		// The shown dialog count must not grow, proving the answer came without a dialog.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private ComplianceActivity startCheck() {
		// This starts ComplianceActivity for a result instead of showing a dialog itself; the test
		// then builds that activity from the same intent.
		app.showMinorsInputDialog();
		request = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(ComplianceActivity.class.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(ComplianceActivity.class, request).setup().get();
	}

	// Hands ComplianceActivity's result to AppActivity as Android would; the code it carried.
	private int result(Activity check) {
		// A result exists only once the check activity has finished.
		assertTrue(check.isFinishing());
		Intent data = shadowOf(check).getResultIntent();
		shadowOf(app).receiveResult(request, shadowOf(check).getResultCode(), data);
		// key.intData carries the outcome, and -1 means it was missing. The tests expect 0 with
		// onDeclineInput, 1 with onCancelInput, 2 with onResponseReceiveCheck and 3 with
		// onDismissCheck.
		return data.getIntExtra("key.intData", -1);
	}

	private static Dialog enterBirth(int yearsAgo) {
		Dialog dialog = latest();
		// Confirming with nothing chosen keeps the dialog open and shows the year error, then the
		// month error once a year is chosen.
		click(R.id.dialog_positive_button);
		assertEquals("生まれた年を選択してください。", ((TextView) dialog.findViewById(R.id.age_conf_text_error)).getText().toString());
		Spinner year = dialog.findViewById(R.id.age_conf_year_spinner);
		// The year entry is found by its text, the current year minus yearsAgo, because its
		// position depends on min_year.
		year.setSelection(Arrays.asList(adapterItems(year)).indexOf(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - yearsAgo)));
		// The same dialog stays up while the month is still missing.
		assertSame(dialog, click(R.id.dialog_positive_button));
		assertEquals("生まれた月を選択してください。", ((TextView) dialog.findViewById(R.id.age_conf_text_error)).getText().toString());
		((Spinner) dialog.findViewById(R.id.age_conf_month_spinner)).setSelection(1);
		// Index 1 gives month 1, as the registration text shows.
		Dialog regist = click(R.id.dialog_positive_button);
		// With valid input the entry dialog closes and the registration confirmation follows.
		assertFalse(dialog.isShowing());
		return regist;
	}

	private static String[] adapterItems(Spinner spinner) {
		String[] items = new String[spinner.getAdapter().getCount()];
		for (int i = 0; i < items.length; i++) items[i] = (String) spinner.getAdapter().getItem(i);
		return items;
	}

	private static String posted(String birth) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about five seconds), because the post arrives
		// asynchronously; null if no received body contains the text.
		for (int i = 0; i < 100; i++) {
			for (String body : LauncherServer.received()) {
				if (body.contains(birth)) return body;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void adultIsRegisteredAndPostedThenPassesAtOnce() throws Exception {
		ComplianceActivity check = startCheck();
		// For example, in 2025 this is 1995, so the body must hold "birth":"199501".
		int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
		Dialog regist = enterBirth(30);
		assertEquals(year + "年1月", ((TextView) regist.findViewById(R.id.age_regist_birth_year_month)).getText().toString());
		// A January birth means a full 30 years have passed in any current month.
		assertEquals("30歳", ((TextView) regist.findViewById(R.id.age_regist_age)).getText().toString());
		click(R.id.dialog_positive_button);
		// 2 means passed, and the game is told through onResponseReceiveCheck.
		assertEquals(2, result(check));
		assertTrue(NativeEngine.has("onResponseReceiveCheck"));
		String body = posted("\"birth\":\"" + year + "01\"");
		assertNotNull(body);
		// The posted body also carries the device UUID.
		assertTrue(body, body.contains("\"uuid\":\"" + UtilityAndroid.getUUID() + "\""));

		NativeEngine.clear();
		// The registered adult passes at once on a second check, with code 2 and no input.
		assertEquals(2, result(startCheck()));
		assertTrue(NativeEngine.has("onResponseReceiveCheck"));
	}

	@Test
	public void minorOutcomesReachTheGame() throws Exception {
		ComplianceActivity check = startCheck();
		// Declining on the entry dialog cancels the check with code 1.
		click(R.id.dialog_negative_button);
		assertEquals(1, result(check));
		assertTrue(NativeEngine.has("onCancelInput"));
		// Backing out leaves no result intent: a cancel too.
		NativeEngine.clear();
		check = startCheck();
		check.finish();
		// The result intent may be null here, and AppActivity still reports a cancel to the game.
		shadowOf(app).receiveResult(request, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
		assertTrue(NativeEngine.has("onCancelInput"));

		check = startCheck();
		// Fifteen years old is a minor, so confirming the registration opens the consent page.
		enterBirth(15);
		Dialog consent = click(R.id.dialog_positive_button);
		assertEquals("https://web.example/minor/conf/", page(consent, R.id.webview));
		// Declining consent ends with 3 and onDismissCheck.
		click(R.id.dialog_negative_button);
		assertEquals(3, result(check));
		assertTrue(NativeEngine.has("onDismissCheck"));

		// Registered minor without consent: the consent page again; leaving it shows the error page.
		check = startCheck();
		// For a registered minor the consent page comes first; cancelling it leads to the error
		// page.
		latest().cancel();
		Dialog error = latest();
		assertEquals("https://web.example/minor/error/", page(error, R.id.webview));
		click(R.id.dialog_positive_button);
		// Confirming the error page gives 0 and onDeclineInput.
		assertEquals(0, result(check));
		assertTrue(NativeEngine.has("onDeclineInput"));

		check = startCheck();
		// Agreeing to consent passes with 2 and posts the minor's birth month.
		click(R.id.dialog_positive_button);
		assertEquals(2, result(check));
		assertNotNull(posted("\"birth\":\"" + (Calendar.getInstance().get(Calendar.YEAR) - 15) + "01\""));
		NativeEngine.clear();
		assertEquals(2, result(startCheck()));
		assertTrue(NativeEngine.has("onResponseReceiveCheck"));
	}

	@Test
	public void pauseAndResumeKeepOneAgeCheckDialog() {
		// Pausing and resuming must not stack a second age-check dialog on the first.
		Robolectric.buildActivity(ComplianceActivity.class).setup().pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}

	@Test
	public void rules() {
		// Years from min_year to max_year after the "not chosen" entry.
		ActivityController<ComplianceActivity> check = Robolectric.buildActivity(ComplianceActivity.class).setup();
		// Index 0 is the not-chosen entry, so the years start at index 1.
		String[] years = adapterItems((Spinner) latest().findViewById(R.id.age_conf_year_spinner));
		assertEquals(String.valueOf(app.getResources().getInteger(R.integer.min_year)), years[1]);
		assertEquals(String.valueOf(app.getResources().getInteger(R.integer.max_year)), years[years.length - 1]);

		// After agreement, a reset asks again under the next EULA version.
		app.getSharedPreferences("jp.co.obraria.android.minors", Context.MODE_PRIVATE).edit().putInt("agreementVer", 1).commit();
		// With agreement version 1 stored, a reset followed by resume makes isAgreement false
		// again.
		check.get().reset();
		check.pause().resume();
		assertFalse(check.get().mMinorsDialogManager.isAgreement());

		// Adult from the first of the 20th birthday month.
		app.getSharedPreferences("jp.co.obraria.android.minors", Context.MODE_PRIVATE).edit().putInt("birthMonth", 200506).commit();
		MinorsDialogManager manager = new MinorsDialogManager(app, 1, null);
		Calendar now = Calendar.getInstance();
		now.set(2025, Calendar.MAY, 31);
		assertTrue(manager.isMinor(app, now));
		now.set(2025, Calendar.JUNE, 1);
		assertFalse(manager.isMinor(app, now));

		// A new EULA version asks again.
		AppActivity.showAgreementDialog(1L);
		// Agreeing stores the version of the dialog shown.
		click(R.id.dialog_positive_button);
		// The stored agreement counts for 20140825 but not for 20140826, so a higher version
		// number asks again.
		assertTrue(new AppActivity.CustomAgreementDialog(app, 20140825, "https://web.example/eula/", true).isAgreed());
		assertFalse(new AppActivity.CustomAgreementDialog(app, 20140826, "https://web.example/eula/", true).isAgreed());
	}
}
