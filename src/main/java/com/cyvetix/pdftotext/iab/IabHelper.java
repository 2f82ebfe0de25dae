/*
 * Wraps the billing service for the purchase screens. startSetup() must finish before
 * queryInventoryAsync() or launchPurchaseFlow() is called, since both check setupDone. Every
 * listener runs through a main-thread Handler, so it fires after the requesting call returns. A
 * purchase keeps its request code and listener until handleActivityResult() consumes them, and
 * dispose() clears the state and drops every callback still queued.
 */
package com.cyvetix.pdftotext.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import java.util.List;
import java.util.Map;

/**
 * In-app billing helper: sets up the connection to the billing service, queries the inventory and runs the
 * purchase flow. Every callback is delivered on the main thread, after the call that asked for it has returned.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Negative codes belong to the helper, not the store, so they can never collide with a store
     * response code.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    private static final String TAG = "IabHelper";

    public interface InventoryListener {
        void onFinished(IabResult result);
    }

    public interface OnInventoryQueryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, PurchaseInfo info);
    }

    /** True once setup has finished; purchases and inventory queries need it. */
    public boolean setupDone;

    private final Context context;
    /**
     * All callbacks go through this handler, which is why they arrive on the main thread in the
     * order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BillingService service;
    private boolean disposed;
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener;

    /** The key would verify purchase signatures; the stand-in service signs nothing, so it is not kept. */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /** Connects to the billing service; may be called again to retry. */
    public void startSetup(final InventoryListener listener) {
        // After dispose() the helper cannot be set up again; a new instance is needed.
        if (disposed) throw new IllegalStateException("IabHelper was disposed of.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // setupDone becomes true only when this posted task runs, so a query started right
                // after startSetup() returns, before the listener fires, throws
                // IllegalStateException.
                service = new BillingService();
                setupDone = true;
                Log.d(TAG, "Billing set up for " + context.getPackageName());
                if (listener != null) listener.onFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final OnInventoryQueryListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inv = new Inventory();
        // Purchases and SKU details are read synchronously on the calling thread; only the
        // listener call is posted.
        for (String sku : service.getPurchases()) inv.addPurchase(new PurchaseInfo(sku));
        if (querySkuDetails && skus != null) {
            // Details are fetched only when asked for and skus is not null; otherwise
            // getSkuDetails() on the inventory returns null for every SKU.
            for (Map.Entry<String, String> e : service.getSkuDetails(skus).entrySet()) {
                inv.addSkuDetails(new BillingManager(e.getKey(), e.getValue()));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /** Buys sku; the outcome reaches listener through handleActivityResult(requestCode, ...). */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode, OnPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // These two fields pair the later result with this purchase; handleActivityResult()
        // compares against them.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // buy() returns the result Intent right away; it is delivered through the same path an
        // activity result would take.
        final Intent data = service.buy(sku);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, BillingService.activityResultCode(data), data);
            }
        });
    }

    /** Returns false when the result is not that of the purchase flow in progress. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or with no purchase pending, is left for the caller
        // to handle.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnPurchaseFinishedListener listener = purchaseListener;
        // The pending listener is cleared before it is called, so a second result for the same
        // request returns false.
        purchaseListener = null;
        // With no Intent the response is -1006; when the Intent lacks a response code it counts as
        // 0, i.e. success.
        int response = data == null ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE
                : data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String sku = data == null ? null : data.getStringExtra(BillingService.PURCHASE_SKU);
        // Cancel wins over any response code; success also needs a SKU, otherwise the response
        // code is reported as a failure.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && sku != null) {
            listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new PurchaseInfo(sku));
        } else {
            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item (response " + response + ")"), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        service = null;
        purchaseListener = null;
        // Removes queued setup, inventory and purchase callbacks, so no listener fires after
        // dispose().
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }
}
