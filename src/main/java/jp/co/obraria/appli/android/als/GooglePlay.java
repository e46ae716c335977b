/*
 * Sets up consumable in-app billing once and keeps the list of item IDs the billing helper asks
 * for. Purchases it reports are passed field by field to the native onPurchaseFinished. initIab
 * must run before addItemID, because the shared list is created there.
 */
package jp.co.obraria.appli.android.als;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities;
import jp.co.obraria.app.android.lib.iab.v3.util.Purchase;

public class GooglePlay {

	/**
	 * Guard that makes initIab run its setup only once per process; later calls do nothing, even
	 * if they pass different IDs.
	 */
	public static boolean _sInitIab = false;
	public static List<String> _sGooglePlayItemIDs;

	public static void initIab(final Activity appActivity, final String itemIDArray) {
		if (!_sInitIab) {
			// Splits on commas with no trimming and removes duplicates through a HashSet, so order
			// is lost. Example: "a,b,a" gives the two IDs a and b in unspecified order.
			final List<String> list = Arrays.asList(itemIDArray.split(","));
			final HashSet<String> hash = new HashSet<String>();
			hash.addAll(list);
			_sGooglePlayItemIDs = new ArrayList<String>();
			_sGooglePlayItemIDs.addAll(hash);

			IabUtilities.getUtilitiesObj().setResultReturnedListener(new IabUtilities.OnResultReturnedListener() {

				@Override
				public void OnItemsReturned(final Purchase purchase, final String productName) {
					// Every purchase of a consumable is passed to native code as separate strings
					// plus the purchase state.
					onPurchaseFinished(purchase.getDeveloperPayload(), purchase.getSignature(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getToken(), purchase.getSku(), purchase.getPurchaseState());
				}

				@Override
				public void OnNonConsumableItemsReturned(final Purchase purchase, final String productName) {
				}

				@Override
				public void OnSubscriptionReturned(final ArrayList<String> subIds, final ArrayList<String> purchaseTokens, final ArrayList<String> developerPayloads, final ArrayList<String> purchaseStates) {
				}

				@Override
				public String[] getAllConsumableSkus() {
					// Reads the current list each time it is called, so IDs added later by
					// addItemID are included.
					return _sGooglePlayItemIDs.toArray(new String[0]);
				}

				@Override
				public String[] getAllNonConsumableSkus() {
					// Returns null because only consumable items are declared.
					return null;
				}

				@Override
				public String[] getAllSubscriptionSkus() {
					return null;
				}

			});
			IabUtilities.getUtilitiesObj().initiation(appActivity);
			_sInitIab = true;
		}
	}

	public static void addItemID(final String itemID) {
		if (!_sGooglePlayItemIDs.contains(itemID)) {
			// Duplicates are ignored; a new ID makes the helper reset its consumable SKU set so
			// that the ID is picked up.
			_sGooglePlayItemIDs.add(itemID);
			IabUtilities.getUtilitiesObj().resetConsumableSkus();
		}
	}

	public static void buyPoint(final Activity appActivity, final String itemId, final String payment_token) {
		// Nothing is bought unless a non-empty payment token is given.
		if (payment_token != null && !payment_token.equals("")) {
			IabUtilities.getUtilitiesObj().buyItem(appActivity, itemId, payment_token);
		}
	}

	public static void removePurchaseInfoFromDB(final String orderId) {
		IabUtilities.getUtilitiesObj().updateSharedPref(orderId);
	}

	private static native void onPurchaseFinished(final String developerPayload, final String signature, final String orderId, final String originalJson, final String token, final String sku, final int purchaseState);
}
