// Stand-in for the Play Store in-app billing service (not available off a device): a fixed catalogue of the app's
// SKUs with prices, nothing owned unless a test calls setOwned(), and no payment screen, so a purchase of an item
// that is not owned always ends as the user cancelling it (unpaid).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingService {
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String PURCHASE_SKU = "INAPP_PURCHASE_SKU";
	public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7;

	private static final String PREFIX = "com.cyvetix.pdftotext.";
	private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
	private static final Set<String> OWNED = Collections.synchronizedSet(new HashSet<String>());

	static {
		CATALOGUE.put(PREFIX + "lifetime", "$4.99");
		CATALOGUE.put(PREFIX + "lifetime_a", "$3.99");
		CATALOGUE.put(PREFIX + "lifetime_b", "$5.99");
		CATALOGUE.put(PREFIX + "lifetime_push", "$2.99");
		for (int i = 1; i < 16; i++) CATALOGUE.put(PREFIX + "lifetime_" + i, "$" + i + ".49");
		CATALOGUE.put(PREFIX + "businessextension", "$2.99");
		CATALOGUE.put(PREFIX + "businessextension_a", "$1.99");
		CATALOGUE.put(PREFIX + "businessextension_b", "$3.99");
		CATALOGUE.put(PREFIX + "businessextension_push", "$1.49");
		for (int i = 1; i < 11; i++) CATALOGUE.put(PREFIX + "businessextension_" + i, "$" + i + ".29");
	}

	/** Test hook: marks an item owned (or not) in the store's records. */
	public static void setOwned(String sku, boolean owned) {
		if (owned) OWNED.add(sku); else OWNED.remove(sku);
	}

	/** SKU → price for the asked SKUs the catalogue holds. */
	public Map<String, String> getSkuDetails(List<String> skus) {
		Map<String, String> details = new LinkedHashMap<>();
		for (String sku : skus) {
			if (CATALOGUE.containsKey(sku)) details.put(sku, CATALOGUE.get(sku));
		}
		return details;
	}

	/** The SKUs the user owns. */
	public List<String> getPurchases() {
		synchronized (OWNED) {
			return new ArrayList<>(OWNED);
		}
	}

	/** Runs the purchase of sku and returns what the store's screen hands back (result code in RESPONSE_CODE). */
	public Intent buy(String sku) {
		int response = OWNED.contains(sku) ? RESULT_ITEM_ALREADY_OWNED
				: CATALOGUE.containsKey(sku) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE;
		return new Intent().putExtra(RESPONSE_CODE, response).putExtra(PURCHASE_SKU, sku);
	}

	/** The activity result code that goes with a buy() answer. */
	public static int activityResultCode(Intent data) {
		return data.getIntExtra(RESPONSE_CODE, RESULT_OK) == RESULT_USER_CANCELED ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
	}
}
