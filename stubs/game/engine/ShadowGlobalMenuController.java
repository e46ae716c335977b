// Stand-in for the game's native side of jp.co.obraria.appli.android.als.GlobalMenuController:
// each native method records its call in NativeEngine.
package game.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.obraria.appli.android.als.GlobalMenuController;

@Implements(GlobalMenuController.class)
public class ShadowGlobalMenuController {
	@Implementation protected static void transitionScene(int sceneId) { NativeEngine.record("transitionScene", sceneId); }
	@Implementation protected static void reloadWebView() { NativeEngine.record("reloadWebView"); }
}
