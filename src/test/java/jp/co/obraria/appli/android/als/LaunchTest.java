/*
 * Robolectric tests for app start-up: the tracker's three device ids from MyApplication, the
 * launcher activity's views and immersive flags, push registration, splash timing, the stored
 * UUID, and the version read from the manifest. setUp takes the application Robolectric created
 * and grants phone-state permission before each test.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.weltenia.fcm.WelteniaFCMUtilities;
import com.weltenia.track.WelteniaTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import jp.co.obraria.appli.android.als.aid.WelteniaAID;
import jp.co.obraria.appli.android.als.view.AlsGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private MyApplication app;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@Test
	public void applicationStartsTrackerWithTheThreeIds() {
		Map<String, Object> ids = new HashMap<>();
		// appendUniqId fills the map with the ids the tracker was started with.
		WelteniaTracker.sharedInstance().appendUniqId(ids);
		// MyApplication hands the old UUID in as the tracker's uuid, and the app's UUID as auuid.
		assertEquals(app.getOldUUID(), ids.get("uuid"));
		assertEquals(app.getUUID(), ids.get("auuid"));
		assertEquals(app.getDUUID(), ids.get("duuid"));
		assertNotNull(ids.get("uuid"));
		assertNotNull(ids.get("auuid"));
		assertNotNull(ids.get("duuid"));
	}

	@Test
	public void launcherShowsSplashOverGameViewThenHidesItAndRegistersForPush() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view is the first child of the frame that comes first in the content view.
		assertTrue(((FrameLayout) content.getChildAt(0)).getChildAt(0) instanceof AlsGLSurfaceView);
		assertEquals(View.VISIBLE, activity.mSplashLayout.getVisibility());
		// The navigation bar is hidden through the system UI flags.
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		// Runs the posted start-up work, including the push token registration.
		shadowOf(Looper.getMainLooper()).idle();
		String token = FirebaseInstanceId.getInstance().getToken();
		assertEquals(token, WelteniaFCMUtilities.getLocalRegistrationID(activity));
		// The raw token equals the local registration id but differs from the value stored under
		// lib_fcm_registration_ID.
		assertNotEquals(token, activity.getSharedPreferences("lib_fcm", Context.MODE_PRIVATE).getString("lib_fcm_registration_ID", null));

		// Advancing looper time by 3 s is enough for the splash to be hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, activity.mSplashLayout.getVisibility());
	}

	@Test
	public void uuidIsKeptOnlyAsCiphertextAndStaysTheSame() throws Exception {
		String uuid = WelteniaAID.getWelteniaAID(app);
		// Repeated calls return the same UUID.
		assertEquals(uuid, WelteniaAID.getWelteniaAID(app));
		String stored = app.getSharedPreferences(app.getString(R.string.weltenia_aid), Context.MODE_PRIVATE)
				.getString(app.getString(R.string.weltenia_aid_chara), null);
		assertNotNull(stored);
		// The stored string does not contain the UUID as plain text.
		assertTrue(!stored.contains(uuid));
		// A new process reads the same stored value.
		assertEquals(uuid, new MyApplication() {{ attachBaseContext(app.getBaseContext()); }}.getUUID());
	}

	@Test
	public void versionComesFromTheManifest() {
		Robolectric.buildActivity(AppActivity.class).setup();
		// versionName 1.0.0 and versionCode 1, readable once an activity has been set up.
		assertEquals("1.0.0", AppActivity.getAppVersion());
		assertEquals("1", AppActivity.getAppVersionCode());
	}
}
