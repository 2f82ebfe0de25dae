/*
 * Holds the SKU of one owned product.
 */
package com.cyvetix.pdftotext.iab;

/** A purchase record: the product the user owns. */
public class PurchaseInfo {
    private final String sku;

    public PurchaseInfo(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
