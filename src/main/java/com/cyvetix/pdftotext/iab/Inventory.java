/*
 * Collects an inventory query's results into two maps keyed by SKU, one for product details and
 * one for purchases, filled by IabHelper and read by callers.
 */
package com.cyvetix.pdftotext.iab;

import java.util.HashMap;
import java.util.Map;

/** Result of an inventory query: product details by SKU and the user's purchases. */
public class Inventory {
    private final Map<String, BillingManager> skuDetails = new HashMap<>();
    private final Map<String, PurchaseInfo> purchases = new HashMap<>();

    /** Details of sku, or null when they were not asked for or the store does not list it. */
    public BillingManager getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    void addSkuDetails(BillingManager details) {
        // Keyed by the SKU stored in the details; a second entry for the same SKU replaces the
        // first.
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(PurchaseInfo purchase) {
        // A duplicate purchase of one SKU replaces the earlier record, so hasPurchase() answers
        // only owned or not.
        purchases.put(purchase.getSku(), purchase);
    }
}
