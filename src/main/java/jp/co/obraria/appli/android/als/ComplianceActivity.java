/*
 * Shows a blank full-screen surface sized to a 1.775 width-to-height frame and drives the
 * minors/EULA age dialog from onResume, then closes itself. Its outcome goes back to the caller as
 * RESULT_OK with an int extra under "key.intData": 0 for a minor who dismissed the dialog, 1 for
 * cancel, 2 for agreed or adult, and 3 for decline. On the paths that report 2, age data is also
 * sent through MinorSender before finishing. reset() bumps the EULA version, and the next onResume
 * hands that version to the dialog manager so that agreement is asked for again.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Calendar;

import jp.co.obraria.android.minors.MinorSender;
import jp.co.obraria.android.minors.MinorsDialogListener;
import jp.co.obraria.android.minors.MinorsDialogManager;
import jp.co.obraria.android.utils.AsyncHttpTask;

public class ComplianceActivity extends Activity implements MinorsDialogListener.OnAgreeListener, MinorsDialogListener.OnDeclineListener, MinorsDialogListener.OnCancelListener, MinorsDialogListener.OnDismissListener, AsyncHttpTask.OnResponseReceive {
	/**
	 * Preference key under which reset() persists the bumped EULA version.
	 */
	private static final String PREF_KEY = "eulaVersion";

	protected SharedPreferences mPref;
	public SurfaceView mSurfaceView;
	/**
	 * EULA version given to MinorsDialogManager when it is created, and again on the first
	 * onResume after reset().
	 */
	private int eulaVersion = 1;
	MinorsDialogManager mMinorsDialogManager;

	// VIDEO_ASPECT_RATIO = width / height
	public static float VIDEO_ASPECT_RATIO = 1.775F;

	/**
	 * Set by reset() and cleared by the next onResume, so the version is bumped at most once until
	 * that resume has applied it.
	 */
	private boolean isReset = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences private to this activity; reset() writes PREF_KEY here.
		mPref = getPreferences(MODE_PRIVATE);

		// Requests the Activity not to show a title bar (standard title bar)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// need 13API
		Point size = new Point();

		// Display.getSize exists only from API 13, so older devices read the deprecated width and
		// height getters instead.
		if (Build.VERSION.SDK_INT > 12) {
			disp.getSize(size);
		} else {
			size.x = disp.getWidth();
			size.y = disp.getHeight();
		}

		// Then, create aspect ratio
		int topMargin = 0, sideMargin = 0;
		float curRatio = (float) size.x / (float) size.y;
		// Narrower than the video ratio, so the top and bottom get margins. Example: 1080x1920
		// gives ratio 0.5625; (1920 - 1080/1.775)/2 ≈ 655.8, truncated to a top margin of 655.
		if (curRatio < VIDEO_ASPECT_RATIO) {
			// fix width then adjust height
			float floatTopMargin = ((float) size.y - ((float) size.x / VIDEO_ASPECT_RATIO)) / 2;
			topMargin = (int) floatTopMargin;
		} else {
			// fix height then adjust width
			float floatSideMargin = ((float) size.x - (VIDEO_ASPECT_RATIO * (float) size.y)) / 2;
			// Wider or equal ratio, so the sides get margins. Example: 2560x1440 gives (2560 -
			// 1.775*1440)/2 = 2, so the side margin is 2.
			sideMargin = (int) floatSideMargin;
		}

		RelativeLayout rl = new RelativeLayout(this);
		mSurfaceView = new SurfaceView(this);

		// The view is given the full display size, and the computed margins are then applied on
		// both opposite edges.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(size.x, size.y);
		layoutParam.setMargins(sideMargin, topMargin, sideMargin, topMargin);

		rl.addView(mSurfaceView, layoutParam);
		setContentView(rl);

		// The manager shows dialogs through the fragment manager; registering this activity for
		// all four outcomes routes every way the dialog can end to one of the result methods
		// below.
		mMinorsDialogManager = new MinorsDialogManager(this, eulaVersion, getFragmentManager());

		// Do setOn***Listener
		mMinorsDialogManager.setOnCancelListener(this);
		mMinorsDialogManager.setOnDeclineListener(this);
		mMinorsDialogManager.setOnAgreeListener(this);
		mMinorsDialogManager.setOnDismissListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies a version bumped by reset() before the age checks, so the manager judges
		// agreement against the new version.
		if (isReset) {
			isReset = false;
			if (null != mMinorsDialogManager) {
				mMinorsDialogManager.setEulaVer(eulaVersion);
			}
		}
		// A registered adult, or a registered minor who has already agreed, is reported as 2 and
		// the activity finishes at once. An unregistered user, or a minor who has not agreed, gets
		// the dialog, and its listener callbacks then finish the activity.
		if (mMinorsDialogManager.isAgeRegist()) {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("key.intData", 2);
			data.putExtras(bundle);

			// Result is set before the branch, so any path that finishes here returns 2.
			setResult(RESULT_OK, data);
			if (mMinorsDialogManager.isMinor(this, Calendar.getInstance())) {
				if (mMinorsDialogManager.isMinorAgreed()) {
					sendAgeDataToLauncher();
					finish();
				} else {
					mMinorsDialogManager.show();
				}
			} else {
				sendAgeDataToLauncher();
				finish();
			}
		} else {
			mMinorsDialogManager.show();
		}
	}

	private void sendAgeDataToLauncher() {
		String uuid = UtilityAndroid.getUUID();
		// Passes this activity as the response callback, so the server reply arrives in
		// onResponseReceive.
		MinorSender.sendToCYLauncherServer(this, mMinorsDialogManager, uuid, this);
	}

	public void reset() {
		// Only a user who already has an agreement on record triggers a bump, and a pending reset
		// blocks another one.
		if (mMinorsDialogManager.isAgreement() && !isReset) {
			this.isReset = true;
			this.eulaVersion++;
			// commit() writes synchronously, so the new version is stored before this method
			// returns.
			mPref.edit().putInt(PREF_KEY, eulaVersion).commit();
		}
	}

	@Override
	public void onDismiss() {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// Only the adult branch sends age data; a minor who dismisses is reported as 0 with
		// nothing sent.
		if (mMinorsDialogManager.isMinor(this, Calendar.getInstance())) {
			// User is a minor
			bundle.putInt("key.intData", 0);
		} else {
			// User is an adult
			bundle.putInt("key.intData", 2);
			sendAgeDataToLauncher();
		}
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCancel() {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// Cancel reports 1 and sends no age data.
		bundle.putInt("key.intData", 1);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onAgree() {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("key.intData", 2);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		sendAgeDataToLauncher();
		finish();
	}

	@Override
	public void onDecline() {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// Decline reports 3 and sends no age data.
		bundle.putInt("key.intData", 3);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Receive callback from server if it success for failure
	 */
	@Override
	public void onResponseReceive(String ret) {
	}
}
