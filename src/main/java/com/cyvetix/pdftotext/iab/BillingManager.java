/*
 * Holds one in-app product's SKU and store-formatted price, as filled into an Inventory by
 * IabHelper.
 */
package com.cyvetix.pdftotext.iab;

/** Details of one in-app product (SKU) as the store lists it. */
public class BillingManager {
    private final String sku;
    private final String price;

    public BillingManager(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /** Price formatted by the store, e.g. "$4.99". */
    public String getPrice() {
        return price;
    }
}
