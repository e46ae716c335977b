package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import game.engine.NativeEngine;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private AppActivity activity;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		GooglePlay._sInitIab = false;
		GlobalMenuController.currentController = null;
		NativeEngine.clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		AppActivity.initIab("a,b,a");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itemIdsAreRegisteredOnceWithoutDuplicates() {
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(IabUtilities.getUtilitiesObj().getConsumableSkus()));
		AppActivity.initIab("c");
		AppActivity.addItemID("a");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, IabUtilities.getUtilitiesObj().getConsumableSkus().size());
		AppActivity.addItemID("d");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(IabUtilities.getUtilitiesObj().getConsumableSkus().contains("d"));
	}

	@Test
	public void buyingIsAskedButNothingIsPaid() {
		int asked = IabUtilities.getUtilitiesObj().getBuyRequests().size();
		AppActivity.buyPoint("a", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked, IabUtilities.getUtilitiesObj().getBuyRequests().size());
		AppActivity.buyPoint("a", "token1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("a:token1", IabUtilities.getUtilitiesObj().getBuyRequests().get(asked));
		assertFalse(NativeEngine.has("onPurchaseFinished"));
	}

	@Test
	public void paidResultReachesTheGame() {
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"a\",\"purchaseState\":0,\"developerPayload\":\"token1\",\"purchaseToken\":\"pt\"}";
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
		// The shop page shows its fade view and the game disables the menu while the store is open.
		activity.openWebview("https://web.example/shop", 600, 800, 20, 100, 640, 1136, 3, false, false, true);
		activity.showGlobalMenu(640, 1136);
		activity.changeEnableOfAllButtons(false);
		activity.showFadeView(3);
		activity.onActivityResult(10001, Activity.RESULT_OK, data);
		assertArrayEquals(new Object[] {"token1", "sig", "GPA.1", json, "pt", "a", 0}, NativeEngine.last("onPurchaseFinished").args);
		assertTrue(activity.findViewById(android.R.id.content).findViewWithTag(1001).isEnabled());
		assertEquals(View.GONE, AppActivity._webViewHashMap.get(3L).m_fadeView.getVisibility());
		AppActivity.removePurchaseInfoFromDB("GPA.1", "a");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IabUtilities.getUtilitiesObj().getSavedOrderIds().contains("GPA.1"));
	}
}
