/*
 * Application start-up that wires up the analytics and crash tools before any activity runs. It
 * initialises the tracker with three IDs, starts a SmartBeat session, configures Adjust for
 * production, and sends one Adjust event at each process start. It then registers lifecycle
 * callbacks so that every activity's resume and pause reach Adjust.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import jp.co.obraria.appli.android.als.aid.WelteniaAID;
import com.weltenia.commons.log.WelteniaDLog;
import com.weltenia.cybirdid.ObrariaCommonUserId;
import com.weltenia.did.WelteniaDID;
import com.weltenia.track.WelteniaTracker;
import com.smrtbeat.SmartBeat;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Init WelteniaTracker.
		WelteniaTracker.initializeSharedInstance(this, getOldUUID(), getUUID(), getDUUID());

		// Call SmartBeat.initAndStartSession.
		SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
		
		//Adjustの設定
		String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = "production";
        AdjustConfig config = new AdjustConfig(this, appToken, environment);
        Adjust.onCreate(config);
        
        //Adjustイベント送信
        AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
        // Runs in Application.onCreate, so the event is sent each time the process starts, not
        // only on first install.
        Adjust.trackEvent(event);
        
        //Adjust用
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

	}

    /**
     * Only resume and pause are forwarded, because those are the callbacks Adjust needs to track
     * sessions; the others are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

	/**
	 * UUID取得
	 * @return UUID
	 */
	public String getUUID() {
		String uuid = null;
		try{			
			// Any exception is logged and null is returned instead of being thrown.
			uuid = WelteniaAID.getWelteniaAID(this);
		}catch(Exception e){
			WelteniaDLog.e("demoapp", e.toString());
		}
		return uuid;
	}
	
	/**
	 * 旧UUID取得
	 * @return 旧UUID
	 */
	public String getOldUUID() {
		String uuid = null;
		try{			
			uuid = ObrariaCommonUserId.get(this);
		}catch(Exception e){
			WelteniaDLog.e("demoapp", e.toString());
		}
		return uuid;
	}

	/**
	 * DUUID取得
	 * @return DUUID
	 */
	public String getDUUID() {
		// Unlike the other two getters, this one has no try block, so an exception here propagates
		// out of onCreate.
		return WelteniaDID.get(this);
	}

}
