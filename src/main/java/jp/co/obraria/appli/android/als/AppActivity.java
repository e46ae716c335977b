/*
 * Hosts the Cocos2d-x game activity and acts as the Java side of its native bridge. Static and
 * instance methods called from native code mostly dispatch onto the UI thread to drive in-app
 * billing, web views, native text inputs, a video player, a global menu and an agreement dialog,
 * while static native methods report outcomes back. onCreate builds a timed splash overlay, the
 * tag-keyed web view and input box registries, push registration and tracking setup. The static
 * _appActivity it stores is dereferenced by every static entry point, so those must not run before
 * onCreate. onActivityResult funnels results from billing, video playback and the compliance
 * screen back to native callbacks.
 */
package jp.co.obraria.appli.android.als;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.weltenia.applauncher.CyLauncher;
import com.weltenia.commons.tracker.WelteniaTrackerWrapper;
import com.weltenia.gcm.WelteniaGCMTokenRegisterManager;
import com.weltenia.fcm.WelteniaFCMUtilities;
import com.smrtbeat.SmartBeat;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.obraria.android.agreement.AgreementDialog;
import jp.co.obraria.android.ls.round.id.Contents;
import jp.co.obraria.android.ls.round.id.Encoder;
import jp.co.obraria.android.ls.round.id.Generator;
import jp.co.obraria.android.ls.round.id.Identify;
import jp.co.obraria.android.ls.round.id.LsidHandler;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.appli.android.als.view.AlsGLSurfaceView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;

/**
 * Implements LsidHandler so that createLSID can hand this activity to the generator and receive
 * the identify through onGenerateIdentify.
 */
public class AppActivity extends Cocos2dxActivity implements LsidHandler{
	/**
	 * Request code for ComplianceActivity; onActivityResult matches it to decide whether to read
	 * the key.intData result extra.
	 */
	public final static int REQUEST_CODE_COMPLIANCE = 1001;
	private static String TAG = "BSA";
	/**
	 * Consumed by onActivityResult: when true, it is cleared and VideoPlayerActivity.PLAYER_STATUS
	 * is passed to the native videoFinished callback.
	 */
	public static boolean IS_PLAYING_VIDEO = false;
	public static boolean IS_FINISH_PUSH_DIALOG = false;
	/**
	 * Hand-off fields: the static billing and purchase entry points store their arguments here and
	 * then post a runnable that reads them on the UI thread.
	 */
	public static String mItemIDs = "";
	public static String mItemId = "";
	public static String mSaveItemIDs = "";
	public static String mPaymentToken = "";
    public static String mOrderId = "";
    public static String mSku = "";
    
    public Animation mFadeOutAnimation;
	public ImageView mSplashImage;
	public LinearLayout mSplashLayout;
	private SharedPreferences sPrefs;
    /**
     * Set in onCreate and returned by getInstance; every static entry point dereferences it.
     */
    static AppActivity _appActivity = null;
    /**
     * -1 means no current web view; removeWebView resets it, and onActivityResult passes it to
     * hideFadeView after a billing result.
     */
    static Long _tagCurrentWebView = (long)-1;
	
	// webViews
	static Map<Long,WebViewController> _webViewHashMap;
	// editTextField
	static Map<Long,InputBoxController> _intputBoxHashMap;
	
	// video_player
	static VideoPlayerActivity _videoPlayerActivity = null;
	/**
	 * Created in onCreate and told about every onPause and onResume.
	 */
	private CyLauncher mLauncher;
	
	// Contents Code
	private static String contentCode = "als";
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Stored before any other setup so that static entry points and runnables posted later
        // find the instance.
        _appActivity = this;

        // Splash
		mSplashLayout = new LinearLayout(this);
 		mSplashLayout.setBackgroundColor(Color.BLACK);

 		mSplashImage = new ImageView(this);
		mSplashImage.setImageResource(R.drawable.lib_social_splash);
 		mSplashImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f));

		// The splash layout is added on top of the content root, so it covers the game view until
		// the delayed runnable hides it.
		ViewGroup _contentRoot = (ViewGroup)findViewById(android.R.id.content);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        
 		mSplashLayout.addView(mSplashImage);
 		_contentRoot.addView(mSplashLayout);
        
 		// After 3000 ms, starts the fade-out animation and sets the splash layout to GONE so it no
 		// longer takes space or touches.
 		new Handler().postDelayed(new Runnable (){
 		    @Override
 		    public void run() {
 		        mSplashLayout.startAnimation(mFadeOutAnimation);
 		        mSplashLayout.setVisibility(View.GONE);
 		    }
 		}, 3000);

        mLauncher = new CyLauncher(this);
		
		ExternalServiceManager.startUpGoogleAnalytics(getIntent());
		
		
		/////////////////////////////////
		//       WebViewController     //
		/////////////////////////////////
		_webViewHashMap = new HashMap<Long,WebViewController>();
		//////////////////////////////////////////
		//        for editTextField             //
		//  for native keyboard in Android.     //
		/////////////////////////////////////////
		_intputBoxHashMap = new HashMap<Long,InputBoxController>();
		
		// ナビゲーションバーを非表示化
		hideNavigationBar();
		
		// Keeps the soft keyboard hidden when the window first gains focus; text inputs opened
		// later bring it up themselves.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startFCM();

		// smart beat
		SmartBeat.enableLogCat();
		// The device UUID from UtilityAndroid becomes the SDK user id.
		String uuid = UtilityAndroid.getUUID();
		SmartBeat.setUserId(uuid);
		
		WelteniaTrackerWrapper.init(getApplicationContext());
		
        // Campaignのセット
		Intent intent = getIntent();
		Uri data = intent.getData();
		// Passes the launch intent's data URI as the campaign; that URI is null when the app was
		// started without one.
		WelteniaTrackerWrapper.setCampaign(data);
    }
    
    /**
     * Passes the activity, which implements LsidHandler, together with the "als" content code
     * wrapped in Contents.
     */
    public void createLSID() {
    	// Contents ID
    	Generator.generate(_appActivity, new Encoder(), new Contents(contentCode));
    }
    
    @Override
    public void onGenerateIdentify(Identify identify) {
		// The identify is turned into a string and forwarded to native code through
		// didCompleteLoadingForLSID.
		String lsRoundIdentify = identify.toString();
		
		// lsid callback
		didCompleteLoadingForLSID(lsRoundIdentify);
    }

    @Override
    public void onPause() {
        super.onPause();
        mLauncher.onPause();
		// WebView.pauseTimers acts on every WebView in the process, so only the one shared web
		// view needs the call; the null check covers the state where no web view was ever opened.
		if (null!=WebViewController.getWebView()) {
			WebViewController.getWebView().pauseTimers();
		}
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mLauncher.onResume();
		if (null!=WebViewController.getWebView()) {
			WebViewController.getWebView().resumeTimers();
		}
		
		// Reapplied on every resume because the system can restore the navigation bar while the
		// activity is in the background.
		hideNavigationBar();
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // UtilityAndroid.app is set here, before the GL view exists, so helpers reached from that
        // view can find the activity.
        UtilityAndroid.app = this;
        
        Cocos2dxGLSurfaceView glSurfaceView = new AlsGLSurfaceView(this);
        // Requests 5-6-5 red, green and blue bits, no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        
        return glSurfaceView;
    }
    
    
    //=========================
    // jni static methods
    //=========================
	public static AppActivity getInstance(){
		// Returns null until onCreate has run.
		return _appActivity;
	}

    public static native void hideLoadingLayer();
    public static native void startGameMain();
    public static native void didCompleteLoadingForLSID(String identify);
    public static native void nativeAgreementCallback(long callback, boolean succeed);
	
	public static String getAppVersion() {
		Context context = AppActivity.getContext().getApplicationContext();
		PackageManager pm = context.getPackageManager();
		// Stays "" when the package lookup fails.
		String versionName = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionName;
	}

    public static String getAppVersionCode() {
        Context context = AppActivity.getContext().getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // Stays 0 when the lookup fails, so the method then returns "0"; a version code of 42
        // comes back as "42".
        int versionCode = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode+"";
    }

	public static void initIab(String itemIDs){
		// Billing setup runs on the UI thread with the item id string stored just above.
		mItemIDs = itemIDs;
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GooglePlay.initIab(_appActivity,mItemIDs);
			}
		});
	}

	public static void buyPoint(String itemId,String payment_token) {
		mItemId = itemId;
		mPaymentToken = payment_token;
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GooglePlay.buyPoint(_appActivity,mItemId,mPaymentToken);
			}
		});
	}

	/**
	 * Captures its final parameter directly instead of going through a static hand-off field.
	 */
	public static void addItemID(final String itemID){
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GooglePlay.addItemID(itemID);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Billing utilities are released before the superclass tears the activity down.
		IabUtilities.getUtilitiesObj().destory();
		super.onDestroy();
	}


	/////////////////////////////////////////////////////
	//                starts webview                   //
	/////////////////////////////////////////////////////

	@SuppressLint("SetJavaScriptEnabled")
	public void openWebview(final String url, final int w,final int h,final int x,final int y,final int deviceW,final int deviceH, long tag,final boolean isAnimated,final boolean withCloseBar,final boolean toShow){

		WebViewController.openWebview(url, w, h, x, y, deviceW, deviceH, isAnimated, withCloseBar, this,toShow,tag);
	}
	
	public void removeWebView(long tag, boolean animated){

		// Every tag-based web view method below uses the same guard, so an unknown tag or an empty
		// registry is silently ignored.
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				_webViewHashMap.remove(tag);
				wvc.removeWebView(animated, this);
				// Resets the current tag to -1 even when the removed tag was not the current one.
				_tagCurrentWebView = (long) -1;
			}
		}
	}
	
	/////////////////////////////////////////////////////
	//                touches webview                  //
	/////////////////////////////////////////////////////
	public void showFadeView(long tag){
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				wvc.showFadeView(this);
			}
		}
	}
	
	/////////////////////////////////////////////////////
	//                touches webview                  //
	/////////////////////////////////////////////////////
	public void hideFadeView(long tag){
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				wvc.hideFadeView(this);
			}
		}
	}
	
	/////////////////////////////////////////////////////
	//                touches webview                  //
	/////////////////////////////////////////////////////
	public void reloadWebView(long tag){
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				wvc.reloadWebView(this);
			}
		}
	}
	
	////////////////////////////////////////////////////////////
	//   web views (Change localStorage on webview of tag)    //
	////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	public void setLocalStorageItem(long tag, String key, String value){
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				wvc.setLocalStorageItem(key, value);
			}
		}
	}
	
	/**************************************************/
	/*            Clear web storage                   */
	/**************************************************/
	public void clearWebStorageData(long tag){
		if (_webViewHashMap != null && _webViewHashMap.size() > 0 && _webViewHashMap.containsKey(tag)) {
			WebViewController wvc = _webViewHashMap.get(tag);
			if (wvc != null) {
				wvc.clearWebStorageData();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//                                         starts editTextField                                             //
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void openEditText(String url,long tag,int fontSize,int w, int h,int x,int y,int intColor,int alignment,boolean isMultiLines,int deviceW,int deviceH){

		InputBoxController _inputBoxController = new InputBoxController();
		// Map.put replaces any controller already registered under this tag.
		_intputBoxHashMap.put(tag, _inputBoxController);


		// Built from position and size; for example, x=10, y=20, w=100, h=30 gives left 10, right
		// 110, bottom 20 and top 50.
		Rect rect = new Rect();
		rect.bottom = y;
		rect.top = y + h;
		rect.left = x;
		rect.right = x + w;
		_inputBoxController.openEditText(url, rect, intColor, fontSize, alignment, isMultiLines, deviceW, deviceH, this);
	}

	public void removeEditText(long tag){
		// An unknown tag does nothing; a known one is unregistered before its view is removed.
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if (ibc != null) {
			_intputBoxHashMap.remove(tag);
			ibc.removeEditText(this);
		}
	}

	public String getEditText(long tag){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		// An unknown tag reads as the empty string.
		if(ibc==null)return "";
		String _text = ibc.getInputString();
		return _text;
	}

	public void setEditText(long tag,String text){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if(ibc==null)return;
		ibc.setInputString(text,this);
	}

	public void setFontColor(long tag,int intColor){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if(ibc==null)return;
		ibc.setFontColor(intColor,this);
	}
	public void hideAllEditText(boolean isHidden){
		// Applies the hidden state to each registered input box; with none registered, nothing
		// happens.
		Set set = _intputBoxHashMap.entrySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			InputBoxController ibc = (InputBoxController)entry.getValue();
			ibc.setTextInputHidden(isHidden,this);
		}
	}
	public void setTextInputHidden(long tag,boolean isHidden){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if(ibc==null)return;
		ibc.setTextInputHidden(isHidden, this);
	}
	public void setWrapEnabled(long tag,boolean isWrapAllowed){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if(ibc!=null) {
			// Sets the controller's flag only; no view call is made here, unlike the other
			// setters.
			ibc.isWrapEnabled = isWrapAllowed;
		}
	}
	public void setTextInputIsEnable(long tag,boolean isEnable){
		InputBoxController ibc = _intputBoxHashMap.get(tag);
		if(ibc==null)return;
		ibc.setTextInputIsEnable(isEnable, this);
	}

	public void startVideoPlayerActivity(String videoPath){
		// Starts the player with request code 0, so its result reaches onActivityResult but skips
		// the compliance branch.
		Intent intent = new Intent(AppActivity.getContext().getApplicationContext(), VideoPlayerActivity.class);
		intent.putExtra("videofilepath", videoPath);
		intent.setAction(Intent.ACTION_VIEW);
		// 動画再生用Activityを起動
		startActivityForResult(intent, 0);
	}
	
	/**************************************************/
	/*            Show skip button on movie           */
	/**************************************************/
	public void showSkipButtonOnMovie(){
		// Wait setting video player activity
		waitSettingVideoPlayerActivity();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_videoPlayerActivity!=null) {
					_videoPlayerActivity.showSkipButton();
				}
			}
		});
	}
	
	/**************************************************/
	/*            Hide skip button on movie           */
	/**************************************************/
	public void hideSkipButtonOnMovie(){
		// Wait setting video player activity
		waitSettingVideoPlayerActivity();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_videoPlayerActivity!=null) {
					_videoPlayerActivity.hideSkipButton();
				}
			}
		});
	}
	
	/**************************************************/
	/*          Wait setting video player activity    */
	/**************************************************/
	public void waitSettingVideoPlayerActivity(){
		// Polls every 50 ms and blocks the calling thread until _videoPlayerActivity is set; an
		// interrupt is logged and the loop keeps waiting.
		while (_videoPlayerActivity==null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// From Activity
	// キー入力はここでは処理しない
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// Returns false without calling super, so neither this activity nor its superclasses
		// handle any key press here, back included.
		return false;
	}
	
	// Pick up response data. From Activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NEWIAB
		if (data!=null) {

			// Get result data
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			String inAppPurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		}
	    //////////////////////////////////////////////////
		//              NEWIAB onActivityResult         //
		//////////////////////////////////////////////////
		if (GooglePlay._sInitIab) {

			try {

				// Runs only once billing is initialized, and then for every result whatever its
				// request code; afterwards it re-enables all global menu buttons and hides the
				// fade view of the current web view, if there is one.
				IabUtilities.getUtilitiesObj().handleInAppResult(requestCode, resultCode, data);
				changeEnableOfAllButtons(true);
				hideFadeView(_tagCurrentWebView);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		///////////////////////////
        //       VideoPlayer     //
        ///////////////////////////
    	if (IS_PLAYING_VIDEO) {
    		// The status is read before the flag is cleared and videoFinished is called.
    		String status = VideoPlayerActivity.PLAYER_STATUS;
    		IS_PLAYING_VIDEO = false;
    		videoFinished(status);
    	}
    	
    	if (requestCode == REQUEST_CODE_COMPLIANCE) {
    		// 未成年チェック
    		// Backing out of the activity leaves no result intent, which counts as a cancel.
    		int getIntData = data == null ? 1 : data.getExtras().getInt("key.intData");

    		// Maps the compliance result 0 to decline, 1 to cancel, 2 to the received check and 3
    		// to dismiss; any other value triggers no callback.
    		if (getIntData == 0) {
    			onDeclineInput();
    			
    		} else if (getIntData == 1) {
    			onCancelInput();
    			
    		} else if (getIntData == 2) {
    			onResponseReceiveCheck();
    			
    		} else if (getIntData == 3) {
    			onDismissCheck();
    		}
    	}
		
    	// Push registration and the hidden navigation bar are reapplied after every returning
    	// activity, whatever its request code.
    	startFCM();
    	hideNavigationBar();
	}
	
    //////////////////////////////////////////////////
	//              Agreement Dialog
	//////////////////////////////////////////////////
	long _agreementDialogCallback = 0;
	public static void showAgreementDialog(long callback){
		
		// The callback is kept on the instance so that the dialog's agree, decline and cancel
		// handlers can pass it back to native code.
		_appActivity._agreementDialogCallback = callback;
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is built first because isAgreed is read from it; when agreement was
				// already given, analytics start and the native callback gets true without showing
				// anything.
				final CustomAgreementDialog dialog = new CustomAgreementDialog(_appActivity, 20140825, _appActivity.getString(R.string.AGREEMENT_DIALOG_URL), true);
				if (dialog.isAgreed()) {
					// EULAにすでに同意済みの場合はそのままコールバックを実行
					// GA初期化
					ExternalServiceManager.initGoogleAnalytics(_appActivity);
					nativeAgreementCallback(_appActivity._agreementDialogCallback, true);
				} else {
					// EULAに同意していない場合はダイアログを表示
					dialog.show();
				}
			}
		});
	}
	
	public void sendFinishTutorial(){
    }
	
	/**
	 * Looks up the price map for the SKU; a RemoteException or JSONException is only logged, and
	 * then no tracking event is sent.
	 */
	public static void sendFinishBilling(String sku, String orderId) {
		
		try {
			// 課金ログ送信
			Map<String, String> itemMap = IabUtilities.getUtilitiesObj().getSkuPrice(sku);
			sendFinishBillingForExternalSDK(sku, orderId, itemMap);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static void sendFinishBillingForExternalSDK(String sku, String orderId, Map<String, String> itemMap)
	{
		// Adjust SDK へ、購入情報を送信
		float itemPrice = 0.0f;
		
		// Without a "price" entry, revenue is reported as 0.
		if (itemMap.containsKey("price"))
		{
			// Keeps the digits and the separators between them, drops every separator but a last
			// one that is not followed by exactly three digits, and reads that one as the decimal
			// point. For example, "$1,234.50", "1.234,50 €" and "1 234,50 €" become "1234.50".
			String itemPriceStr = itemMap.get("price").replaceAll("[^\\d.,]|(?<!\\d)[.,]|[.,](?!\\d)", "");
			itemPriceStr = itemPriceStr.replaceAll("[.,](?=.*[.,]|\\d{3}$)", "").replace(',', '.');
			// The cleaned text is parsed as a double and rounded half up to a whole number, so
			// "1234.50" becomes 1235 and "0.99" becomes 1.
			BigDecimal bg = new BigDecimal(Double.parseDouble(itemPriceStr));
			itemPrice = bg.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
		}
		
		String currencyCode = "";
		// Without a "currency_code" entry, both trackers receive an empty currency.
		if (itemMap.containsKey("currency_code"))
		{
			currencyCode = itemMap.get("currency_code");
		}
		
		// The same rounded price and currency go both to the revenue event and to the transaction
		// record below.
		AdjustEvent event = new AdjustEvent("mjirle");
		event.setRevenue(itemPrice, currencyCode);
		Adjust.trackEvent(event);
		
		WelteniaTrackerWrapper.sendTransaction(orderId, (double)itemPrice, "In-App Store", 0.0, 0.0,
				sku, "", 1L, "アプリ内課金", currencyCode);
	}
	
	public static void removePurchaseInfoFromDB(String orderId, String sku) {
		
		// Stored in static fields for the UI-thread runnable, which passes only the order id on.
		mOrderId = orderId;
		mSku = sku;
		
		_appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GooglePlay.removePurchaseInfoFromDB(mOrderId);
			}
		});
	}
	
    // Global Menu
    public void showGlobalMenu(int deviceWidth, int deviceHeight) {
    	// The global menu methods here only delegate to GlobalMenuController, passing this
    	// activity where it needs a context.
    	GlobalMenuController.showGlobalMenu(deviceWidth, deviceHeight, this);
    }
    
    public void hideGlobalMenu() {
    	GlobalMenuController.hideGlobalMenu(this);
    }
    
    public void changeEnableOfAllButtons(boolean isEnabled) {
    	GlobalMenuController.changeEnableOfAllButtons(isEnabled);
    }
    
    public void changeEnableOfSpecifiedButtons(int buttonsIndex) {
    	GlobalMenuController.changeEnableOfSpecifiedButtons(buttonsIndex);
    }
    
    public void showIconOfDurningEvent() {
    	GlobalMenuController.showIconOfDurningEvent();
    }
    
    public void hideIconOfDurningEvent() {
    	GlobalMenuController.hideIconOfDurningEvent();
    }
    
    
    private void startFCM() {
    	try {
			// Registers for push messages with the UUID passed twice, plus the DUUID; any
			// exception is logged, so registration failures never stop onCreate or
			// onActivityResult.
			WelteniaFCMUtilities.runFCM(this, new WelteniaGCMTokenRegisterManager(
					UtilityAndroid.getUUID(),
					UtilityAndroid.getUUID(),
					UtilityAndroid.getDUUID(),
					false));

		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // ナビゲーションバーを非表示化
	public void hideNavigationBar(){
		// ナビゲーションバーを非表示にする
		getWindow().getDecorView().setSystemUiVisibility(
				  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // レイアウトをナビゲーションバーの大きさ分広げてレイアウトを行う
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // ナビゲーションバーを非表示にします
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);
	}

	/**
	 * The result comes back through onActivityResult under REQUEST_CODE_COMPLIANCE.
	 */
	public void showMinorsInputDialog() {
	    // インテントのインスタンス生成
	    Intent intent = new Intent(AppActivity.getContext().getApplicationContext(), ComplianceActivity.class);
	    // 次画面のアクティビティ起動
	    startActivityForResult(intent, REQUEST_CODE_COMPLIANCE);
	}

	/**
	 * Forwards the event fields unchanged to the tracker wrapper.
	 */
	public void sendGoogleAnalytics(String category, String action, String label, int value) {
		WelteniaTrackerWrapper.sendEvent(category, action, label, value);
	}
	
	/**
	 * Compliance-screen callbacks into native code, chosen by the key.intData value in
	 * onActivityResult.
	 */
	public static native void onDismissCheck();

	public static native void onResponseReceiveCheck();

	public static native void onCancelInput();

	public static native void onDeclineInput();
	
	public static native void videoFinished(String status);
	
	/**
	 * Reports each outcome of the agreement dialog to native code through the callback stored by
	 * showAgreementDialog, then hides the navigation bar again.
	 */
	static class CustomAgreementDialog extends AgreementDialog {

		/**
		 * Kept so that tapped links can be opened with the context the dialog was built with.
		 */
		private Context mContext;
		
		public CustomAgreementDialog(Context context, int eulaVersion,
				String eulaUrl, boolean forceAgree) {
			super(context, eulaVersion, eulaUrl, forceAgree);
			mContext = context;
	}
		
		public CustomAgreementDialog(Context context, int eulaVersion,
				String eulaUrl, boolean forceAgree, String title,
				String agree, String decline) {
			super(context, eulaVersion, eulaUrl, forceAgree, title, agree, decline);
			mContext = context;
		}


		/**
		 * Agreement starts analytics and reports true on the UI thread; decline and cancel report
		 * false directly on whatever thread calls them.
		 */
		@Override
		public void onAgree() {
			super.onAgree();
			_appActivity.runOnUiThread(new Runnable() {
				@Override public void run() {
					// GA開始
					ExternalServiceManager.initGoogleAnalytics(_appActivity);
					nativeAgreementCallback(_appActivity._agreementDialogCallback, true);
					_appActivity.hideNavigationBar();
				}
			});
		} 
		 
		@Override
		public void onDecline() {
			super.onDecline();
			nativeAgreementCallback(_appActivity._agreementDialogCallback, false);
			_appActivity.hideNavigationBar();
		}

		@Override
		public void onCancel() {
			super.onCancel();
			nativeAgreementCallback(_appActivity._agreementDialogCallback, false);
			_appActivity.hideNavigationBar();
		}
		
		/**
		 * ダイアログ内のリンクが押されたときのコールバック
		 */
		@Override
		public boolean onUrlLinkTapped(WebView view, String url) {
			// Opens the tapped URL with an ACTION_VIEW intent through the stored context and
			// returns true.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);
			return true;
		}		
	}
}
