/*
 * Checks the in-game web view that AppActivity opens by tag: its layout margins, reuse of one
 * WebView instance, fade and debug buttons, the JavaScript bridge named "android", URL routing in
 * the WebViewClient, and the scripts that engine callbacks and keyboard changes run in the page.
 * The open helper opens a page and keeps the WebView and its shadow for the checks. The js helper
 * runs an action, lets posted main-looper work run, and returns the last evaluated script.
 * NativeEngine records the calls the app forwards to the game, and TimerWebView counts timer
 * pauses.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import game.engine.NativeEngine;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewTest.TimerWebView.class)
public class WebViewTest {
	// Counts the process-wide timer pauses AppActivity makes through the web view.
	@Implements(WebView.class)
	public static class TimerWebView extends ShadowWebView {
		/**
		 * Static counters, zeroed by the test right before the pause and resume they measure.
		 */
		static int paused, resumed;
		@Implementation protected void pauseTimers() { paused++; }
		@Implementation protected void resumeTimers() { resumed++; }
	}

	ActivityController<AppActivity> ac;
	AppActivity a;
	WebView wv;
	ShadowWebView sw;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// The current controller is static, so it is cleared before building the activity to keep
		// an earlier test's controller out.
		WebViewController.currentController = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		ac = Robolectric.buildActivity(AppActivity.class).setup();
		a = ac.get();
		// Cleared after setup, so the recorded engine calls come only from the test body.
		NativeEngine.clear();
	}

	/**
	 * 640 and 1136 are passed as the device size that the position is measured against.
	 */
	private void open(long tag, boolean closeBar, int w, int h, int x, int y) {
		a.openWebview("https://web.example/p" + tag, w, h, x, y, 640, 1136, tag, false, closeBar, true);
		wv = WebViewController.getWebView();
		sw = shadowOf(wv);
	}

	/**
	 * The order is width, height, left, top, right, bottom, matching the expected lists.
	 */
	private static List<Integer> margins(View v) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		return Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
	}

	/**
	 * evaluateJavascript is posted, so 100 ms of main-looper time lets it run before the script is
	 * read.
	 */
	private String js(Runnable r) {
		r.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return sw.getLastEvaluatedJavascript();
	}

	@Test
	public void webViewIsMadeOnceAndDrivenByTag() {
		open(7, true, 600, 800, 20, 100);
		assertEquals("https://web.example/p7", sw.getLastLoadedUrl());
		assertEquals(UtilityAndroid.getUUID(), sw.getLastAdditionalHttpHeaders().get("X-CY-IDENTIFY"));
		ViewGroup page = (ViewGroup) wv.getParent();
		View layout = (View) page.getParent();
		// bottom-left origin: top = deviceH - h - y, right = deviceW - x - w
		assertEquals(Arrays.asList(600, 800, 20, 236, 20, 100), margins(layout));
		assertEquals(View.VISIBLE, page.getVisibility());
		// Two children while the close bar is on; the reopen without it at tag 8 leaves one.
		assertEquals(2, page.getChildCount());

		WebView first = wv;
		open(8, false, 300, 200, 40, 0);
		// Reopening reuses the same WebView and only loads the new URL.
		assertSame(first, wv);
		assertEquals("https://web.example/p8", sw.getLastLoadedUrl());
		// A 300x200 view at x=40, y=0: top = 1136-200-0 = 936 and right = 640-40-300 = 300.
		assertEquals(Arrays.asList(300, 200, 40, 936, 300, 0), margins(layout));
		assertEquals(1, page.getChildCount());

		// Controllers are looked up by tag, so calls for tag 99, which has no entry, change
		// nothing and add no reload.
		WebViewController c = AppActivity._webViewHashMap.get(8L);
		a.showFadeView(8);
		assertEquals(View.VISIBLE, c.m_fadeView.getVisibility());
		a.hideFadeView(8);
		assertEquals(View.GONE, c.m_fadeView.getVisibility());
		a.showFadeView(99);
		a.reloadWebView(99);
		assertEquals(View.GONE, c.m_fadeView.getVisibility());
		a.reloadWebView(8);
		assertEquals(1, sw.getReloadInvocations());
		a.setLocalStorageItem(8, "k", "v");
		// Keys are written with the prefix "als." plus the UUID.
		assertEquals("window.localStorage.setItem('als." + UtilityAndroid.getUUID() + ".k', 'v');", sw.getLastEvaluatedJavascript());
		a.clearWebStorageData(8);
		assertEquals("window.nativeToJsService.clearWebStorageData();", sw.getLastEvaluatedJavascript());

		TimerWebView.paused = TimerWebView.resumed = 0;
		// One activity pause and resume must pause and resume the timers exactly once each.
		ac.pause().resume();
		assertEquals(Arrays.asList(1, 1), Arrays.asList(TimerWebView.paused, TimerWebView.resumed));

		// Without animation the page hides at once and the tag is removed from the map.
		a.removeWebView(8, false);
		assertEquals(View.GONE, page.getVisibility());
		assertFalse(AppActivity._webViewHashMap.containsKey(8L));
		open(7, true, 600, 800, 20, 100);
		assertEquals(View.VISIBLE, page.getVisibility());
		// With true the page is hidden only after time passes, so the looper is run for 2 s first.
		a.removeWebView(7, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, page.getVisibility());
	}

	@Test
	public void debugBuildShowsReloadAndCloseButtons() {
		// The debuggable flag adds the reload and close buttons; finally clears it again so later
		// tests see a non-debug build.
		a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			a.openWebview("https://web.example/p1", 600, 800, 20, 100, 1080, 1920, 1, false, false, true);
			wv = WebViewController.getWebView();
			sw = shadowOf(wv);
			ViewGroup root = a.findViewById(android.R.id.content);
			int n = root.getChildCount();
			// The reload and close buttons are the last two children added to the content root.
			ViewGroup reload = (ViewGroup) root.getChildAt(n - 2), close = (ViewGroup) root.getChildAt(n - 1);
			assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE), Arrays.asList(reload.getVisibility(), close.getVisibility()));
			// 64 px at 640 wide, scaled to the device's 1080
			assertEquals(108, reload.getLayoutParams().width);
			reload.getChildAt(0).performClick();
			assertEquals(1, sw.getReloadInvocations());
			close.getChildAt(0).performClick();
			// Close hides the page and its own button.
			assertEquals(View.GONE, ((View) wv.getParent()).getVisibility());
			assertEquals(View.GONE, close.getVisibility());
		} finally {
			a.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	@Test
	public void pageBridgeReachesTheGame() {
		open(1, true, 600, 800, 20, 100);
		// The bridge is the object registered under the name "android".
		WebViewController.JSBridge js = (WebViewController.JSBridge) sw.getJavascriptInterface("android");
		// nothing stored yet: new encoded ids and the version go to localStorage
		js.getItem("null__null");
		// When no ids are stored, the version is written through a javascript: URL and loading is
		// not reported as finished.
		assertEquals("javascript:window.localStorage.setItem('currentVersion', '1.0.0');", sw.getLastLoadedUrl());
		assertFalse(NativeEngine.has("didFinishLoad"));
		String iv = "ABCDEFGHIJKLMNOP";
		// An id encoded with the given IV and joined to that IV with "__" is accepted, and the
		// game is told the page finished loading.
		js.getItem(WebViewController.encodeId(UtilityAndroid.getUUID() + "__20240101000000", iv) + "__" + iv);
		assertTrue(NativeEngine.has("didFinishLoad"));

		NativeEngine.clear();
		js.playBGMById(3); js.playSEById(4); js.stopBgm(); js.fadeOutBgm(); js.stopSe();
		long v = js.prepareVoiceByVoiceCodeAndURL("v1", "u1");
		js.playVoice(v); js.stopVoice(v); js.releaseVoice(v); js.stopAllVoice(); js.clearVoiceCache();
		js.setVoiceVolume(40);
		assertEquals(40, js.getVoiceVolume());
		js.setBgmEnabled("0"); js.setSeEnabled("0"); js.setVoiceSetting("0"); js.setVibrationSetting("0");
		assertEquals("0000", js.getBgmEnabled() + js.getSeEnabled() + js.getVoiceSetting() + js.getVibrationSetting());
		// Puts the settings back to enabled and the volume to 100 before the next group.
		js.setBgmEnabled("1"); js.setSeEnabled("1"); js.setVoiceSetting("1"); js.setVibrationSetting("1"); js.setVoiceVolume(100);
		// Cleared here, so the audio calls above stay out of the list asserted below.
		NativeEngine.clear();
		js.buyPoint("12", "inapp", "u2"); js.requestToSetBirthday(); js.playOpeningMovie();
		// The answer is "0", and the question is still recorded as isExistStorySaveDataToWeb.
		assertEquals("0", js.isExistStorySaveData());
		js.deleteChapterData(5); js.deleteSavedStoryData(); js.didChangeNickName(); js.setAdvertisementEvent(2);
		js.hideGlobalMenu(); js.appearGlobalMenu(); js.changeAllButtonsStatus(0); js.changeEachButtonsStatus("2");
		js.hideDurningEventIcon(); js.showDurningEventIcon(); js.openInBrowser("u3"); js.startLoadURL("u4");
		// Bridge names map to different engine names, for example requestToSetBirthday to
		// showMinorsInputDialog, and a status of 0 becomes false.
		assertEquals("[buyPointWithUrl(12, inapp, u2), showMinorsInputDialog(), playOpeningMovie(), isExistStorySaveDataToWeb(),"
				+ " removeChapterData(5), deleteSavedStoryData(), didChangeNickNameToWeb(), setAdvertisementEvent(2),"
				+ " hideInstructionOfGlobalMenu(), showInstructionOfGlobalMenu(), changeInstructionOfAllButtonsEnable(false),"
				+ " changeInstructionOfSpecifiedButtonsEnable(2), hideInstructionOfDurningEventIcon(),"
				+ " showInstructionOfDurningEventIcon(), openInBrowser(u3), shouldStartLoadURL(u4)]", NativeEngine.calls().toString());

		js.copyClipboard("invite-123");
		ClipboardManager cm = a.getSystemService(ClipboardManager.class);
		assertEquals("invite-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
		WebViewController c = WebViewController.currentController;
		a.showFadeView(1);
		// The page can hide the fade view that the game showed.
		js.hideFadeView();
		assertEquals(View.GONE, c.m_fadeView.getVisibility());
	}

	@Test
	public void webViewClientRoutesUrlsAndErrors() {
		open(1, true, 600, 800, 20, 100);
		WebViewClient client = sw.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(wv, "application://story?func=open&id=3"));
		assertEquals("application://story?func=open&id=3", NativeEngine.last("shouldStartLoadURL").args[0]);
		// Without func it isn't taken over, and a same-site page loads inside the view.
		assertFalse(client.shouldOverrideUrlLoading(wv, "application://story?id=3"));
		assertFalse(client.shouldOverrideUrlLoading(wv, "https://web.example/a"));
		// Another site opens outside, away from the page bridge.
		assertTrue(client.shouldOverrideUrlLoading(wv, "https://other.example/a"));
		assertEquals("https://other.example/a", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(wv, "market://details?id=x"));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=x", store.getAction() + " " + store.getData());

		client.onReceivedError(wv, -2, "no host", "https://web.example/a");
		// Load errors go to the game with code, description and URL.
		assertEquals("didFailLoadWithError(-2, no host, https://web.example/a)", NativeEngine.last("didFailLoadWithError").toString());

		WebViewController c = WebViewController.currentController;
		a.showFadeView(1);
		client.onPageFinished(wv, "https://web.example/a");
		// A finished same-site page triggers the getItem read, and the fade stays up until the
		// bridge answers.
		assertTrue(sw.getLastLoadedUrl().startsWith("javascript:android.getItem("));
		assertEquals(View.VISIBLE, c.m_fadeView.getVisibility());
		client.onPageFinished(wv, "https://other.example/a");
		// Pages from another site, and about:blank, hide the fade view directly.
		assertEquals(View.GONE, c.m_fadeView.getVisibility());
		a.showFadeView(1);
		client.onPageFinished(wv, "about:blank");
		assertEquals(View.GONE, c.m_fadeView.getVisibility());
	}

	@Test
	public void engineAndKeyboardReachThePage() {
		open(1, true, 600, 1000, 20, 100);
		assertEquals("window.voiceManager.onVoicePrepared(5);", js(() -> WebViewController.voicePlayerGetReadyToPlay(5)));
		assertEquals("window.voiceManager.didFailToPrepare(5);", js(() -> WebViewController.voicePlayerDidFailToPrepare(5)));
		assertEquals("window.voiceManager.willStartPlaying(5);", js(() -> WebViewController.voicePlayerWillStartPlaying(5)));
		assertEquals("window.voiceManager.didFinishPlaying(5);", js(() -> WebViewController.voicePlayerDidFinishPlaying(5)));
		assertEquals("window.voiceManager.onAllVoicesDiscarded();", js(WebViewController::onAllVoicesDiscarded));
		assertEquals("window.tutorialManager.hub(3);", js(() -> WebViewController.setTutorialId(3)));
		// Tutorial id 9999 releases the tutorial manager instead of calling hub.
		assertEquals("window.releaseTutorialManager();", js(() -> WebViewController.setTutorialId(9999)));

		// A reopen at another size is no keyboard; the window's visible frame getting shorter is.
		assertEquals("window.releaseTutorialManager();", js(() -> open(2, true, 600, 880, 20, 100)));
		Display display = a.getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// Shrinking the visible height by 300 reports a keyboard of 300, and restoring it reports
		// the keyboard hidden.
		assertEquals("window.nativeToJsService.onShowKeyboard(300);", js(() -> visibleHeight(display, height - 300)));
		assertEquals("window.nativeToJsService.onHideKeyboard();", js(() -> visibleHeight(display, height)));
	}

	/**
	 * Changes the display height and asks for layout so the view measures its visible frame again.
	 */
	private void visibleHeight(Display display, int height) {
		shadowOf(display).setHeight(height);
		wv.requestLayout();
	}
}
