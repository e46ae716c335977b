/*
 * Embeds a WebView over a Cocos2d-x game activity and bridges it both ways with native code.
 * openWebview runs on the UI thread. It either reuses the single shared currentController,
 * resizing, reloading and hiding it, or builds a new one. It then optionally reveals it and
 * registers it in AppActivity's map under a tag. Calls from native code to the page (voice events,
 * keyboard, tutorial, storage) format a JavaScript string and evaluate it on the UI thread in
 * currentController's WebView. Calls from the page arrive through JSBridge, registered as
 * "android", and mostly forward to native methods, some on the GL thread. KBWebViewClient sends
 * special URL schemes and off-site links out of the view. After each page load it asks the page
 * for its stored identifier, so JSBridge.getItem can report completion or rewrite the stored
 * values.
 */
package jp.co.obraria.appli.android.als;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltenia.commons.misc.WelteniaPackageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.co.obraria.appli.android.als.lib.util.ClipboardService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WebViewController {
	/**
	 * Asset path opened through the AssetManager for the debug reload button's image.
	 */
	public static final String WEB_VIEW_UPDATE_BUTTON_PATH = "md/common/button/common_button_web_view_update.png";
	/**
	 * Asset path shared by the close bar and the debug close button, so both show the same image.
	 */
	public static final String WEB_VIEW_CLOSE_BUTTON_PATH = "md/common/button/common_button_close.png";
	//!< WebView更新ボタンのサイズ
	public static int WEB_VIEW_UPDATE_BUTTON_SIZE = 64;
	//!< WebViewの基本幅
	public static int WEB_VIEW_BASE_WIDTH = 640;
	//!< WebView用のURLのIndex
	public static int WEB_VIEW_CHECK_INDEX = 2;

	/**
	 * The one controller that every static helper and bridge callback acts on; it is null until
	 * the first openWebview, and nothing in this class sets it back to null, so later opens reuse
	 * it.
	 */
	static WebViewController currentController = null;

	/**
	 * Package-private so the static callbacks can reach it through currentController.
	 */
	WebView m_webView = null;
	/**
	 * Outer frame added straight to the activity content; buildWebViewLayoutParams places it, and
	 * it holds the root linear layout with the fade view on top.
	 */
	private FrameLayout m_webLayout = null;
	/**
	 * Debug-only reload button frame; it stays null in other builds, so every use here is guarded
	 * by UtilityAndroid.isDebug().
	 */
	private FrameLayout m_buttonLayout = null;
	/**
	 * Debug-only close button frame, added as a separate content view; it is null outside debug
	 * builds and guarded like the reload button.
	 */
	private FrameLayout m_closeButtonLayout = null;
	/**
	 * Red strip under the web view that closes it without animation; it takes 1 of the 10 layout
	 * weight units when shown.
	 */
	private ImageButton m_closeBar = null;
	/**
	 * Vertical root with weightSum 10 that also reports software keyboard show and hide to
	 * keyboardListener.
	 */
	private LinearLayoutEx m_linearLayout = null;
	/**
	 * Only the value 1 makes the end of the fade-in hide the fade view; it starts at 0.
	 */
	int isHideFadeView = 0;
	/**
	 * Recorded by openWebview and read when the fade-in ends, to decide whether the close bar is
	 * made visible.
	 */
	private boolean withCloseBar = false;
	/**
	 * Last animation started on the layouts; its listener is detached before a new animation
	 * starts, so a stale onAnimationEnd cannot change visibility afterwards.
	 */
	private Animation m_anim = null;
	/**
	 * White overlay added after the linear layout so it draws above the page; its empty click
	 * listener swallows taps meant for the page below.
	 */
	ImageView m_fadeView = null;

	// ソフトキーボードの表示処理
	LinearLayoutEx.SoftwareKeyboardListener keyboardListener = new LinearLayoutEx.SoftwareKeyboardListener() {
		@Override
		public void onShowSoftwareKeyboard(int keyboardHeight) {
			// Passes the keyboard height to the page, for example 600 becomes
			// "window.nativeToJsService.onShowKeyboard(600);", evaluated on the UI thread because
			// WebView calls must run there.
			if (currentController != null)
			{
				final String js = String.format("window.nativeToJsService.onShowKeyboard(%d);", keyboardHeight);
				Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// currentController is read when the runnable runs, not when it is posted.
						currentController.m_webView.evaluateJavascript(js, null);
					}
				});
			}
		}

		@Override
		public void onHideSoftwareKeyboard() {
			((AppActivity)Cocos2dxHelper.getActivity()).hideNavigationBar();
			// The navigation bar is hidden whether or not a controller exists; the page is told
			// only when one does.
			if (currentController != null)
			{
				final String js = String.format("window.nativeToJsService.onHideKeyboard();");
				Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentController.m_webView.evaluateJavascript(js, null);
					}
				});
			}
		}
	};

	/**
	 * The constructor builds the views in order: frame into the activity, root layout into the
	 * frame, then web view and close bar into the root, so each parent exists before its children
	 * are added.
	 */
	public WebViewController(String url, int w, int h, int x, int y, int deviceW, int deviceH, boolean isAnimated, AppActivity appActivity) {
		// layout生成
		m_webLayout = createWebViewLayout(appActivity);
		// The frame is placed with margins derived from a bottom-left x/y origin; see
		// buildWebViewLayoutParams.
		appActivity.addContentView(m_webLayout, buildWebViewLayoutParams(w, h, x, y, deviceW, deviceH));
		m_linearLayout = createRootLinearLayout(appActivity);
		// Hooks keyboard events so the page is told about keyboard height changes.
		m_linearLayout.setListener(keyboardListener);
		m_webLayout.addView(m_linearLayout);

		// view生成
		m_webView = createWebView(appActivity);
		m_linearLayout.addView(m_webView);

		// closeバー生成
		m_closeBar = createCloseBar(appActivity);
		m_linearLayout.addView(m_closeBar);

		showIndicater(appActivity);

		// The client is set before the first loadUrl, so callbacks for the first page already
		// reach KBWebViewClient.
		m_webView.setWebViewClient(new KBWebViewClient());
		// The debug buttons are separate content views rather than children of m_webLayout, so
		// every show, hide and animation below has to treat them alongside the frame.
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout = createReloadButtonView(appActivity);
			appActivity.addContentView(m_buttonLayout, buildReloadButtonLayoutParams(w, h, x, y, deviceW, deviceH));
			m_closeButtonLayout = createCloseButtonView(appActivity);
			appActivity.addContentView(m_closeButtonLayout, buildCloseButtonLayoutParams(w, h, x, y, deviceW, deviceH));
		}

		m_fadeView = createFadeView(appActivity);
		// Added last so the overlay covers the linear layout inside the same frame.
		m_webLayout.addView(m_fadeView);

		//customHeaderの追加
		HashMap<String, String> headers = createCustomHeaders();
		// The first page is requested with the X-CY-IDENTIFY header built from the device UUID.
		m_webView.loadUrl(url, headers);

		// Everything starts hidden; setFadeInAnimation later makes the layout visible, and
		// isAnimated is not used by this constructor.
		m_linearLayout.setVisibility(View.GONE);
		m_fadeView.setVisibility(View.GONE);
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout.setVisibility(View.GONE);
			m_closeButtonLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tells the page that a voice handle is ready; handle 42 becomes
	 * "window.voiceManager.onVoicePrepared(42);". Nothing happens before a controller exists.
	 */
	public static void voicePlayerGetReadyToPlay(final long voiceHandle) {
		if (currentController != null) {
			final String js = String.format("window.voiceManager.onVoicePrepared(%d);", voiceHandle);
			Activity activity = Cocos2dxHelper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}

	/**
	 * Same pattern as above, reporting that preparing the given handle failed.
	 */
	public static void voicePlayerDidFailToPrepare(final long voiceHandle) {
		if (currentController != null) {
			final String js = String.format("window.voiceManager.didFailToPrepare(%d);", voiceHandle);
			Activity activity = Cocos2dxHelper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}

	/**
	 * Same pattern, sent just before the given handle starts playing.
	 */
	public static void voicePlayerWillStartPlaying(final long voiceHandle) {
		if (currentController != null) {
			final String js = String.format("window.voiceManager.willStartPlaying(%d);", voiceHandle);
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}

	/**
	 * Same pattern, sent once the given handle has finished playing.
	 */
	public static void voicePlayerDidFinishPlaying(final long voiceHandle) {
		if (currentController != null) {
			final String js = String.format("window.voiceManager.didFinishPlaying(%d);", voiceHandle);
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}

	/**
	 * Tells the page that every voice has been discarded; it takes no handle.
	 */
	public static void onAllVoicesDiscarded() {
		if (currentController != null) {
			final String js = String.format("window.voiceManager.onAllVoicesDiscarded();");
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}
	
	/**
	 * Writes into the page's localStorage under a key namespaced by the device UUID: key "name"
	 * with UUID "U" becomes "als.U.name". Key and value are placed inside single-quoted JavaScript
	 * literals as they are.
	 */
	public void setLocalStorageItem(final String key, final String val) {
		if (currentController != null) {
			String uuid = UtilityAndroid.getUUID();
			final String webKey = String.format("als.%s.%s", uuid, key);
			final String js = String.format("window.localStorage.setItem('%s', '%s');", webKey, val);
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}
	
	/**
	 * Asks the page to clear its own web storage through nativeToJsService.
	 */
	public void clearWebStorageData() {
		if (currentController != null) {
			final String js = String.format("window.nativeToJsService.clearWebStorageData();");
			Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentController.m_webView.evaluateJavascript(js, null);
				}
			});
		}
	}
	
	/**
	 * The id 9999 releases the tutorial manager instead of routing to it; any other id, for
	 * example 3, becomes "window.tutorialManager.hub(3);".
	 */
	public static void setTutorialId(final int tutorialId) {
		if (currentController != null) {
			if (tutorialId == 9999) {
				final String js = String.format("window.releaseTutorialManager();");
				Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentController.m_webView.evaluateJavascript(js, null);
					}
				});
			} else {
				final String js = String.format("window.tutorialManager.hub(" + tutorialId + ");");
				Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentController.m_webView.evaluateJavascript(js, null);
					}
				});
			}
		}
	}

	// UUID__TIME 形式の識別子を生成
	public static String formatCyIdentify(String uuid) {
		// Appends a 14-digit local-time stamp (year, month, day, hour, minute, second) after a
		// double underscore, so "abc" becomes "abc__" followed by 14 digits; JSBridge.getItem
		// builds the same shape inline.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String timestamp = sdf.format(new Timestamp(new Date().getTime()));

		return uuid + "__" + timestamp;
	}

	/**
	 * All view work happens inside the posted runnable, so this can be called from any thread; the
	 * tag is registered only once the runnable has run.
	 */
	public static void openWebview(final String url, final int w, final int h, final int x, final int y, final int deviceW, final int deviceH, final boolean isAnimated, final Boolean withCloseBar, final AppActivity appActivity, final boolean toShow, final long tag) {
		Activity activity = Cocos2dxHelper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("webview", "withCloseBar = " + String.valueOf(withCloseBar));

				// ステータスバーの高さを取得
				Rect rect = new Rect();
				Window window = appActivity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rect);
				// The top of the visible display frame is taken as the status bar height.
				final int statusBarHeight = rect.top;

				// 高さしか使わないので、引いてしまう
				final int heightBelowStatusBar = h - statusBarHeight;

				// With h 1920 and a 72-pixel status bar, the web area gets 1848 pixels of height,
				// both on reuse and on creation.
				if (currentController != null) {
					// ブラウザを再利用して開く
					Log.d("webview", "ウェブビューを再利用します");
					// The close bar is added or removed first so the web view's weight is right
					// before the frame is resized.
					currentController.setCloseBar(withCloseBar);
					currentController.m_webLayout.setLayoutParams(buildWebViewLayoutParams(w, heightBelowStatusBar, x, y, deviceW, deviceH));
					if (UtilityAndroid.isDebug()) {
						// On reuse the debug buttons are laid out with x shifted by 170 pixels.
						currentController.m_buttonLayout.setLayoutParams(buildReloadButtonLayoutParams(w, heightBelowStatusBar, x + 170, y, deviceW, deviceH));
						currentController.m_closeButtonLayout.setLayoutParams(buildCloseButtonLayoutParams(w, heightBelowStatusBar, x + 170, y, deviceW, deviceH));
					}

					//customHeaderの追加
					HashMap<String, String> headers = createCustomHeaders();
					// Loading a new URL reuses the same WebView, so its localStorage and
					// JavaScript bridge carry over.
					currentController.m_webView.loadUrl(url, headers);

					// Hidden again until setFadeInAnimation reveals it; with toShow false it stays
					// hidden.
					currentController.m_linearLayout.setVisibility(View.GONE);
					currentController.m_fadeView.setVisibility(View.GONE);
					if (UtilityAndroid.isDebug()) {
						currentController.m_buttonLayout.setVisibility(View.GONE);
						currentController.m_closeButtonLayout.setVisibility(View.GONE);
					}

					if (toShow) currentController.setFadeInAnimation(isAnimated, appActivity);
				} else {
					// ブラウザを新規生成して開く
					Log.d("webview", "ウェブビューを新規生成します");

					// The native voice delegate is set up only when a controller is created, not
					// on reuse.
					WebViewController.initVoiceDelegate();
					currentController = new WebViewController(url, w, heightBelowStatusBar, x, y, deviceW, deviceH, isAnimated, appActivity);
					// The constructor always adds the close bar, so this call removes it and
					// widens the web view when no bar is wanted.
					currentController.setCloseBar(withCloseBar);

					if (toShow) currentController.setFadeInAnimation(isAnimated, appActivity);
				}

				// onAnimationEnd reads this field after this assignment, once the animated reveal
				// finishes.
				currentController.withCloseBar = withCloseBar;

				AppActivity._tagCurrentWebView = tag;
				// Only one controller exists, so different tags map to the same instance.
				AppActivity._webViewHashMap.put(tag, currentController);
			}
		});
	}

	// ウェブビューのroot用のViewGroup
	private static LinearLayoutEx createRootLinearLayout(AppActivity appActivity) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayoutEx linearLayout = new LinearLayoutEx(appActivity);
		linearLayout.setLayoutParams(lp);
		linearLayout.setOrientation(LinearLayoutEx.VERTICAL);
		// A weight total of 10 lets the web view take 9 units with the close bar's 1, or all 10
		// without it.
		linearLayout.setWeightSum(10);
		linearLayout.setBackgroundColor(Color.BLACK);
		return linearLayout;
	}

	// ウェブビューのroot用のViewGroup
	private static FrameLayout createWebViewLayout(AppActivity appActivity) {
		return new FrameLayout(appActivity);
	}

	static FrameLayout.LayoutParams buildWebViewLayoutParams(int w, int h, int x, int y, int deviceW, int deviceH) {
		FrameLayout.LayoutParams lytp = new FrameLayout.LayoutParams(w, h);
		// y is measured from the bottom: with deviceW 1080, deviceH 1920, w 1080, h 1700, x 0 and
		// y 100, the margins are left 0, top 120, right 0, bottom 100.
		lytp.setMargins(x, deviceH - h - y, deviceW - x - w, y);
		lytp.gravity = Gravity.NO_GRAVITY;
		return lytp;
	}

	// WebView生成
	@SuppressLint("SetJavaScriptEnabled")
	public WebView createWebView(Activity activity) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// No cache is used, so every load and reload fetches from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// JSBridge set
		webView.addJavascriptInterface(new JSBridge(), "android");

		// A wide viewport with overview mode scales the page down to fit the view's width.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);

		// LocalStorage をサポートする
		webView.getSettings().setDomStorageEnabled(true);
		// Database storage goes to the app-private "localstorage" directory.
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(databasePath);


		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Zero height with weight 9 lets the linear layout size the view from weights, leaving 1
		// unit for the close bar.
		lp.height = 0;
		lp.weight = 9;
		webView.setLayoutParams(lp);

		return webView;
	}

	// CallButtonView生成
	private FrameLayout createReloadButtonView(AppActivity appActivity) {

		// If the asset cannot be opened, the ImageView is still added, but with no image and no
		// click listener.
		FrameLayout buttonLayout = new FrameLayout(appActivity);
		ImageView buttonView = new ImageView(appActivity);

		try {
			InputStream stream = appActivity.getResources().getAssets().open(WEB_VIEW_UPDATE_BUTTON_PATH);
			Bitmap bmImg = BitmapFactory.decodeStream(stream);
			stream.close();
			buttonView.setImageBitmap(bmImg);

			buttonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Reloads this controller's own web view, not whatever currentController is at
					// click time.
					m_webView.reload();
				}
			});

		} catch (IOException e) {
			Log.d("Assets", "Error");
		}
		buttonLayout.addView(buttonView);

		return buttonLayout;
	}

	// CallButtonViewサイズ設定
	private static FrameLayout.LayoutParams buildReloadButtonLayoutParams(int w, int h, int x, int y, int deviceW, int deviceH) {
		// The button scales up only: deviceW 1080 gives 1080/640 = 1.6875 and a size of 108, while
		// widths of 640 or less keep 64.
		float buttonScale = 1;
		if (WEB_VIEW_BASE_WIDTH < deviceW) {
			buttonScale = (float) deviceW / WEB_VIEW_BASE_WIDTH;
		}
		int buttonSize = (int)(WEB_VIEW_UPDATE_BUTTON_SIZE * buttonScale);
		FrameLayout.LayoutParams lytpButton = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		// A left margin of deviceW - x - buttonSize puts the button at the right edge of the area,
		// for example 1080 - 0 - 108 = 972, level with the web view's top.
		lytpButton.setMargins(deviceW - x - buttonSize, deviceH - h - y, deviceW - x - w, deviceH - h - y + buttonSize / 2);
		lytpButton.gravity = Gravity.NO_GRAVITY;

		return lytpButton;
	}

	// 画像用View生成
	private FrameLayout createCloseButtonView(AppActivity appActivity) {

		// On asset failure the view is added without an image or listener, as with the reload
		// button.
		FrameLayout closeButtonLayout = new FrameLayout(appActivity);
		ImageView closeButtonView = new ImageView(appActivity);

		try {
			InputStream stream = appActivity.getResources().getAssets().open(WEB_VIEW_CLOSE_BUTTON_PATH);
			Bitmap bmImg = BitmapFactory.decodeStream(stream);
			stream.close();
			closeButtonView.setImageBitmap(bmImg);

			closeButtonView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closes without animation, only hiding the views.
					removeWebView(false, appActivity);
				}
			});

		} catch (IOException e) {
			Log.d("Assets", "Error");
		}

		closeButtonLayout.addView(closeButtonView);

		return closeButtonLayout;
	}

	// 画像用レイアウトパラメーター生成
	private static FrameLayout.LayoutParams buildCloseButtonLayoutParams(int w, int h, int x, int y, int deviceW, int deviceH) {
		float buttonScale = 1;
		if (WEB_VIEW_BASE_WIDTH < deviceW) {
			buttonScale = (float) deviceW / WEB_VIEW_BASE_WIDTH;
		}
		// Uses the reload button's size constant, so both debug buttons are equal squares.
		int buttonSize = (int) (WEB_VIEW_UPDATE_BUTTON_SIZE * buttonScale);

		FrameLayout.LayoutParams lytpCloseButton = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		// Two button widths from the right edge, for example 1080 - 216 = 864, so it sits just
		// left of the reload button.
		lytpCloseButton.setMargins(deviceW - x - (buttonSize * 2), deviceH - h - y, deviceW - x - w, deviceH - h - y + buttonSize / 2);
		lytpCloseButton.gravity = Gravity.NO_GRAVITY;

		return lytpCloseButton;
	}

	private ImageButton createCloseBar(AppActivity appActivity) {
		ImageButton closeBar = new ImageButton(appActivity);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Zero height with weight 1 gives the bar one tenth of the root layout's height.
		lp.height = 0;
		lp.weight = 1;
		closeBar.setLayoutParams(lp);
		closeBar.setBackgroundColor(Color.RED);

		try {
			InputStream stream = appActivity.getResources().getAssets().open(WEB_VIEW_CLOSE_BUTTON_PATH);
			Bitmap bmImg = BitmapFactory.decodeStream(stream);
			stream.close();
			closeBar.setImageBitmap(bmImg);

			closeBar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The bar hides the web view without animation, as the debug close button
					// does.
					removeWebView(false, appActivity);
				}
			});

		} catch (IOException e) {
			Log.d("Assets", "Error");
		}

		return closeBar;
	}

	/**
	 * Adds or removes the close bar and sets the web view's weight to 9 or 10 to match.
	 */
	private void setCloseBar(boolean visible) {
		if (visible) {
			// The parent check keeps the bar from being added twice, since addView on a view that
			// already has a parent throws IllegalStateException.
			if (m_closeBar.getParent() == null) {
				m_linearLayout.addView(m_closeBar);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.height = 0;
			lp.weight = 9;
			m_webView.setLayoutParams(lp);

		} else {
			if (m_closeBar.getParent() != null) {
				m_linearLayout.removeView(m_closeBar);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.height = 0;
			// Without the bar the web view takes all 10 weight units.
			lp.weight = 10;
			m_webView.setLayoutParams(lp);
		}
	}

	// Fade用View生成
	private ImageView createFadeView(AppActivity appActivity) {

		// White, opaque until showFadeView sets it to 75% alpha.
		ImageView fadeView = new ImageView(appActivity);
		fadeView.setBackgroundColor(Color.WHITE);

		// A click listener makes the overlay clickable, so taps stop here instead of reaching the
		// page.
		fadeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 何もしない
			}
		});

		return fadeView;
	}

	// フェードインアニメーション
	private void setFadeInAnimation(boolean isAnimated, final AppActivity appActivity) {
		// The previous animation's listener is detached so its end callback cannot fire after this
		// new reveal.
		if(m_anim!=null)
			m_anim.setAnimationListener(null);
		m_webLayout.clearAnimation();
		if (UtilityAndroid.isDebug()) {
			m_buttonLayout.clearAnimation();
			m_closeButtonLayout.clearAnimation();
		}

		if (isAnimated) {
			// The fade-in runs on the frame only; the debug buttons simply become visible when it
			// ends.
			m_anim = AnimationUtils.loadAnimation(appActivity.getBaseContext(), android.R.anim.fade_in);
			m_webLayout.startAnimation(m_anim);
			m_anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					m_linearLayout.setVisibility(View.VISIBLE);
					if (UtilityAndroid.isDebug()) {
						m_closeButtonLayout.setVisibility(View.VISIBLE);
						m_buttonLayout.setVisibility(View.VISIBLE);
					}
					if (withCloseBar) {
						m_closeBar.setVisibility(View.VISIBLE);
					}
					// The fade view is never made visible here; it is hidden only when
					// isHideFadeView is 1.
					if (1 == isHideFadeView) {
						// いったん隠す
						m_fadeView.setVisibility(View.GONE);
					}
				}
			});
		} else {
			// Without animation the content is revealed at once, and the fade view's state is left
			// as it was.
			m_linearLayout.setVisibility(View.VISIBLE);
			if (UtilityAndroid.isDebug()) {
				m_buttonLayout.setVisibility(View.VISIBLE);
				m_closeButtonLayout.setVisibility(View.VISIBLE);
			}
			if (withCloseBar) {
				m_closeBar.setVisibility(View.VISIBLE);
			}
		}
	}

	// カスタムヘッダの指定
	private static HashMap<String, String> createCustomHeaders() {
		//customHeaderの追加
		String uuid = UtilityAndroid.getUUID();

		HashMap<String, String> headers = new HashMap<String, String>();
		// Each loadUrl made by this class sends this single header holding the device UUID.
		headers.put("X-CY-IDENTIFY", uuid);
		return headers;
	}

	// インジケータ表示
	private void showIndicater(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Loading...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows the overlay at 75% opacity, dimming the page while blocking taps.
	 */
	public void showFadeView(final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_fadeView.setVisibility(View.VISIBLE);
				m_fadeView.setAlpha(0.75f);
			}
		});
	}

	/**
	 * Alpha goes back to 1 so the overlay is opaque again the next time it is shown.
	 */
	public void hideFadeView(final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_fadeView.setVisibility(View.GONE);
				m_fadeView.setAlpha(1f);
			}
		});
	}

	/**
	 * Reloads on the UI thread; the no-cache setting makes it refetch from the network.
	 */
	public void reloadWebView(final AppActivity appActivity) {
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webView.reload();
			}
		});
	}

	/**
	 * Both branches only hide views and never detach them, so openWebview can show this controller
	 * again.
	 */
	public void removeWebView(boolean animated, final AppActivity appActivity) {
		if (!animated) {
			appActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The null check skips a controller whose frame was never built.
					if (m_webLayout != null) {
						if(m_anim!=null)
							m_anim.setAnimationListener(null);
						m_webLayout.clearAnimation();
						m_linearLayout.setVisibility(View.GONE);
						m_fadeView.setVisibility(View.GONE);
						if (UtilityAndroid.isDebug()) {
							m_buttonLayout.clearAnimation();
							m_closeButtonLayout.clearAnimation();
							m_buttonLayout.setVisibility(View.GONE);
							m_closeButtonLayout.setVisibility(View.GONE);
						}
					}
				}
			});
		}
		else if (animated) {
			appActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_webLayout != null) {
						// One fade-out instance is started on the frame and on both debug buttons,
						// and its single listener hides everything when it ends.
						m_anim = AnimationUtils.loadAnimation(appActivity.getBaseContext(), android.R.anim.fade_out);
						if(m_anim!=null)
							m_anim.setAnimationListener(null);
						m_webLayout.clearAnimation();
						m_webLayout.startAnimation(m_anim);
						if (UtilityAndroid.isDebug()) {
							m_buttonLayout.clearAnimation();
							m_buttonLayout.startAnimation(m_anim);
							m_closeButtonLayout.clearAnimation();
							m_closeButtonLayout.startAnimation(m_anim);
						}

						// The listener is attached right after the start call, inside the same
						// runnable.
						m_anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation anim) {
							}

							@Override
							public void onAnimationRepeat(Animation anim) {
							}

							@Override
							public void onAnimationEnd(Animation anim) {
								m_linearLayout.setVisibility(View.GONE);
								m_fadeView.setVisibility(View.GONE);
								if (UtilityAndroid.isDebug()) {
									m_buttonLayout.setVisibility(View.GONE);
									m_closeButtonLayout.setVisibility(View.GONE);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns null until the first openWebview has created a controller.
	 */
	public static WebView getWebView() {
		if (currentController == null) {
			return null;
		} else {
			return currentController.m_webView;
		}
	}

	/**
	 * Native entry points, resolved from the loaded native library; they run on whichever thread
	 * calls them.
	 */
	public static native void buyPointWithUrl(int productId, String winTransactionId, String packageName);
	public static native void didFinishLoad();
	public static native void didFailLoadWithError(long errorCode, String description, String failingUrl);
	public static native void shouldStartLoadURL(String url);
	public static native void changeInstructionOfAllButtonsEnable(boolean isEnable);
	public static native void changeInstructionOfSpecifiedButtonsEnable(int buttonsIndex);
	public static native void hideInstructionOfDurningEventIcon();
	public static native void showInstructionOfDurningEventIcon();
	public static native void hideInstructionOfGlobalMenu();
	public static native void showInstructionOfGlobalMenu();
	public static native void playOpeningMovie();
	public static native String isExistStorySaveDataToWeb();
	public static native void removeChapterData(int chapterId);
	public static native void setAdvertisementEvent(int adType);
	public static native void didChangeNickNameToWeb();
	public static native void deleteSavedStoryData();
	/**
	 * createKey, encodeId and decodeId make up the identifier check in JSBridge.getItem and
	 * checkEncodedUUID.
	 */
	public static native String createKey(int aesStrLen);
	public static native String encodeId(String encParamBase, String secretId);
	public static native String decodeId(String encParam, String secretId);
	public static native void playEffect(int seId);
	public static native void stopAllEffect();
	/**
	 * Returns the handle the page later uses for play, stop and release, and that the voicePlayer
	 * callbacks report back.
	 */
	public static native long prepareVoiceByVoiceCodeAndURL(String voiceCode, String fileURL);
	public static native void  playVoice(long playId);
	public static native void stopVoice(long playId);
	public static native void releaseVoice(long playId);
	public static native void  clearVoiceCache();
	public static native void stopAllVoice();
	public static native int getVoiceVolume();
	public static native void setVoiceVolume(int volume);
	public static native void playBgm(int bgmId);
	public static native void stopBgm();
	public static native void fadeOutBgm();
	public static native void showMinorsInputDialog();
	public static native void openInBrowser(String url);
	public static native String getBgmEnabled();
	public static native void setBgmEnabled(String enabledStatus);
	public static native String getSeEnabled();
	public static native void setSeEnabled(String enabledStatus);
	public static native String getVoiceSetting();
	public static native void setVoiceSetting(String voiceType);
	public static native String getVibrationSetting();
	public static native void setVibrationSetting(String vibrationType);
	public static native void initVoiceDelegate();
	public static native String getWebAmebaUrl();

	// JSBridge実装
	public static class JSBridge {

		/**
		 * Called from the page after each load with "storedUuid__storedIv". A match with the
		 * device UUID counts as a finished load; otherwise fresh encrypted identifiers are written
		 * into localStorage.
		 */
		@JavascriptInterface
		public void getItem(final String enc) {
			// The first half of enc is decrypted with the second half as the key; see
			// checkEncodedUUID.
			final String decodedUuid = checkEncodedUUID(enc);
			String uuid = UtilityAndroid.getUUID();
			if (enc != null && decodedUuid.equals(uuid)) {
				//DidFinishLoad呼び出し
				didFinishLoad();
			} else {
				// The device UUID, the old UUID and the device ID all get the same "__" timestamp
				// suffix and are encrypted with one fresh 16-character key.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				String timestamp = sdf.format(new Timestamp(new Date().getTime()));
				uuid = uuid + "__" + timestamp;
				String iv = createKey(16);
				final String webEnc = encodeId(uuid, iv);

				String oldUuid = UtilityAndroid.getOldUUID();
				oldUuid = oldUuid + "__" + timestamp;
				final String webOldEnc = encodeId(oldUuid, iv);

				String deviceId = UtilityAndroid.getDUUID();
				deviceId = deviceId + "__" + timestamp;
				final String webDeviceEnc = encodeId(deviceId, iv);

				final String version = UtilityAndroid.getAppVersion();
				Activity activity = Cocos2dxHelper.getActivity();
				// Bridge methods run off the UI thread, so loading into the WebView is posted to
				// it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// javascript: URLs run in the current page, storing the ciphertexts and
						// key so the next getItem call can verify them.
						currentController.m_webView.loadUrl("javascript:window.localStorage.setItem('uuid', '" + webEnc + "');");
						currentController.m_webView.loadUrl("javascript:window.localStorage.setItem('iv', '" + iv + "');");
						currentController.m_webView.loadUrl("javascript:window.localStorage.setItem('old_uuid', '" + webOldEnc + "');");
						currentController.m_webView.loadUrl("javascript:window.localStorage.setItem('device_id', '" + webDeviceEnc + "');");
						currentController.m_webView.loadUrl("javascript:window.localStorage.setItem('currentVersion', '" + version + "');");
					}
				});
			}
		}

		@JavascriptInterface
		public final String checkEncodedUUID(final String enc) {
			// JavaScript string concatenation turns a missing item into "null", so an empty
			// localStorage sends "null__null", which gives "" here and no match in getItem.
			String[] splitEnc = enc.split("__", 0);
			String result = "";
			if (!splitEnc[0].equals("null")) {
				// The decrypted text has the form "uuid__timestamp", so only the part before the
				// first "__" is returned.
				String[] array = decodeId(splitEnc[0], splitEnc[1]).split("__", 0);
				result = array[0];
			}
			return result;
		}

		/**
		 * Plain pass-through to the native method on the bridge thread, unlike the methods further
		 * down that switch to the GL thread.
		 */
		@JavascriptInterface
		public void openInBrowser(final String url) {
			WebViewController.openInBrowser(url);
		}

		@JavascriptInterface
		public void setBgmEnabled(final String flg) {
			WebViewController.setBgmEnabled(flg);
		}

		@JavascriptInterface
		public String getBgmEnabled() {
			return WebViewController.getBgmEnabled();
		}

		@JavascriptInterface
		public void setSeEnabled(final String flg) {
			WebViewController.setSeEnabled(flg);
		}

		@JavascriptInterface
		public String getSeEnabled() {
			return WebViewController.getSeEnabled();
		}

		@JavascriptInterface
		public void setVoiceSetting(final String flg) {
			WebViewController.setVoiceSetting(flg);
		}

		@JavascriptInterface
		public String getVoiceSetting() {
			return WebViewController.getVoiceSetting();
		}

		@JavascriptInterface
		public void setVibrationSetting(final String flg) {
			WebViewController.setVibrationSetting(flg);
		}


		@JavascriptInterface
		public String getVibrationSetting() {
			return WebViewController.getVibrationSetting();
		}

		/**
		 * Resolves to the outer class's static native playBgm, since JSBridge is a static nested
		 * class.
		 */
		@JavascriptInterface
		public void playBGMById(final int soundId) {
			playBgm(soundId);
		}

		@JavascriptInterface
		public void playSEById(final int soundId) {
			playEffect(soundId);
		}

		@JavascriptInterface
		public void stopBgm() {
			WebViewController.stopBgm();
		}

		@JavascriptInterface
		public void fadeOutBgm() {
			WebViewController.fadeOutBgm();
		}

		@JavascriptInterface
		public void stopSe() {
			stopAllEffect();
		}

		@JavascriptInterface
		public long prepareVoiceByVoiceCodeAndURL(final String voiceCode, final String url) {
			long ret = WebViewController.prepareVoiceByVoiceCodeAndURL(voiceCode, url);
			Log.w("KBVoicePlayer", "return value = " + ret);
			return ret;
		}

		@JavascriptInterface
		public void playVoice(final long voiceHandle) {
			WebViewController.playVoice(voiceHandle);
		}

		@JavascriptInterface
		public void stopVoice(final long voiceHandle) {
			WebViewController.stopVoice(voiceHandle);
		}

		@JavascriptInterface
		public void stopAllVoice() {
			WebViewController.stopAllVoice();
		}

		@JavascriptInterface
		public void releaseVoice(final long voiceHandle) {
			WebViewController.releaseVoice(voiceHandle);
		}

		@JavascriptInterface
		public void clearVoiceCache() {
			WebViewController.clearVoiceCache();
		}

		@JavascriptInterface
		public int getVoiceVolume() {
			return WebViewController.getVoiceVolume();
		}

		@JavascriptInterface
		public void setVoiceVolume(final int volume) {
			WebViewController.setVoiceVolume(volume);
		}

		/**
		 * The page calls this once it is ready, which removes the overlay and, in debug builds,
		 * shows the extra buttons.
		 */
		@JavascriptInterface
		public void hideFadeView() {
			Activity activity = Cocos2dxHelper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (UtilityAndroid.isDebug()) {
						currentController.m_closeButtonLayout.setVisibility(View.VISIBLE);
						currentController.m_buttonLayout.setVisibility(View.VISIBLE);
					}
					currentController.m_fadeView.setVisibility(View.GONE);
				}
			});
		}

		// クリップボードへのコピー
		@JavascriptInterface
		public void copyClipboard(final String str) {
			Activity activity = Cocos2dxHelper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null string from the page is ignored rather than copied.
					if (str != null) {
						ClipboardService.copy(str, Cocos2dxHelper.getActivity());
					}
				}
			});
		}

		@JavascriptInterface
		public void startLoadURL(String str) {
			shouldStartLoadURL(str);
		}

		/**
		 * The product id arrives as text and is parsed on the GL thread, where a non-numeric id
		 * throws NumberFormatException.
		 */
		@JavascriptInterface
		public void buyPoint(final String id, final String inapp, final String url) {
            ((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    int productId = Integer.parseInt(id);
                    buyPointWithUrl(productId, inapp, url);
                }
            });
		}

		@JavascriptInterface
		public void requestToSetBirthday() {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					showMinorsInputDialog();
				}
			});
		}

		@JavascriptInterface
		public void playOpeningMovie() {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.playOpeningMovie();
				}
			});
		}

		@JavascriptInterface
		public String isExistStorySaveData() {
			return isExistStorySaveDataToWeb();
		}

		@JavascriptInterface
		public void deleteChapterData(final int chapterId) {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					removeChapterData(chapterId);
				}
			});
		}

		@JavascriptInterface
		public void hideGlobalMenu() {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					hideInstructionOfGlobalMenu();
				}
			});
		}

		@JavascriptInterface
		public void appearGlobalMenu() {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					showInstructionOfGlobalMenu();
				}
			});
		}

		@JavascriptInterface
		public void changeAllButtonsStatus(final int isEnabledInteger) { //BOOLの0,1で受け取る
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					boolean isEnabled = isEnabledInteger != 0;
					changeInstructionOfAllButtonsEnable(isEnabled);
				}
			});
		}

		@JavascriptInterface
		public void changeEachButtonsStatus(final String buttonsIndexString) {
			((Cocos2dxActivity)Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					// Parses a decimal string such as "5" into the button index passed to native
					// code.
					int buttonsIndex = Integer.valueOf(buttonsIndexString);
					changeInstructionOfSpecifiedButtonsEnable(buttonsIndex);
				}
			});
		}

		@JavascriptInterface
		public void hideDurningEventIcon() {
			((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					hideInstructionOfDurningEventIcon();
				}
			});
		}

		@JavascriptInterface
		public void showDurningEventIcon() {
			((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					showInstructionOfDurningEventIcon();
				}
			});
		}

		@JavascriptInterface
		public void setAdvertisementEvent(final int type) {
			// Called directly on the bridge thread, without switching to the GL thread.
			WebViewController.setAdvertisementEvent(type);
		}

		@JavascriptInterface
		public void didChangeNickName() {
			((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					didChangeNickNameToWeb();
				}
			});
		}

		@JavascriptInterface
		public void deleteSavedStoryData() {
			((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					WebViewController.deleteSavedStoryData();
				}
			});
		}
	}

	// WebViewClient 実装
	class KBWebViewClient extends WebViewClient {

		/**
		 * BASIC認証の処理
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Each HTTP authentication challenge gets the same fixed credentials, whatever the
			// host or realm.
			handler.proceed("YOUR_AUTH_USER","YOUR_AUTH_PASSWORD");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("application://")) {
				if (UtilityAndroid.getParams(url).containsKey("func")) {
			      	shouldStartLoadURL(url);
					return true;
				}
			} else if (url.startsWith("market://")) {
				WelteniaPackageUtil.launchActivity(Cocos2dxHelper.getActivity(), url);
				return true;
			} else if (url.startsWith("http") && !getWebAmebaUrl().equals(Uri.parse(url).getAuthority())) {
				// ゲームのサイト外はブリッジの無いブラウザで開く
				WelteniaPackageUtil.launchActivity(Cocos2dxHelper.getActivity(), url);
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
			// Load errors are passed straight to native code with the WebView's error code.
			didFailLoadWithError(errorCod, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Starts the identifier check by having the page call android.getItem with its stored
			// uuid and iv.
			view.loadUrl("javascript:android.getItem(window.localStorage.getItem('uuid') + '__' + window.localStorage.getItem('iv'));");

			String[] array = url.split("/", 0);

			String check = getWebAmebaUrl();

			// On any other host, or a URL too short to have one, the overlay is removed now; on
			// the game's host it stays until the page calls the bridge's hideFadeView.
			if(array.length <= WebViewController.WEB_VIEW_CHECK_INDEX || !check.equals(array[WebViewController.WEB_VIEW_CHECK_INDEX])) {
				m_fadeView.setVisibility(View.GONE);
			}
		}
	}

}
