// Stand-in for the maker's billing helper jp.co.obraria.app.android.lib.iab.v3.util.IabUtilities
// (Google Play in-app billing v3). There is no store here, so it answers unpaid: buyItem starts
// nothing and no purchase completes, and no price is known. Only a paid result intent handed to
// handleInAppResult (which only a test can make) becomes a Purchase for the listener.
package jp.co.obraria.app.android.lib.iab.v3.util;

import android.app.Activity;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabUtilities {
	public interface OnResultReturnedListener {
		void OnItemsReturned(Purchase purchase, String productName);
		void OnNonConsumableItemsReturned(Purchase purchase, String productName);
		void OnSubscriptionReturned(ArrayList<String> subIds, ArrayList<String> purchaseTokens, ArrayList<String> developerPayloads, ArrayList<String> purchaseStates);
		String[] getAllConsumableSkus();
		String[] getAllNonConsumableSkus();
		String[] getAllSubscriptionSkus();
	}

	private static final String TAG = "IabUtilities";
	private static final IabUtilities INSTANCE = new IabUtilities();
	private OnResultReturnedListener mListener;
	private final List<String> mConsumableSkus = new ArrayList<>();
	private final List<String> mBuyRequests = new ArrayList<>();
	// Purchases handed to the game and not yet confirmed (updateSharedPref): order id -> JSON.
	private final Map<String, String> mSavedPurchases = new LinkedHashMap<>();

	public static IabUtilities getUtilitiesObj() {
		return INSTANCE;
	}

	public synchronized void setResultReturnedListener(OnResultReturnedListener listener) {
		mListener = listener;
	}

	public synchronized void initiation(Activity activity) {
		resetConsumableSkus();
	}

	// Reads the listener's consumable skus again.
	public synchronized void resetConsumableSkus() {
		mConsumableSkus.clear();
		if (mListener != null && mListener.getAllConsumableSkus() != null) mConsumableSkus.addAll(Arrays.asList(mListener.getAllConsumableSkus()));
	}

	// The real helper starts the store's purchase screen here; without a store nothing completes.
	public synchronized void buyItem(Activity activity, String sku, String payload) {
		mBuyRequests.add(sku + ":" + payload);
		Log.i(TAG, "buyItem " + sku + " (no store: unpaid)");
	}

	public synchronized void handleInAppResult(int requestCode, int resultCode, Intent data) throws JSONException {
		if (data == null || resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", -1) != 0) return;
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (json == null || signature == null || mListener == null) return;
		Purchase purchase = new Purchase(json, signature);
		mSavedPurchases.put(purchase.getOrderId(), json);
		mListener.OnItemsReturned(purchase, purchase.getSku());
	}

	// The game has recorded the order: forget the saved purchase.
	public synchronized void updateSharedPref(String orderId) {
		mSavedPurchases.remove(orderId);
	}

	public synchronized void destory() {
		mListener = null;
	}

	// No store, so no price is known.
	public synchronized Map<String, String> getSkuPrice(String sku) throws RemoteException, JSONException {
		return new HashMap<String, String>();
	}

	// For tests: what the helper holds.
	public synchronized List<String> getConsumableSkus() { return new ArrayList<>(mConsumableSkus); }
	public synchronized List<String> getBuyRequests() { return new ArrayList<>(mBuyRequests); }
	public synchronized List<String> getSavedOrderIds() { return new ArrayList<>(mSavedPurchases.keySet()); }
}
