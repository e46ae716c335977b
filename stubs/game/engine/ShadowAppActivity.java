// Stand-in for the game's native side of jp.co.obraria.appli.android.als.AppActivity: each native
// method records its call in NativeEngine.
package game.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import jp.co.obraria.appli.android.als.AppActivity;

/**
 * Each method here only appends its name and arguments to NativeEngine's call list, and nothing
 * reaches the game's engine.
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	@Implementation protected static void hideLoadingLayer() { NativeEngine.record("hideLoadingLayer"); }
	@Implementation protected static void startGameMain() { NativeEngine.record("startGameMain"); }
	@Implementation protected static void didCompleteLoadingForLSID(String identify) { NativeEngine.record("didCompleteLoadingForLSID", identify); }
	@Implementation protected static void nativeAgreementCallback(long callback, boolean succeed) { NativeEngine.record("nativeAgreementCallback", callback, succeed); }
	@Implementation protected static void onDismissCheck() { NativeEngine.record("onDismissCheck"); }
	@Implementation protected static void onResponseReceiveCheck() { NativeEngine.record("onResponseReceiveCheck"); }
	@Implementation protected static void onCancelInput() { NativeEngine.record("onCancelInput"); }
	@Implementation protected static void onDeclineInput() { NativeEngine.record("onDeclineInput"); }
	@Implementation protected static void videoFinished(String status) { NativeEngine.record("videoFinished", status); }
}
