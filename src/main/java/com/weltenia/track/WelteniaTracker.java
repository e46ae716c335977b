/*
 * Collects app, device, locale and identifier data into maps and posts them to collection
 * endpoints, either directly (init, scheme, id, end, token) or by first writing encrypted record
 * files into a private directory and submitting them later. One shared instance is built by
 * initializeSharedInstance. On an Application context it registers a lifecycle listener that calls
 * sendInit on every activity creation, startTrack when the first activity starts and endTrack when
 * the last one stops. Network and file work is queued on publishExecutor, which by default runs
 * one task at a time, so stacking, submitting and deleting record files never interleave.
 * Per-application sessions live in a static weak map, and the last end-session id and time stay in
 * shared preferences until a scheme post gets status 200.
 */
package com.weltenia.track;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.weltenia.track.aes.AES;
import com.weltenia.track.aes.AESUtility;
import com.weltenia.track.http.OutputSource;
import com.weltenia.track.http.ParamHandler;
import com.weltenia.track.http.Request;
import com.weltenia.track.http.Response;
import com.weltenia.track.http.UrlConnectionHttpHandler;
import com.weltenia.track.log.WelteniaDLog;
import com.weltenia.track.model.CustomParamModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Weltenia 解析用にトラッキング・集計を行う２
 */
public class WelteniaTracker implements TrackSender {

	/**
	 * Value a caller can pass as the platform argument of sendTokenToTOKI.
	 */
	public static final String REQUEST_TOKI_PARAM_PRATFORM_FB = "Facebook";
	/**
	 * Used both as the log tag and as the trace name for the token request and response.
	 */
	public static final String TOKI_TAG = "TOKI";
    private static final String TAG = "WelteniaTrack";
	/**
	 * Assigned by initializeSharedInstance and null until then, so sharedInstance() and the
	 * lifecycle listener depend on initialization having run first.
	 */
	private static WelteniaTracker sharedInstance;

	/**
	 * Sessions keyed by application context. The weak keys let an entry go once its context is
	 * collected, and the synchronized wrapper covers access from the main thread and from executor
	 * tasks.
	 */
	private static final Map<Context, Session> sessions = Collections.synchronizedMap(new WeakHashMap<Context, Session>());
	/**
	 * Holds the listing from the most recent searchForTrackingData call, which overwrites it every
	 * time.
	 */
	private static String[] trackingDataFileList = null;
	
    // custom parameter definition
	public static final String WelteniaTrackingCustom1 = "custom01";
	/**
	 * These values are the JSON keys that custom records carry, e.g. {"custom01": "x"}.
	 */
	public static final String WelteniaTrackingCustom2 = "custom02";
	public static final String WelteniaTrackingCustom3 = "custom03";
	public static final String WelteniaTrackingCustom4 = "custom04";
	public static final String WelteniaTrackingCustom5 = "custom05";
	public static final String WelteniaTrackingCustom6 = "custom06";
	public static final String WelteniaTrackingCustom7 = "custom07";
	public static final String WelteniaTrackingCustom8 = "custom08";
	public static final String WelteniaTrackingCustom9 = "custom09";
	public static final String WelteniaTrackingCustom10 = "custom10";
	
	
    /**
     * Because the default is null, no "category" key is sent until setCategory stores a non-empty
     * value.
     */
    private final String DEFAULT_CATEGORY = null;
    private String mCategory = DEFAULT_CATEGORY;
    
    private final LAUNCHER_TYPE DEFAULT_LAUNCHER_TYPE = LAUNCHER_TYPE.list;
    /**
     * Starts as nill. getLauncherType turns nill into DEFAULT_LAUNCHER_TYPE the first time it is
     * read.
     */
    private LAUNCHER_TYPE mType = LAUNCHER_TYPE.nill;

    public enum LAUNCHER_TYPE {
    	list,
    	banner,
    	nill,
    }

    /**
     * The app fields are final and set once in the constructor. A failed package lookup leaves
     * them "" or 0.
     */
    private final String appVersion;
    private final String appPackageName;
    private final int appVersionNumber;
    private final int appTargetSdkVersion;
    /**
     * The private directory holding stacked record files, one record per file. Every stack,
     * submit, delete and size-check method works on this path.
     */
    private final String trackFilePath;
    
    private ParamHandler paramHandler;
    /**
     * Runs all network posts and record-file work off the calling thread.
     */
    private Executor publishExecutor;

    /**
     * The per-instance session, started in the constructor. It is separate from the per-context
     * entry that startSession and endSession manage.
     */
    private Session session = null;
	private String mUUID = null;
	private String mDUUID = null;
	private String mAUUID = null;
	private boolean mOptout = false; // 解析OFFにする場合はtrueをセット
	
	private Context mContext;
	
	// tracking data delayed time
	private int mSendTrackDelayedTime = 8000;
	// tracking data storage area max size
	private int mTrackerDataMazSize = 64 * 1024;
	
    /**
     * initialize
     * @return instance
     */
	public static WelteniaTracker initializeSharedInstance(Context context, final String uuid, final String auuid, final String duuid) throws IllegalArgumentException {
		// The new instance is stored before the identifiers are checked, so a call that throws has
		// still replaced the shared instance.
		sharedInstance = new WelteniaTracker(context);

		// check mandatory parameters
		if (auuid == null || duuid == null) {
			throw new IllegalArgumentException("uuid(s) is null.");
		}
        sharedInstance.setAUUID(auuid);
        sharedInstance.setDUUID(duuid);
        sharedInstance.setUUID(uuid);
		// Lifecycle callbacks exist only from API 14 and only on an Application. With any other
		// context no listener is registered, and sendInit, startTrack and endTrack run only when
		// called directly.
		if (context instanceof Application && Build.VERSION.SDK_INT >= 14) {
			((Application) context).registerActivityLifecycleCallbacks(new ActivityLifeCycleListener());
		}

		return sharedInstance;
	}

	/**
	 * return instance
	 * @return instance
	 */
    public static WelteniaTracker sharedInstance() {
        // Returns null until initializeSharedInstance has run.
        return sharedInstance;
    }

    /**
     * append model info to Map
     * @param map
     */
    public void appendModelInformation(Map<String, Object> map) {
    	// Each value is wrapped by appendListDatatoMap as a one-element list, e.g. "osversion":
    	// [{"value": "14", "time": "yyyy-MM-dd HH:mm:ss"}].
    	appendListDatatoMap(map, "devicename", Build.MODEL);
    	appendListDatatoMap(map, "osversion", Build.VERSION.RELEASE);
    }

    /**
     * append os info to Map
     * @param map
     */
    public void appendOSInfomation(Map<String, Object> map) {
    	map.put("os", "Android");
    }
    
    /**
     * append locale and time zone info to Map
     * @param map
     * @param isTimeAndValue
     */
    public void appendLocaleInformationValue(Map<String, Object> map, boolean isTimeAndValue) {
		// Builds "<zone id> (<display name>) offset <raw offset in ms>". For a zone nine hours
		// ahead of UTC the offset part reads 32400000 (9 × 3600000).
		StringBuilder gmt = new StringBuilder();
        gmt.append(TimeZone.getDefault().getID()).append(" (")
                .append(TimeZone.getDefault().getDisplayName(Locale.US)).append(") offset ")
                .append(TimeZone.getDefault().getRawOffset());
        
        // The init map uses the list-of-value-and-time form (true). The scheme, id and token maps
        // use plain strings (false).
        if (isTimeAndValue) {
            appendListDatatoMap(map, "timezone", gmt.toString());
            appendListDatatoMap(map, "language", Locale.getDefault().toString());
        } else {
        	map.put("timezone", gmt.toString());
        	map.put("language", Locale.getDefault().toString());
        }
    }
    
    /**
     * append app, device identifier info to Map
     * @param map
     */
    public void appendUniqId(Map<String, Object> map) {
		// set PID
    	map.put("pid", mContext.getApplicationContext().getPackageName());
		// set DUUID
    	map.put("duuid", getDUUID());
		// set AUUID
    	map.put("auuid", getAUUID());
		// set UUID
		if (getUUID() != null) {
	    	// "uuid" is optional; the other three identifier keys are always written, even when
	    	// their values are null.
	    	map.put("uuid", getUUID());
		}
    }
    
    /**
     * append LAUNCHER_TYPE info to Map
     * @param map
     */
    public void appendLauncherType(Map<String, Object> map) {
    	// A null type means the stored launcher type decides the value.
    	appendLauncherType(map, null);
    }

    /**
     * append LAUNCHER_TYPE info to Map
     * @param map
     * @param type
     */
    public void appendLauncherType(Map<String, Object> map, String type) {
    	// set type
        String launcherType = type;
    	// An explicit type is written as given, e.g. "end", "id", "multi" or a stacked type such
    	// as "custom". Only a null type falls back to the stored launcher type, mapped to "list"
    	// or "banner".
    	if (getLauncherType() == LAUNCHER_TYPE.nill) {
	    	launcherType = "list";
    	}
    	else if (launcherType == null) {
	    	if (getLauncherType().equals(LAUNCHER_TYPE.list)) {
		    	launcherType = "list";
	    	}
	    	else if (getLauncherType().equals(LAUNCHER_TYPE.banner)) {
		    	launcherType = "banner";
	    	}
    	}
    	map.put("type", launcherType);
        
        // set category value
        if (getCategory() != null && !getCategory().equals("")) {
        	// The category is added only when it is non-null and non-empty.
        	map.put("category", getCategory());
        }
    }

    public void appendInstallReferrer(Map<String, Object> map) {
        // The referrer comes from InstallReferrerReceiver. When present it is sent as a {value,
        // time} map stamped with the current time by setData.
        String referrer = InstallReferrerReceiver.getAndClearCampaign(mContext);
        if (referrer != null) {
            WelteniaDLog.d("DEBUG", "installReferrer: " + referrer);
            map.put("referrer", setData(referrer));
        }
    }

    /**
     * append app info to Map
     * @param map
     */
    public void appendAppInformation(Map<String, Object> map) {
    	// "appversion" is the version name string and "buildversion" the integer version code.
    	map.put("appversion", appVersion);
    	map.put("buildversion", appVersionNumber);
    }

    /**
     * append sessionID info to Map
     * @param map
     */
    public void appendSessionId(Map<String, Object> map) {
        // The instance session and the per-context session both write the same "startsession" key.
        String instanceSessionId = null;
        if (session != null) {
            instanceSessionId = session.getId();
        }

    	String globalSessionId = null;
        // getSession looks up by application context, and startSession stores by application
        // context, so both refer to the same entry.
        Session globalSession = getSession(mContext);
        if (globalSession != null) {
        	globalSessionId = globalSession.getId();
        }
        
        if (instanceSessionId != null) {
        	map.put("startsession", instanceSessionId);
        }
        // The per-context id is written second. When both sessions exist it wins: instance "a" and
        // context "b" give startsession "b".
        if (globalSessionId != null) {
        	map.put("startsession", globalSessionId);
        }
    }

    /**
     * start tracking
     */
    public void startTrack(Context context) {
    	// When opted out, no session is started and nothing is queued.
    	if (isOptout()) {
    		return;
    	}
    	
    	// The session is started first because sendScheme builds its map synchronously on this
    	// thread, so the scheme record already carries the new session id.
    	startSession(context);
    	sendScheme();
    	
		// Delay and send Tracking Data.
		Handler handler = new Handler();
        // After the delay the work moves to the executor, keeping file I/O off the Looper thread.
        // The size check runs before the bulk submit, so an oversized stack is deleted rather than
        // sent.
        handler.postDelayed(new Runnable() {
        	public void run() {
        		publishExecutor.execute(new Runnable() {
					@Override
					public void run() {
			    		checkTrackingDataSize(trackFilePath);
			    		submitAllStackTrackData(trackFilePath, WelteniaTracker.this);
					}
				});
           }
        }, mSendTrackDelayedTime);
    }
    
    /**
     * end tracking
     */
	public void endTrack(Context context) {
    	if (isOptout()) {
    		return;
    	}
    	
		// endSession returns null when no session exists. A null id is then stored, and
		// appendEndSession later skips it.
		String sessionid = endSession(context);
		// The end data is written to preferences before the end record is queued, so the next
		// scheme post carries endsession and endtime until a 200 response removes them.
		stackEndSessionData("endsessiondata", sessionid);
		// sendEndSessionId reads the "iesdata" preferences, which resolve to the same file as
		// "endsessiondata", so it sees the values stored just above.
		sendEndSessionId(this);
    }
    
    /**
     * get Auid
     * @return Auid
     */
	private String getAUUID() {
		return mAUUID;
	}

    /**
     * set Auid
     * @param mAUUID
     */
	public void setAUUID(String mAUUID) {
		this.mAUUID = mAUUID;
	}
	
    /**
     * get Uuid
     * @return Uuid
     */
	private String getUUID() {
		return mUUID;
	}

    /**
     * set Uuid
     * @param mUUID
     */
	public void setUUID(String mUUID) {
		this.mUUID = mUUID;
	}

	/**
	 * get Duid
	 * @return Duid
	 */
	private String getDUUID() {
		return mDUUID;
	}
	
	/**
	 * set Duid
	 * @param mDUUID
	 */
	public void setDUUID(String mDUUID) {
		this.mDUUID = mDUUID;
	}
	
	/**
	 * whether send tracking data for 'opt out'
	 * @return true when opted out
	 */
	public boolean isOptout() {
		// The flag is checked when a call begins. Tasks already queued run even if it is set
		// later.
		return mOptout;
	}
	
	/**
	 * when don't send tracking data, then you set "true" to this method
	 * @param mOptout
	 */
	public void setOptout(boolean mOptout) {
		this.mOptout = mOptout;
	}

	/**
     * send init data
     */
    public void sendInit() {
    	if (isOptout()) {
    		return;
    	}
    	
        WelteniaDLog.d(TAG, "start sendInit()");
        
        // The record is built on the caller's thread, so the identifiers, locale and referrer are
        // captured at call time, not when the task runs.
        final Map<String, Object> record = createInitParam();
        publishExecutor.execute(new Runnable() {
			@Override
			public void run() {
                OutputSource source = new OutputSource() {
                    @Override
                    public void writeTo(OutputStream stream) throws IOException {
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                        paramHandler.writeMap(mContext,writer, 5, record, "KkHpaHXowW.der");
                        TrackerLogger.traceRequest("init", 5, record, appPackageName, appTargetSdkVersion);
                    }
                };
                try {
                    Request request = new Request(new URL("https://collect.tracking.example/init"), "POST", null, source, null);
                    UrlConnectionHttpHandler httpHandler = new UrlConnectionHttpHandler();
                    // A failed init post is only logged. Init records are neither stacked nor
                    // retried.
                    Response response = httpHandler.execute(request, Consts.getUserAgent());
                    TrackerLogger.traceResponse("init", response, appPackageName, appTargetSdkVersion);
                } catch (MalformedURLException e) {
                    WelteniaDLog.e(TAG, e.toString());
                } catch (IOException e) {
                    WelteniaDLog.e(TAG, e.toString());
                }
			}
		});
    }


	/**
	 * カスタムトラッキング 
	 * Type = custom
	 * @param record
	 * @throws IllegalArgumentException
	 */
	public void sendCustomTrack(final Map<String, Object> record) throws IllegalArgumentException {
    	// The opt-out state is read once, before any validation.
    	boolean isTargetOptout = isOptout();
    	try {
	    	// At most 10 entries pass. A larger record is dropped without an exception, and
	    	// nothing is queued.
	    	if (!isTargetOptout && record.size() < 11) {
	    		for ( Map.Entry<String, Object> entry : record.entrySet() ) {
	    			Class<?> clazz = this.getClass();
	    			// Each key must equal one of the ten constant values. Any other key throws,
	    			// and the catch below logs it, so the caller never receives the exception
	    			// despite the throws clause; e.g. {"custom01": 1, "note": 2} is logged and
	    			// nothing is queued.
	    			boolean isValid = false;
	    	    	for ( int i = 1; i < 11; i++ ) {
	    		    	// The allowed keys are read by reflection from the constants
	    		    	// WelteniaTrackingCustom1 to WelteniaTrackingCustom10. Renaming those fields or
	    		    	// changing the loop bound changes which keys are accepted.
	    		    	Field fld = clazz.getDeclaredField("WelteniaTrackingCustom" + i);
	    	    		// The fields are static, so the object passed to get is ignored.
	    	    		String f = (String) fld.get(clazz);
	    	    		if (f.equals(entry.getKey())) {
	    	    			isValid = true;
	    	    		}
	    	    	}
	    	    	if (!isValid) {
	    	    		throw new IllegalArgumentException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
	    	    	}
	    		}
				// The task is queued only after every key has passed the check.
				publishExecutor.execute(new Runnable() {
					@Override
					public void run() {
		        		// With HTML escaping disabled, characters such as < > = & stay literal in
		        		// the stored JSON.
		        		Gson g = new GsonBuilder().disableHtmlEscaping().create();
		        		// The record is written to a file before it is sent. If the post fails,
		        		// the file stays and is included in the next startTrack bulk submit; only
		        		// a server reply listing its requestid deletes it.
		        		String requestid = stackTrackData(trackFilePath, g.toJson(record), "custom");
		        		submitStackTrackData(trackFilePath, WelteniaTracker.this, requestid);
					}
				});
	    	}
    	} catch (Exception e) {
    		WelteniaDLog.e(TAG, e.toString());
    	}
    }
    
	/**
	 * カスタムトラッキング 
	 * Type = custom
	 * @param record
	 * @throws IllegalArgumentException
	 */
	@Deprecated
	public void sendCustomTrack2(final Map<String, Object> record) throws IllegalArgumentException {
    	// The flow and key check match sendCustomTrack; only the entry-count bound differs.
    	boolean isTargetOptout = isOptout();
    	try {
	    	if (!isTargetOptout && record.size() < 21) {
	    		for ( Map.Entry<String, Object> entry : record.entrySet() ) {
	    			Class<?> clazz = this.getClass();
	    			boolean isValid = false;
	    	    	for ( int i = 1; i < 11; i++ ) {
	    		    	Field fld = clazz.getDeclaredField("WelteniaTrackingCustom" + i);
	    	    		String f = (String) fld.get(clazz);
	    	    		if (f.equals(entry.getKey())) {
	    	    			isValid = true;
	    	    		}
	    	    	}
	    	    	if (!isValid) {
	    	    		throw new IllegalArgumentException("Please use WelteniaTrackingCustom1~WelteniaTrackingCustom10 key(s).");
	    	    	}
	    		}
				publishExecutor.execute(new Runnable() {
					@Override
					public void run() {
		        		Gson g = new GsonBuilder().disableHtmlEscaping().create();
		        		String requestid = stackTrackData(trackFilePath, g.toJson(record), "custom");
		        		submitStackTrackData(trackFilePath, WelteniaTracker.this, requestid);
					}
				});
	    	}
    	} catch (Exception e) {
    		WelteniaDLog.e(TAG, e.toString());
    	}
    }
    
    /**
	 * 課金トラッキング 
	 * Type = In-app Billing
     * @param record
     */
    public void sendPurchaseTrack(final Map<String, Object> record) {
    	if (isOptout()) {
    		return;
    	}
    	
		// Purchase records skip any key check and are stacked with type "In-app Billing", then
		// sent as a single record.
		publishExecutor.execute(new Runnable() {
			@Override
			public void run() {
        		Gson g = new GsonBuilder().disableHtmlEscaping().create();
        		String requestid = stackTrackData(trackFilePath, g.toJson(record), "In-app Billing");
        		submitStackTrackData(trackFilePath, WelteniaTracker.this, requestid);
			}
		});
    }
    
	/**
	 * 全トラッキングデータ送信 
	 * @param trackRecord
	 */
	@Override
	public void sendTrack(Collection<TrackerInfo> trackRecord) {
        // execute track
		for (final TrackerInfo info : trackRecord) {
            OutputSource source = new OutputSource() {
                @Override
                public void writeTo(OutputStream stream) throws IOException {
                    Map<String, Object> record = info.getTrackData();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                    paramHandler.writeMap(mContext,writer, 5, record, "KkHpaHXowW.der");
                    TrackerLogger.traceRequest("track", 5, record, appPackageName, appTargetSdkVersion);
                }
            };
            try {
                Request request = new Request(new URL("https://collect.tracking.example/track"), "POST", null, source, null);
                UrlConnectionHttpHandler httpHandler = new UrlConnectionHttpHandler();
                Response response = httpHandler.execute(request, Consts.getUserAgent());
                // apply values
                Gson g = new GsonBuilder().disableHtmlEscaping().create();
				// The response body is parsed as a JSON object. Only status "ok" together with a
				// "requestid" list leads to deletions, e.g. {"status": "ok", "requestid": ["r1"]}
				// deletes the stacked file whose second line is r1.
				Map<String, Object> afterMap = g.fromJson(response.body, Map.class);
                if (afterMap != null && "ok".equals(afterMap.get("status"))) {
                	@SuppressWarnings("unchecked")
					List<String> requestids = (List<String>) afterMap.get("requestid");
                	if (requestids != null) {
	                	for (String requestid : requestids) {
	                		deleteStackTrackData(trackFilePath,requestid);
	                	}
                	}
                } else {
                	// On any other status the stacked files remain, so they are sent again in the
                	// next bulk submit.
                	WelteniaDLog.e(TAG, "send custom track data onFailuer:  " + response.body);
                }
                TrackerLogger.traceResponse("track", response, appPackageName, appTargetSdkVersion);
            } catch (MalformedURLException e) {
                WelteniaDLog.e(TAG, e.toString());
            } catch (IOException e) {
                WelteniaDLog.e(TAG, e.toString());
            } catch (JsonSyntaxException e) {
                WelteniaDLog.e(TAG, e.toString());
            }
		}
    }
	
	
    /**
     * send m2m or tel No Data
     * @param customParamModel
     */
    public void sendId(CustomParamModel customParamModel) {
    	if (isOptout()) {
    		return;
    	}
    	// A null model sends nothing. Otherwise the id record is posted directly and never
    	// stacked.
    	if (customParamModel != null) {
            WelteniaDLog.d(TAG, "start sendInit()");
	        // The record carries type "id" and places the model's parameters under "custom".
	        final Map<String, Object> record = createIdParam(customParamModel);
	        publishExecutor.execute(new Runnable() {
				@Override
				public void run() {
	        	    OutputSource source = new OutputSource() {
	                    @Override
	                    public void writeTo(OutputStream stream) throws IOException {
	                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
	                        paramHandler.writeMap(mContext,writer, 5, record, "KkHpaHXowW.der");
	                        TrackerLogger.traceRequest("id", 5, record, appPackageName, appTargetSdkVersion);
	                    }
	                };
	                try {
	                    Request request = new Request(new URL("https://collect.tracking.example/id"), "POST", null, source, null);
	                    UrlConnectionHttpHandler httpHandler = new UrlConnectionHttpHandler();
	                    Response response = httpHandler.execute(request, Consts.getUserAgent());
	                    TrackerLogger.traceResponse("id", response, appPackageName, appTargetSdkVersion);
	                } catch (MalformedURLException e) {
	                    WelteniaDLog.e(TAG, e.toString());
	                } catch (IOException e) {
	                    WelteniaDLog.e(TAG, e.toString());
	                }
				}
			});
    	}
    }
    
    public String getDefaultCategory() {
    	return DEFAULT_CATEGORY;
    }
    
    public String getCategory() {
    	return mCategory;
    }
    
    public void setCategory(String mCategory) {
    	this.mCategory = mCategory;
    }
    
    public LAUNCHER_TYPE getDefaultLauncherType() {
    	return DEFAULT_LAUNCHER_TYPE;
    }
    
    public void setLauncherType(LAUNCHER_TYPE mType) {
    	this.mType = mType;
    }
    
    /**
     * Reading replaces nill with the default and stores it, so nill set through setLauncherType
     * becomes "list" on the next read.
     */
    public LAUNCHER_TYPE getLauncherType() {
    	if (mType == LAUNCHER_TYPE.nill) {
    		mType = getDefaultLauncherType();
    	}
    	return mType;
    }
    
    public void setSendTrackDelayedTime(int time) {
    	mSendTrackDelayedTime = time;
    }
    
    /**
     * 一時保存に利用するトラッキングデータのストレージ上限サイズをbyte単位でセットする
     * デフォルトは65536(64kbyte)
     * @param trackerDataMazSize
     */
    public void setTrackerDataMazSize(int trackerDataMazSize) {
    	// Compared with >= against the total byte size of the stacked files.
    	mTrackerDataMazSize = trackerDataMazSize;
    }
    
    
    /**
     * constructer
     * @param context
     */
    private WelteniaTracker(Context context) {
    	// getDir creates the private directory if it is absent and returns it.
    	trackFilePath = context.getDir("tD2uq", Context.MODE_PRIVATE).getAbsolutePath();
    	mContext = context.getApplicationContext();
        
        // A WebView is created here when no user agent is cached yet, so the first initialization
        // should run on the main thread.
        setUserAgent(context);
        String version = "";
        String pName = "";
        int versionNumber = 0;
        int target = 0;
        // If any lookup fails, the defaults "" and 0 set above are kept.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
            versionNumber = pInfo.versionCode;
            
            target = context.getApplicationInfo().targetSdkVersion;
            pName = mContext.getApplicationContext().getPackageName();
        } catch (Exception e) {
        	WelteniaDLog.e(TAG, e.toString());
        }
        if (session == null) {
            session = new Session();
        }
        // The instance session starts at construction, independent of the lifecycle-driven
        // startSession.
        session.start();

        appVersion = version;
        appVersionNumber = versionNumber;
        appTargetSdkVersion = target;
        appPackageName = pName;
        paramHandler  = new ParamHandler();
        try {
        	// If executor creation throws, the error is only logged.
        	publishExecutor = getDefaultPublishExecutor();
        } catch (Exception e) {
        	WelteniaDLog.e(TAG, e.toString());
        }
        
    }
    
    /**
     * One thread runs the tasks one at a time, so stacked-file reads, writes and deletes never
     * overlap. The method is protected so a subclass can supply another executor.
     */
    protected Executor getDefaultPublishExecutor() throws Exception {
    	// Execute tasks one at a time.
        return Executors.newSingleThreadExecutor();
    }

    
    /**
     * set userAgent
     * @param context
     */
    private static void setUserAgent(Context context) {
        // The user agent is cached in Consts, so the WebView is built at most once while the value
        // stays set.
        if (Consts.getUserAgent() == null) {
	        WebView webView = new WebView(context.getApplicationContext());
	        Consts.setUserAgent(webView.getSettings().getUserAgentString());
        }
    }
    
    private SharedPreferences getSharedPreference(Context context){
    	return getSharedPreference(context, null);
    }

    // all stacked data shares one preference file; the filename is not used
    private SharedPreferences getSharedPreference(
            Context context, 
            String filename){
    	// Every caller shares this one preference file, so different filename arguments still read
    	// and write the same "endsession" and "endtime" keys.
    	return context.getSharedPreferences("weltenia_trac_info", Context.MODE_PRIVATE);
    }
    
    /**
     * create int Data Map
     * @return Map<String, Object>
     */
    private Map<String, Object> createInitParam() {
   	
    	// init map
        Map<String, Object> map = new HashMap<String, Object>();
        
        // The init map holds the launcher type, identifiers, the list form of timezone and
        // language, the referrer, model, OS and app version.
        appendLauncherType(map);
        appendUniqId(map);
        appendLocaleInformationValue(map, true);
        appendInstallReferrer(map);
        appendModelInformation(map);
        appendOSInfomation(map);
        appendAppInformation(map);
        
        return map;
    }
    
    /**
     * send scheme data
     */
    private void sendScheme() {
		WelteniaDLog.d(TAG, "start sendScheme()");
		
		// As in sendInit, the map is built on the caller's thread before the task is queued.
		final Map<String, Object> record = createSchemeParam();
		publishExecutor.execute(new Runnable() {
			@Override
			public void run() {
				OutputSource source = new OutputSource() {
					@Override
					public void writeTo(OutputStream stream) throws IOException {
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
						paramHandler.writeMap(mContext,writer, 4, record, "KkHpaHXowW.der");
						TrackerLogger.traceRequest("scheme", 4, record, appPackageName, appTargetSdkVersion);
					}
				};
				try {
					Request request = new Request(new URL("https://collect.tracking.example/scheme"), "POST", null, source, null);
					UrlConnectionHttpHandler httpHandler = new UrlConnectionHttpHandler();
					Response response = httpHandler.execute(request, Consts.getUserAgent());
					// Only status 200 clears the stored end-session values. Any other status keeps
					// them, so the next scheme post sends them again.
					if(response.statusCode == 200){
						getSharedPreference(mContext).edit()
							.remove("endsession")
							.remove("endtime")
							.apply();
					}
					TrackerLogger.traceResponse("scheme", response, appPackageName, appTargetSdkVersion);
				} catch (Exception e) {
					WelteniaDLog.e(TAG, e.toString());
				}
			}
		});
	}
    
    /**
     * create scheme Data Map
     * @return Map<String, Object>
     */
    private Map<String, Object> createSchemeParam() {
        // The scheme map carries the launcher type, session id, identifiers, plain-string locale,
        // OS, and any pending end-session values.
        Map<String, Object> map = new HashMap<String, Object>();

        appendLauncherType(map);
        appendSessionId(map);
        appendUniqId(map);

        appendLocaleInformationValue(map, false);
        appendOSInfomation(map);

        appendEndSession(map);
        return map;
    }

    /**
     * create id Data Map
     * @return Map<String, Object>
     */
    private Map<String, Object> createIdParam(CustomParamModel customParamModel) {
        Map<String, Object> map = new HashMap<String, Object>();

        // The explicit "id" type overrides the stored launcher type.
        appendLauncherType(map, "id");
        appendSessionId(map);
        appendUniqId(map);

        appendLocaleInformationValue(map, false);
        appendOSInfomation(map);

        if (customParamModel != null) {
            appendCustomParam(map, customParamModel);
        }

        return map;
    }

	/**
     * start session
     * @param context
     */
    private static void startSession(Context context) {
    	// Only the first call for an application context creates a session. Later calls reuse it
    	// and call start on it again.
    	Session session = getSession(context);
        if (session == null) {
            session = new Session();
            sessions.put(context.getApplicationContext(), session);
        }
        session.start();
        WelteniaDLog.d(TAG, "start session = " + session.getId());
    }
    
    /**
     * end session
     * @param context
     * @return sessionid
     */
    private static String endSession(Context context) {
    	// Returns null when no session exists for the context.
    	String id = null;
    	Session session = getSession(context);
    	if (session != null) {
    		WelteniaDLog.d(TAG, "end session = " + session.getId());
    		id = session.getId();
    		// The session stays in the map after finish, so the next startSession reuses it.
    		session.finish();
    	}
    	return id;
    }

    /**
     * send end session
     * whenever activity instance is finished, then send "end session id".
     */
    private void sendEndSessionId(final TrackSender sender) {
    	WelteniaDLog.d(TAG, "sendEndSessionId");
		publishExecutor.execute(new Runnable() {
			@Override
			public void run() {
	    		// The end record goes straight to sendTrack and is not stacked, so a failed post
	    		// is not retried from a file.
	    		List<TrackerInfo> trackInfos = new ArrayList<TrackerInfo>();
	    		Map<String, Object> ret = new HashMap<String, Object>();
	            String type = "end";
	            appendLauncherType(ret, type);
				appendUniqId(ret);
				appendOSInfomation(ret);
				// Adds endsession and endtime only when an end-session id is stored.
				appendInstanceEndSession(ret);

				trackInfos.add(new TrackerInfo(ret, type));
	        	if (trackInfos != null && trackInfos.size() > 0) {
	                sender.sendTrack(trackInfos);
	        	}
			}
		});
    }
    
    /**
     * get session instance
     * @param context
     * @return Session instance
     */
    private static Session getSession(Context context) {
        // A null context yields null instead of failing in getApplicationContext.
        if (context == null) {
            return null;
        }
        // Lookup by application context means every activity of the app maps to the same session.
        return sessions.get(context.getApplicationContext());
    }
    

    /**
     * set timestamp data to Map
     * @param value
     * @return Map
     */
    private Map<String, Object> setData(String value) {
      	// Builds {"value": value, "time": "yyyy-MM-dd HH:mm:ss"} using the current time, the
      	// default time zone and the default locale.
      	HashMap<String, Object> data = new HashMap<String, Object>();
      	data.put("value", value);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String text = sdf.format(Calendar.getInstance().getTime());
        data.put("time", text);

      	return data;
    }

    /**
     * set array Data to Map
     * @param map
     * @param key
     * @param value
     */
    private void appendListDatatoMap(Map<String, Object> map, String key, String value) {
        // Overwrites any existing value under the key with a new one-element list.
        List<Map<String, Object>> tmpArray = new ArrayList<Map<String, Object>>();
      	tmpArray.add(setData(value));
      	map.put(key, tmpArray);
    }

    /**
     * append Instance End Session to Map
     * @param map
     */
    private void appendInstanceEndSession(Map<String, Object> map) {
    	// Turns stored values "s1" and time T into {"endsession": "s1", "endtime": [{"value": T,
    	// "time": T}]}, with the end time used for both fields.
    	Map<String, String> ret = getStackEndSessionData("iesdata");
    	if (ret != null && ret.get("endsession") != null) {
	        Map<String, Object> tmp = new HashMap<String, Object>();
	        Map<String, Object> tmp2 = new HashMap<String, Object>();
	        tmp2.put("value", ret.get("endtime"));
	        tmp2.put("time", ret.get("endtime"));
	        tmp.put("endsession", ret.get("endsession"));
	        List<Map<String, Object>> tmpArray = new ArrayList<Map<String, Object>>();
	        tmpArray.add(tmp2);
	        tmp.put("endtime", tmpArray);

	        map.putAll(tmp);
    	}
    }

    /**
     * append End Session to Map
     * @param map
     */
    private void appendEndSession(Map<String, Object> map) {
    	// The scheme request sends both values as plain strings, unlike the list form used by the
    	// end record.
    	Map<String, String> ret = getStackEndSessionData("endsessiondata");
    	if (ret != null && ret.get("endsession") != null) {
	        map.put("endsession", ret.get("endsession"));
	        map.put("endtime", ret.get("endtime"));
    	}
    }
    
    /**
     * append custom parameter data to Map
     * @param result
     * @param customParamModel
     * @throws IllegalArgumentException
     */
    public void appendCustomParam(Map<String, Object> result, CustomParamModel customParamModel) throws IllegalArgumentException {
    	if (result == null) {
    		result = new HashMap<String, Object>();
    	}
    	// A null model throws. createIdParam checks for null first, so its calls never reach this.
    	if (customParamModel == null) {
    		throw new IllegalArgumentException("Argument is invalid.");
    	}
        // The model's parameters are nested under the single "custom" key.
        result.put("custom", customParamModel.getCustomParams());
    }

    /**
     * stack end session data to preferences
     * whenever activity instance is finished, then stack "end session id".
     */
    private void stackEndSessionData(String filename, String sessionid) {
		try {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String endtime = sdf.format(Calendar.getInstance().getTime());
			// commit writes synchronously on the calling thread, unlike apply in sendScheme, so
			// the values are on disk before endTrack returns.
			getSharedPreference(mContext,filename).edit()
				.putString("endsession", sessionid)
            	.putString("endtime", endtime)
            	.commit();
		}
		catch(Exception e) {
    		// On failure the end data is not stored, and later scheme and end records carry no end
    		// session.
    		WelteniaDLog.e(TAG, e.toString());
		}
    }
    
    /**
     * get Ended Session Data from preferences. 
     *  When tracking data is send, get Session data via this method. 
     * @return Map
     */
    private Map<String, String> getStackEndSessionData(String filename) {
    	// Both keys are always present, though their values may be null. Callers therefore test
    	// get("endsession") rather than the map itself.
    	HashMap<String, String> ret = new HashMap<String, String>();
    	SharedPreferences p = getSharedPreference(mContext,filename);
    	ret.put("endsession", p.getString("endsession", null));
    	ret.put("endtime", p.getString("endtime", null));
    	return ret;
    }

    /**
     * stack Tracking data to file
     * @param fpath
     * @param data
     * @param type
     * @return requestid
     */
    private String stackTrackData(String fpath, String data, String type) {
    	String tmpData = null;
    	String tmpType = null;
    	// The requestid is created before anything else and returned on every path, including
    	// failures. A caller whose file was never written finds no match in submitStackTrackData,
    	// and nothing is sent.
    	String requestid = UUID.randomUUID().toString();
    	
    	tmpData = encrypt(data);
    	tmpType = encrypt(type);
    	
    	FileOutputStream out;
    	String filename;
    	
    	try {
	    	// find a free file name and create the tracking file
    		int count = 0;
	        // Probes names ending in _0, _1, … and takes the first that does not exist. With _0
	        // and _1 present the record goes to _2. The single-thread executor keeps two writers
	        // from picking the same name.
	        while (true) {
	        	try {
		            filename = mContext.getPackageName() + "_2.2.3_" + count;
		            File trackFile = new File(fpath + "/" + filename + ".trlkw");
		            count++;
		            if (!trackFile.exists()) {
		                WelteniaDLog.d(TAG, "Writing unhandled exception to: " + trackFile.getAbsolutePath() + ", data = " + data);
		                out = new FileOutputStream(trackFile);
		                break;
		            }
	        	} catch (Exception e) {
			    	WelteniaDLog.e(TAG, e.toString());
					return requestid;
	        	} catch (Throwable e) {
					return requestid; // その他の例外は処理しない
	        	}
	        }
    	  	// write the file
	    	PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(out));
	    	printWriter.print(tmpData);
	    	printWriter.print("\n");
	    	printWriter.print(requestid);
	    	printWriter.print("\n");
	    	printWriter.print(tmpType);
	    	printWriter.print("\n");
	    	printWriter.flush();
	    	// Syncing forces the bytes to storage before close, so a record written just before a
	    	// crash can still be read on the next start.
	    	out.getFD().sync();
	    	printWriter.close();

	    	WelteniaDLog.d(TAG, "saved stacktrace to file");
        } catch (Exception e) {
	    	// Write errors are logged, and the requestid is still returned.
	    	WelteniaDLog.e(TAG, e.toString());
			return requestid;
        } catch (Throwable e) {
			return requestid; // その他の例外は処理しない
        }
    	    	
    	return requestid;
    }

    /**
     * submit all stacked Tracking data to server in one request
     * @param fPath
     * @param sender
     */
    private void submitAllStackTrackData(String fPath, TrackSender sender) {
    	WelteniaDLog.d(TAG, "Looking for exceptions in: " + fPath);
        
    	// Every file in the directory is treated as a record in the three-line layout.
    	String[] list = searchForTrackingData(fPath);
    	String data;
    	String requestid;
    	String type;
    	if (list != null && list.length > 0) {
    		List<TrackerInfo> trackInfos = new ArrayList<TrackerInfo>();
    		List<Map<String,Object>> tracks = new ArrayList<Map<String,Object>>(list.length);
    		Map<String,Object> ret = new HashMap<String, Object>();
			try {
				for (int i = 0; i < list.length; i++) {
					Map<String,Object> trackMap = new HashMap<String, Object>();
					// Read stacked tracking data from storage.
					String filePath = fPath+"/"+list[i];
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					data = null;
					requestid = null;
					type = null;
					try {
						String line;
						// The first line is decrypted as the data, the second kept as the
						// requestid, the third decrypted as the type. Further lines are ignored.
						while ((line = input.readLine()) != null) {
							WelteniaDLog.d(TAG, "submitAllStackTrackData "+ fPath+": "+line);
							if (data == null) {
								data = decrypt(line);
							} else if (requestid == null) {
								requestid = line;
							} else if (type == null) {
								type = decrypt(line);
							}
						}
					} finally {
						input.close();
					}

					// collect the record for the multi request
					if (data != null && requestid != null) {
						Gson g = new GsonBuilder().disableHtmlEscaping().create();
						// The decrypted data must be a JSON object. The requestid is added so the
						// server can return it and deleteStackTrackData can remove the file.
						Map<String, Object> afterMap = g.fromJson(data, Map.class);
						trackMap.putAll(afterMap);
						trackMap.put("requestid", requestid);
						
						// The stored type, such as "custom" or "In-app Billing", becomes the
						// record's type. A null type falls back to the launcher type.
						appendLauncherType(trackMap, type);
						tracks.add(trackMap);
					}
				
				}

				// The identifiers, OS and session are added once to the envelope, with the records
				// nested under "values".
				appendUniqId(ret);
				appendOSInfomation(ret);
				appendSessionId(ret);
				ret.put("values", tracks);

				// The envelope is typed "multi". It is sent even when no file produced a record,
				// in which case "values" is an empty list.
				appendLauncherType(ret, "multi");
				trackInfos.add(new TrackerInfo(ret, "multi"));
				if (trackInfos != null && trackInfos.size() > 0) {
					sender.sendTrack(trackInfos);
				}
				return;
			} catch ( Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
    	}
    }
    
    /**
     * get to data from storage and send it to server
     *  file values, data, requestid, type
     * @param fPath
     * @param sender
     * @param _requestid
     */
    private void submitStackTrackData(String fPath, TrackSender sender, String _requestid) {
        
    	// Every stacked file is read to find the one with the given requestid, so the cost grows
    	// with the number of stacked files.
    	String[] list = searchForTrackingData(fPath);
    	String data;
    	String requestid;
    	String type;
    	if (list != null && list.length > 0) {
    		List<TrackerInfo> trackInfos = new ArrayList<TrackerInfo>();
			try {
		    	int counter = 0;
				for (counter = 0; counter < list.length; counter++) {
					Map<String, Object> ret = new HashMap<String, Object>();
					// Read stacked tracking data from storage.
					String filePath = fPath+"/"+list[counter];
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					data = null;
					requestid = null;
					type = null;
					try {
						String line;
						while ((line = input.readLine()) != null) {
							if (data == null) {
								data = decrypt(line);
							} else if (requestid == null) {
								requestid = line;
							} else if (type == null) {
								type = decrypt(line);
							}
						}
					} finally {
						input.close();
					}

					// only the record with the given requestid is sent
					if (data != null && requestid != null && _requestid != null && requestid.equals(_requestid)) {
						Gson g = new GsonBuilder().disableHtmlEscaping().create();
						Map<String, Object> afterMap = g.fromJson(data, Map.class);
						ret.putAll(afterMap);
						ret.put("requestid", requestid);
						
						appendLauncherType(ret, type);
						// A single record carries the full identifier, OS and session set itself,
						// since it has no envelope.
						appendUniqId(ret);
						appendOSInfomation(ret);
						appendSessionId(ret);
						
						trackInfos.add(new TrackerInfo(ret, type));
					}
				
				}

				// If no file matched, for example because stacking failed, nothing is sent.
				if (trackInfos != null && trackInfos.size() > 0) {
					sender.sendTrack(trackInfos);
				}
				return;
			} catch ( Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
    	}
    }

    
    /**
     * delete tracking data from storage
     * @param fPath
     * @param _requestid
     */
    private void deleteStackTrackData(String fPath, String _requestid) {
    	
    	// Lines are not decrypted here, because only the requestid is compared.
    	String[] list = searchForTrackingData(fPath);
    	String data;
    	String requestid;
    	String type;
    	if (list != null && list.length > 0) {
			try {
		    	int counter = 0;
				for (counter = 0; counter < list.length; counter++) {
					// file structure values, json, requestid
					String filePath = fPath+"/"+list[counter];
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					data = null;
					requestid = null;
					type = null;
					try {
						String line;
						while ((line = input.readLine()) != null) {
							if (data == null) {
								data = line;
							} else if (requestid == null) {
								requestid = line;
							} else if (type == null) {
								type = line;
							}
						}
					} finally {
						input.close();
					}

					// delete
					if (requestid != null && _requestid.equals(requestid)) {
						if (deleteFile(filePath)) {
							WelteniaDLog.d(TAG, "!!!Delete Complete : " + filePath);
							return;
						}
					}
				}
			} catch (Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
    	}
    }
    
    private boolean deleteFile(String fpath) {
    	// True only if the file was actually removed.
    	return new File(fpath).delete();
    }
    
    private static String[] searchForTrackingData(String filePath) {
    	// The directory is created when missing. File.list returns null if the path cannot be
    	// listed, and every caller checks for null.
    	File dir = new File(filePath + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    	trackingDataFileList = dir.list();
    	return trackingDataFileList;
    }
    
    private boolean checkTrackingDataSize(String fPath) {
    	boolean ret = false;
    	String[] list = searchForTrackingData(fPath);
    	if (list != null && list.length > 0) {
			try {
				// Sums the file lengths. Three files of 30000 bytes give 90000, which reaches the
				// default 65536, so all three are deleted; there is no partial trimming.
				int totalDataSize = 0;
				int counter = 0;
				for (counter = 0; counter < list.length; counter++) {
					// Calculate total size of the stacked tracking data.
					String filePath = fPath+"/"+list[counter];
				    File file = new File(filePath);
				    totalDataSize += file.length();
				}

				// The result is true only when the threshold was reached and every delete
				// succeeded.
				if (totalDataSize >= mTrackerDataMazSize) {
					ret = true;
					// delete 
					for (counter = 0; counter < list.length; counter++) {
						String filePath = fPath+"/"+list[counter];
						if (deleteFile(filePath)) {
							WelteniaDLog.d(TAG, "checkTrackingDataSize [Delete Complete] : " + filePath);
						} else {
							ret = false;
						}
					}
				}
			} catch (Exception e) {
				WelteniaDLog.e(TAG, e.toString());
			}
    	}
    	return ret;
    }
    
    private static String encrypt(String data) {
    	// Returns Base64 text on success and null on any failure.
    	String ret = null;
        try {
			// encrypt and decrypt pass the same two literal arguments to AES. Changing either
			// literal in one place leaves files written with the old values unreadable.
			byte[] ret_bytes = AES.encrypt(data.getBytes("utf-8"), "qYYSj6?}3IYY1YVjjuj3lYYFjjpjj).s", "j32}i6jW3#<Y.Nj3");
			ret = AESUtility.encodeToStringByBase64(ret_bytes);
        } catch (Exception e) {
        	WelteniaDLog.e(TAG, e.toString());
        }
        return ret;
    }
    
    private static String decrypt(String data) {
    	// Returns null on failure, and the readers then skip the record.
    	String ret = null;
        try {
        	byte[] ret_bytes;
        	ret_bytes = AESUtility.decodeToByteByBase64(data);
        	ret_bytes = AES.decrypt(ret_bytes, "qYYSj6?}3IYY1YVjjuj3lYYFjjpjj).s", "j32}i6jW3#<Y.Nj3");
			ret = new String(ret_bytes, "utf-8");
        } catch (Exception e) {
        	WelteniaDLog.e(TAG, e.toString());
        }
        return ret;
    }

    @Deprecated
	public void sendTokenToTOKI(String accessToken, String platform, String callbackUrl) {
		// The opt-out flag is not checked here. The token is posted directly with no stacking, and
		// failures are only logged.
		final Map<String, Object> record = createTOKIParam(accessToken, platform, callbackUrl);
		publishExecutor.execute(new Runnable() {
			@Override
			public void run() {
				OutputSource source = new OutputSource() {
					@Override
					public void writeTo(OutputStream stream) throws IOException {
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
						paramHandler.writeMap(mContext,writer, 5, record, "ahceiP5egh.der");
						TrackerLogger.traceRequest(TOKI_TAG, 5, record, appPackageName, appTargetSdkVersion);
					}
				};
				try {
					Request request = new Request(new URL("https://auth.tracking.example/prod/fb_token/v1/"), "POST", null, source, null);
					UrlConnectionHttpHandler httpHandler = new UrlConnectionHttpHandler();
					Response response = httpHandler.execute(request, Consts.getUserAgent());
					WelteniaDLog.d(TOKI_TAG, "Status Code = "+response.statusCode +", isSuccess Code = "+response.isSuccess() + ", body = "+ response.body);
					TrackerLogger.traceResponse(TOKI_TAG, response, appPackageName, appTargetSdkVersion);
				} catch (MalformedURLException e) {
					WelteniaDLog.e(TOKI_TAG, e.toString());
				} catch (IOException e) {
					WelteniaDLog.e(TOKI_TAG, e.toString());
				}
			}
		});
	}

	/**
	 * The identifier keys are written inline, mirroring appendUniqId, alongside the token,
	 * platform, optional callback_url and plain-string locale.
	 */
	private Map<String, Object> createTOKIParam(String accessToken, String platform, String callbackUrl) {
		Map<String, Object> map = new HashMap<String, Object>();

		// set PID
		map.put("pid", mContext.getApplicationContext().getPackageName());
		// set DUUID
		map.put("duuid", getDUUID());
		// set AUUID
		map.put("auuid", getAUUID());
		// set UUID
		if (getUUID() != null) {
			map.put("uuid", getUUID());
		}
		
		appendLocaleInformationValue(map, false);

		map.put("access_token", accessToken);
		if (callbackUrl != null) {
			map.put("callback_url", callbackUrl);
		}
		map.put("os", "Android");
		map.put("platform", platform);

		return map;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class ActivityLifeCycleListener implements
			Application.ActivityLifecycleCallbacks {

		// Activities started and not yet stopped: the next one starts before the last one stops.
		private int startedActivities = 0;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityCreated");
			// Runs for every created activity, including one recreated after a configuration
			// change, so init can be posted many times.
			WelteniaTracker.sharedInstance().sendInit();
		}

		@Override
		public void onActivityStarted(Activity activity) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityStarted");
			// The post-increment tests the old count, so only the 0-to-1 change starts tracking.
			// If A starts (0→1), B starts (1→2) and A stops (2→1), tracking continues without an
			// end.
			if (startedActivities++ == 0) {
				WelteniaTracker.sharedInstance().startTrack(activity);
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityResumed");
		}

		@Override
		public void onActivityPaused(Activity activity) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityPaused");
		}

		@Override
		public void onActivityStopped(Activity activity) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityStopped");
			// Stopping the last started activity ends the shared session and stacks its end, and
			// the next onActivityStarted starts it again.
			if (--startedActivities == 0) {
				WelteniaTracker.sharedInstance().endTrack(activity);
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivitySaveInstanceState");
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			WelteniaDLog.d("ActivityLifeCycleListener", activity.getLocalClassName() + ": onActivityDestroyed");
		}
	}
}
