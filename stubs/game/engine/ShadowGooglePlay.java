// Stand-in for the game's native side of jp.co.obraria.appli.android.als.GooglePlay: records the
// purchase result in NativeEngine.
package game.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.obraria.appli.android.als.GooglePlay;

@Implements(GooglePlay.class)
public class ShadowGooglePlay {
	@Implementation
	protected static void onPurchaseFinished(String developerPayload, String signature, String orderId, String originalJson, String token, String sku, int purchaseState) {
		NativeEngine.record("onPurchaseFinished", developerPayload, signature, orderId, originalJson, token, sku, purchaseState);
	}
}
