/*
 * Robolectric tests for the in-app billing bridge in AppActivity. They cover registering
 * consumable item ids, sending buy requests, and reporting finished purchases with a rounded
 * revenue to the tracking endpoint. They also cover passing a paid store result on to the game
 * engine. setUp resets the static billing flag, the global menu controller and the recorded engine
 * calls before it builds the activity, because statics outlive a single test in one run.
 * PricedIab, when installed as the shadow of IabUtilities, answers getSkuPrice from the shared
 * PRICES map.
 */
package jp.co.obraria.appli.android.als;

import static com.weltenia.track.WelteniaTrackerTest.await;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import game.engine.NativeEngine;
import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	// The store's price for a sku, which the billing stand-in never knows (robolectric.properties).
	@Implements(IabUtilities.class)
	public static class PricedIab {
		/**
		 * Static, so entries put by a test stay for the rest of the run; keys are skus, values are
		 * the store's formatted price strings.
		 */
		static final Map<String, String> PRICES = new HashMap<>();
		@Implementation
		protected Map<String, String> getSkuPrice(String sku) {
			Map<String, String> item = new HashMap<>();
			// An unknown sku yields an empty map, with neither a price nor a currency code.
			if (PRICES.containsKey(sku)) {
				item.put("price", PRICES.get(sku));
				// The currency is USD for every priced sku, whatever the string looks like, so
				// "1.234,50 €" is still reported in USD.
				item.put("currency_code", "USD");
			}
			return item;
		}
	}

	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Cleared because static state survives between tests in one JVM and would otherwise carry
		// over into this activity's setup.
		GooglePlay._sInitIab = false;
		GlobalMenuController.currentController = null;
		NativeEngine.clear();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		// The list holds a duplicate "a", which the first test expects to be registered once, as
		// just a and b.
		AppActivity.initIab("a,b,a");
		// Runs the work initIab posted to the main thread, so the sku list is filled before any
		// test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itemIdsAreRegisteredOnceWithoutDuplicates() {
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(IabUtilities.getUtilitiesObj().getConsumableSkus()));
		// A second initIab does not add c, and addItemID of the known a adds nothing: the count
		// stays 2, while the new id d is added.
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
		// Requests made before this test are counted so that the checks look only at the ones it
		// adds.
		int asked = IabUtilities.getUtilitiesObj().getBuyRequests().size();
		// With an empty token no buy request is recorded, so the count must stay the same.
		AppActivity.buyPoint("a", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asked, IabUtilities.getUtilitiesObj().getBuyRequests().size());
		AppActivity.buyPoint("a", "token1");
		shadowOf(Looper.getMainLooper()).idle();
		// A request is recorded as sku:token, here a:token1; asking to buy never reaches the
		// game's onPurchaseFinished.
		assertEquals("a:token1", IabUtilities.getUtilitiesObj().getBuyRequests().get(asked));
		assertFalse(NativeEngine.has("onPurchaseFinished"));
	}

	@Test
	public void finishedBillingSendsTheRoundedPrice() throws Exception {
		// Worked example: "$1,234.50" loses the grouping comma and 1234.50 rounds up to 1235.0.
		// "$99" gives 99.0, and "1.234,50 €", with a comma as the decimal mark, also gives 1235.0.
		PricedIab.PRICES.put("a", "$1,234.50");
		PricedIab.PRICES.put("b", "$99");
		PricedIab.PRICES.put("c", "1.234,50 €");
		AppActivity.sendFinishBilling("a", "GPA.2");
		AppActivity.sendFinishBilling("b", "GPA.3");
		AppActivity.sendFinishBilling("c", "GPA.4");
		// Each call names the tracking path and the JSON fragments expected in a body posted
		// there.
		await("/track", "\"transactionid\":\"GPA.2\"", "\"revenue\":1235.0", "\"sku\":\"a\"", "\"currencycode\":\"USD\"");
		await("/track", "\"transactionid\":\"GPA.3\"", "\"revenue\":99.0");
		await("/track", "\"transactionid\":\"GPA.4\"", "\"revenue\":1235.0");
	}

	@Test
	public void paidResultAfterDestroyReachesNothing() throws Exception {
		// Destroyed first, so the paid result with request code 10001 arrives with no live
		// activity and must not reach the game.
		controller.pause().stop().destroy();
		IabUtilities.getUtilitiesObj().handleInAppResult(10001, Activity.RESULT_OK, paid());
		assertFalse(NativeEngine.has("onPurchaseFinished"));
	}

	private static Intent paid() {
		// purchaseState 0 with payload token1 and order GPA.1, matching the buy and the saved
		// order used by the tests.
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"a\",\"purchaseState\":0,\"developerPayload\":\"token1\",\"purchaseToken\":\"pt\"}";
		// RESPONSE_CODE 0 plus the purchase JSON and its signature, the extras a successful store
		// result carries.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	@Test
	public void paidResultReachesTheGame() {
		Intent data = paid();
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		// The shop page shows its fade view and the game disables the menu while the store is open.
		activity.openWebview("https://web.example/shop", 600, 800, 20, 100, 640, 1136, 3, false, false, true);
		// Menu shown and all buttons disabled, so the test can check that the purchase result
		// turns them back on.
		activity.showGlobalMenu(640, 1136);
		activity.changeEnableOfAllButtons(false);
		activity.showFadeView(3);
		activity.onActivityResult(10001, Activity.RESULT_OK, data);
		// The game gets payload, signature, order id, raw JSON, purchase token, sku and purchase
		// state, in that order.
		assertArrayEquals(new Object[] {"token1", "sig", "GPA.1", json, "pt", "a", 0}, NativeEngine.last("onPurchaseFinished").args);
		// Tag 1001 is the first global menu button; it is enabled again once the result is
		// handled.
		assertTrue(activity.findViewById(android.R.id.content).findViewWithTag(1001).isEnabled());
		// The fade view of web view 3, opened above, is hidden by the result.
		assertEquals(View.GONE, AppActivity._webViewHashMap.get(3L).m_fadeView.getVisibility());
		// Removal is posted to the main thread, so the looper is idled before the saved order ids
		// are checked.
		AppActivity.removePurchaseInfoFromDB("GPA.1", "a");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IabUtilities.getUtilitiesObj().getSavedOrderIds().contains("GPA.1"));
	}
}
