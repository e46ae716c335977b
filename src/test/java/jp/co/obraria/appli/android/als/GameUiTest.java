/*
 * Robolectric tests for the game's Android UI layer in AppActivity: the global menu bar built from
 * assets, native text inputs keyed by number, the video player activity, and touch forwarding from
 * the GL view. Each test reads what reached the game from the calls recorded in NativeEngine,
 * which are cleared at the end of setUp so start-up calls are not counted. setUp also resets the
 * static menu controller and video flags, which outlive a test. Menu buttons are found by tags
 * 1001 to 1005; other views are found by child position.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import game.engine.NativeEngine;
import jp.co.obraria.appli.android.als.view.AlsGLSurfaceView;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GameUiTest {
	AppActivity a;
	ViewGroup root;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		GlobalMenuController.currentController = null;
		AppActivity._videoPlayerActivity = null;
		AppActivity.IS_PLAYING_VIDEO = false;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS);
		a = Robolectric.buildActivity(AppActivity.class).setup().get();
		root = a.findViewById(android.R.id.content);
		NativeEngine.clear();
	}

	private List<Object> buttons(String what) {
		List<Object> out = new ArrayList<>();
		// Tags 1001 to 1005 are the five menu buttons, in order from left.
		for (int tag = 1001; tag <= 1005; tag++) {
			View b = root.findViewWithTag(tag);
			// "x" gives the truncated x position, "w" the layout width, and anything else whether
			// the button is enabled.
			out.add(what.equals("x") ? (Object) (int) b.getX() : what.equals("w") ? (Object) b.getLayoutParams().width : (Object) b.isEnabled());
		}
		return out;
	}

	@Test
	public void globalMenuBarFromAssets() {
		a.showGlobalMenu(1080, 1920);
		View event = root.findViewWithTag(1001);
		// A button's grandparent is the menu bar itself.
		ViewGroup menu = (ViewGroup) event.getParent().getParent();
		// frame 640x100 scaled by 1080/640 = 1.6875: 168 high at the bottom
		assertEquals(1920 - 168, ((FrameLayout.LayoutParams) menu.getLayoutParams()).topMargin);
		// widths 140,144,144,144,140 scaled; x advances by scaled width minus scaled overlap 20,48,48,20, truncated each step
		assertEquals(Arrays.asList(236, 243, 243, 243, 236), buttons("w"));
		// Traced: 140 and 144 scale to 236.25 and 243, and overlaps of 20 and 48 scale to 33.75
		// and 81. So x = 0; then 236.25 - 33.75 = 202.5, truncated to 202; then 202 + 243 - 81 =
		// 364; then 526; then 526 + 243 - 33.75 = 735.25, truncated to 735.
		assertEquals(Arrays.asList(0, 202, 364, 526, 735), buttons("x"));

		for (int tag = 1001; tag <= 1005; tag++) root.findViewWithTag(tag).performClick();
		// Child 3 of the bar reloads the web view, as the last recorded call shows.
		menu.getChildAt(3).performClick();
		assertEquals("[transitionScene(1001), transitionScene(1002), transitionScene(1003), transitionScene(1004),"
				+ " transitionScene(1005), reloadWebView()]", NativeEngine.calls().toString());

		a.hideGlobalMenu();
		assertEquals(View.GONE, menu.getVisibility());
		a.showGlobalMenu(1080, 1920);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Showing the bar again reuses the same button views rather than building a new bar.
		assertSame(event, root.findViewWithTag(1001));

		a.changeEnableOfAllButtons(false);
		assertEquals(Arrays.asList(false, false, false, false, false), buttons("e"));
		// A disabled button is drawn at half opacity.
		assertEquals(0.5f, event.getAlpha(), 0f);
		a.changeEnableOfSpecifiedButtons(2);
		// Index 2 is the third button (tag 1003): it alone is enabled and the rest are disabled.
		assertEquals(Arrays.asList(false, false, true, false, false), buttons("e"));
		a.changeEnableOfAllButtons(true);
		a.changeEnableOfSpecifiedButtons(5);
		// An out-of-range index, 5 or -1, leaves every button disabled, even right after enabling
		// all.
		assertEquals(Arrays.asList(false, false, false, false, false), buttons("e"));
		a.changeEnableOfSpecifiedButtons(-1);
		assertEquals(Arrays.asList(false, false, false, false, false), buttons("e"));

		a.showIconOfDurningEvent();
		// Child 4 of the bar is the event icon.
		assertEquals(View.VISIBLE, menu.getChildAt(4).getVisibility());
		a.hideIconOfDurningEvent();
		assertEquals(View.GONE, menu.getChildAt(4).getVisibility());
	}

	@Test
	public void nativeTextInputByTag() {
		a.openEditText("hello", 3, 24, 300, 60, 40, 200, 0x336699, 1, false, 640, 1136);
		EditText e = AppActivity._intputBoxHashMap.get(3L).m_editText;
		assertSame(root, e.getParent());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) e.getLayoutParams();
		// Traced with y counted from the bottom: topMargin 876 = 1136 - 200 - 60 and rightMargin
		// 300 = 640 - 40 - 300, while bottomMargin keeps y = 200.
		assertEquals(Arrays.asList(300, 60, 40, 876, 300, 200), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
		assertEquals("hello", e.getText().toString());
		assertEquals(24f, e.getTextSize(), 0f);
		// A colour given without alpha comes out opaque, so 0x336699 becomes 0xFF336699.
		assertEquals(0xFF336699, e.getCurrentTextColor());
		// Alignment 1 gives horizontal centring.
		assertEquals(Gravity.CENTER_HORIZONTAL, e.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		e.setText("typed");
		assertEquals("typed", a.getEditText(3));
		a.setEditText(3, "bye");
		assertEquals("bye", e.getText().toString());
		a.setFontColor(3, 0xFF0000);
		assertEquals(0xFFFF0000, e.getCurrentTextColor());
		a.setTextInputHidden(3, true);
		assertEquals(View.GONE, e.getVisibility());
		a.hideAllEditText(false);
		assertEquals(View.VISIBLE, e.getVisibility());
		a.setTextInputIsEnable(3, false);
		assertFalse(e.isEnabled());

		a.openEditText("", 4, 20, 300, 200, 40, 400, 0, 0, true, 640, 1136);
		EditText m = AppActivity._intputBoxHashMap.get(4L).m_editText;
		m.setText("a\nb");
		// Until wrapping is enabled, getEditText drops line breaks, so "a\nb" reads "ab";
		// afterwards it is kept as typed.
		assertEquals("ab", a.getEditText(4));
		a.setWrapEnabled(4, true);
		m.setText("a\nb");
		assertEquals("a\nb", a.getEditText(4));

		a.removeEditText(3);
		assertNull(e.getParent());
		// A removed input reads as empty. The later calls on the removed id 3 and the unknown id
		// 99 must simply not throw.
		assertEquals("", a.getEditText(3));
		a.setEditText(3, "x");
		a.setTextInputHidden(99, true);
		a.setWrapEnabled(99, true);
	}

	@Test
	public void videoPlaysAndReportsItsEndOnce() throws Exception {
		a.startVideoPlayerActivity("/sdcard/opening.mp4");
		// The player is started for a result, which AppActivity later turns into videoFinished.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		ActivityController<VideoPlayerActivity> vc = Robolectric.buildActivity(VideoPlayerActivity.class, started).setup();
		VideoPlayerActivity v = vc.get();
		// The VideoView is the first child of the player's root layout.
		VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("/sdcard/opening.mp4", shadowOf(video).getVideoPath());
		assertTrue(AppActivity.IS_PLAYING_VIDEO);

		// the game's thread waits for the player, then the skip button shows on the UI thread
		Thread game = new Thread(a::showSkipButtonOnMovie);
		game.start();
		// The join is bounded at 5 s so the test cannot hang if the wait never ends.
		game.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		View skip = ((ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		// A completion after a skip keeps the status "skip".
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(v.isFinishing());
		assertEquals("skip", VideoPlayerActivity.PLAYER_STATUS);
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		// The result is delivered twice, but videoFinished must be reported only once.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(1, NativeEngine.calls().stream().filter(c -> c.name.equals("videoFinished")).count());
		assertEquals("skip", NativeEngine.last("videoFinished").args[0]);
		vc.destroy();

		// next video ends by itself
		a.startVideoPlayerActivity("/sdcard/ending.mp4");
		v = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		video = (VideoView) ((ViewGroup) ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(v.isFinishing());
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		// Without a skip, the status reported is "finish".
		assertEquals("finish", NativeEngine.last("videoFinished").args[0]);
	}

	private static MotionEvent touch(int action, float... xy) {
		// The varargs are x, y pairs, one pair per pointer.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Ids 3, 7, 11 differ from indices 0, 1, 2, so any mix-up of id and index shows in the
			// recorded calls.
			p[i].id = 3 + 4 * i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheRenderer() {
		AlsGLSurfaceView gl = (AlsGLSurfaceView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		gl.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// the pointer index comes from the action's upper bits: index 1 is id 7, index 0 is id 3
		gl.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << shift), 10, 20, 30, 40));
		gl.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// Without index bits the pointer index is 0, so id 3 goes up at 11, 21.
		gl.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
		// The event is built anew, so its only pointer again has id 3.
		gl.onTouchEvent(touch(MotionEvent.ACTION_UP, 32, 42));
		// A cancel reports all pointers as arrays, like a move.
		gl.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
		assertEquals("[handleActionDown(3, 10.0, 20.0), handleActionDown(7, 30.0, 40.0),"
				+ " handleActionMove([3, 7], [11.0, 31.0], [21.0, 41.0]), handleActionUp(3, 11.0, 21.0),"
				+ " handleActionUp(3, 32.0, 42.0), handleActionCancel([3], [5.0], [6.0])]", NativeEngine.calls().toString());
	}
}
