/*
 * Shows which of two in-app purchases the user owns (the lifetime PDF-to-Word unlock and the
 * all-conversions extension) and offers the ones not yet owned for sale. onCreate binds the views
 * and starts billing setup. When setup succeeds, one inventory query does two jobs: it loads
 * prices for the SKU variants picked by the stored price codes, and it restores the ownership
 * flags into AppSettings. updateViews then redraws the screen from those flags and from the prices
 * kept in the ConversionStore singleton. A tap on an offer card launches the purchase flow, whose
 * result comes back through onActivityResult to one of the two purchase listeners; each listener
 * reports the outcome through ConversionRunner, sets the flag and redraws.
 */
package com.cyvetix.pdftotext.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.IabHelper;
import com.cyvetix.pdftotext.iab.IabResult;
import com.cyvetix.pdftotext.iab.Inventory;
import com.cyvetix.pdftotext.iab.PurchaseInfo;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.crashlytics.android.Crashlytics;
import analytics.tracking.purchase.report.ConversionRunner;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * The SKU detail fields are written only by the inventory callback and read by the offer-card
 * click handlers, so nothing can be bought until an inventory query has succeeded.
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * Layouts that list purchases the user already owns; updateViews shows or hides them from the
     * AppSettings flags.
     */
    private LinearLayout noPurchasesLayout;
    private LinearLayout pdfToWordPurchaseLayout;
    private LinearLayout allConversionsPurchaseLayout;

    /**
     * Offer cards for items not yet owned. updateViews attaches a click listener to each card
     * while that card is on offer.
     */
    private CardView pdfToWordOfferCard;
    private CardView allConversionsOfferCard;
    /**
     * Shown in place of the price text while no price has been stored in ConversionStore.
     */
    private ImageView pdfToWordShoppingIcon;
    private ImageView allConversionsShoppingIcon;

    private TextView pdfToWordPriceText;
    private TextView allConversionsPriceText;

    /**
     * Store text line whose visibility several branches of updateViews set in turn; the last
     * branch to run decides it.
     */
    private TextView estoreText;

    /**
     * The four listeners are created in initIab, and IabHelper calls them back asynchronously.
     */
    private IabHelper.OnPurchaseFinishedListener pdfToWordPurchaseListener;
    private IabHelper.OnPurchaseFinishedListener allConversionsPurchaseListener;
    private IabHelper.InventoryListener setupListener;
    /**
     * Read from the field when a setup callback runs, not when that callback is created, so it
     * must be assigned before a setup result arrives.
     */
    private IabHelper.OnInventoryQueryListener inventoryListener;

    /**
     * SKU details for the price variant currently sold; they stay null until an inventory query
     * succeeds and are replaced on each later successful query.
     */
    private BillingManager pdfToWordSku;
    private BillingManager allConversionsSku;

    /**
     * Created in initIab and set to null in onDestroy; the click handlers check for null before
     * they use it.
     */
    private IabHelper iabHelper;

    /**
     * Filled in initIab with every lifetime and extension variant, so that an inventory query
     * covers a purchase of any of them.
     */
    ArrayList<String> productIds = new ArrayList<>();

    /**
     * Source and sink of the purchase flags, the price codes and the analytics fields, shared by
     * all listeners and by updateViews.
     */
    private AppSettings settings;
    /**
     * Registered only between onStart and onStop, so it acts only while this screen is started.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the ordered broadcast as cancelled, so the receivers that run after it, and
            // the sender's final result receiver, can see that this screen was visible.
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * The purchase flow is launched with request code 202. IabHelper gets the first chance to
     * consume its result and route it to the purchase listener, and any other result goes to the
     * default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The order matters. bindViews must run after setContentView, and settings and the views must
     * exist before initIab, because the billing callbacks read settings and call updateViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before anything below can call Crashlytics.logException.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_purchases_sales);
        bindViews();
        settings = new AppSettings(this);
        initIab();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Disposal is wrapped so that a failure while releasing billing is logged instead of crashing
     * the teardown. Clearing the field makes any later card tap skip the purchase path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (iabHelper != null) iabHelper.dispose();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        iabHelper = null;
    }

    /**
     * Returning true without inflating any items keeps the options menu empty, so the toolbar
     * shows only the up button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The up arrow behaves like the back button. The call still falls through to the superclass,
     * which receives the same item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Paired with onStop. Priority 1 puts this receiver ahead of receivers left at the default
     * priority 0 in ordered delivery. The permission argument limits delivery to senders that hold
     * that permission.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");
        filter.setPriority(1);
        registerReceiver(notificationReceiver, filter, "com.cyvetix.pdftotext.PRIVATE", null, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must mirror the registration in onStart; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(notificationReceiver);
    }


    /**
     * Builds the product list, starts billing setup and creates the purchase, setup and inventory
     * listeners. The listeners are assigned after startSetup is called, so they depend on the
     * setup result arriving later.
     */
    private void initIab() {
        // Replaces the list built by the field initializer, so a second call does not add
        // duplicate ids.
        productIds = new ArrayList<>();
        productIds.add("com.cyvetix.pdftotext.lifetime");
        productIds.add("com.cyvetix.pdftotext.businessextension");
        productIds.add("com.cyvetix.pdftotext.lifetime_a");
        productIds.add("com.cyvetix.pdftotext.lifetime_b");
        productIds.add("com.cyvetix.pdftotext.lifetime_push");
        productIds.add("com.cyvetix.pdftotext.businessextension_a");
        productIds.add("com.cyvetix.pdftotext.businessextension_b");
        productIds.add("com.cyvetix.pdftotext.businessextension_push");
        // The bound is exclusive, so this adds lifetime_1 through lifetime_15 (15 ids).
        for (int i = 1; i < 16; i++) {
            productIds.add("com.cyvetix.pdftotext.lifetime_" + i);
        }
        // Adds businessextension_1 through businessextension_10. With the 8 named ids the list
        // holds 8 + 15 + 10 = 33 products.
        for (int i = 1; i < 11; i++) {
            productIds.add("com.cyvetix.pdftotext.businessextension_" + i);
        }

        // The helper is built on the application context, so it does not hold a reference to this
        // activity.
        iabHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        try {
            // Any exception from setup, or from the query chained onto it, is only logged. The
            // screen then shows no prices until a card tap retries the setup.
            iabHelper.startSetup(new IabHelper.InventoryListener() {
                @Override
                public void onFinished(IabResult result) {
                    if (result.isSuccess()) {
                        try {
                            // Runs only after a successful setup. Its result goes to
                            // inventoryListener, which loads prices and restores the purchase
                            // flags.
                            iabHelper.queryInventoryAsync(true, productIds, inventoryListener);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Reports every outcome of a lifetime purchase. It sends "1" only when the purchase
        // succeeds for one of the 19 lifetime SKU ids. Cancellation, other failures and any other
        // SKU send "0". An already-owned result sends no report and just restores the flag.
        pdfToWordPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                // A new runner is built for each callback; it takes this activity as its context.
                ConversionRunner conversionRunner = new ConversionRunner(PurchasesActivity.this);
                // The number of conversion jobs stored at the time of purchase, sent as text in
                // the report.
                String conversionCount = String.valueOf(ConversionStore.getInstance(PurchasesActivity.this).getJobs().size());
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        // Shows the product's display name, as returned by AnalyticsParams for the
                        // base lifetime id, to confirm the item.
                        Toast.makeText(PurchasesActivity.this, AnalyticsParams.getProductName("com.cyvetix.pdftotext.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        // Persisting the flag before redrawing lets updateViews hide the lifetime
                        // offer and show the owned entry.
                        settings.setLifetimePurchased(true);
                        updateViews();
                    // -1005: user cancelled
                    } else if (result.getResponse() == -1005) {
                        // Same report as the generic failure branch below, with outcome "0".
                        conversionRunner.run("PDFtoText", settings.getUdid(),
                                settings.getAppVersion(), settings.getOsVersion(),
                                "lifetime", settings.getCampaign(), "optionsMenuOffer",
                                conversionCount, "0", settings.getLifetimePriceCode(),
                                settings.getExtensionPriceCode(), settings.getCountryCode());
                    } else {
                        conversionRunner.run("PDFtoText", settings.getUdid(),
                                settings.getAppVersion(), settings.getOsVersion(),
                                "lifetime", settings.getCampaign(), "optionsMenuOffer",
                                conversionCount, "0", settings.getLifetimePriceCode(),
                                settings.getExtensionPriceCode(), settings.getCountryCode());
                    }
                } else if (info.getSku().equals("com.cyvetix.pdftotext.lifetime") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_push") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_a") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_b") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_1") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_2") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_3") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_4") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_5") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_6") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_7") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_8") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_9") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_10") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_11") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_12") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_13") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_14") ||
                        info.getSku().equals("com.cyvetix.pdftotext.lifetime_15")) {
                    // item was purchased
                    conversionRunner.run("PDFtoText", settings.getUdid(),
                            settings.getAppVersion(), settings.getOsVersion(),
                            "lifetime", settings.getCampaign(), "optionsMenuOffer",
                            conversionCount, "1", settings.getLifetimePriceCode(),
                            settings.getExtensionPriceCode(), settings.getCountryCode());
                    // The success path shows the same confirmation toast as the already-owned
                    // path, but only after the "1" report has been sent.
                    Toast.makeText(PurchasesActivity.this, AnalyticsParams.getProductName("com.cyvetix.pdftotext.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    settings.setLifetimePurchased(true);
                    // Redraws the screen from the updated flag: the lifetime offer card is hidden,
                    // and the extension offer may appear if that is not owned yet.
                    updateViews();
                } else {
                    // A successful purchase whose SKU is not a lifetime id is reported as "0" and
                    // changes no flag.
                    conversionRunner.run("PDFtoText", settings.getUdid(),
                            settings.getAppVersion(), settings.getOsVersion(),
                            "lifetime", settings.getCampaign(), "optionsMenuOffer",
                            conversionCount, "0", settings.getLifetimePriceCode(),
                            settings.getExtensionPriceCode(), settings.getCountryCode());
                }
            }
        };

        // Mirrors the lifetime listener for the 14 extension SKU ids. It reports under the label
        // "extension" and sets the business-extension flag on success or when the item is already
        // owned.
        allConversionsPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                ConversionRunner conversionRunner = new ConversionRunner(PurchasesActivity.this);
                String conversionCount = String.valueOf(ConversionStore.getInstance(PurchasesActivity.this).getJobs().size());
                if (result.isFailure()) {
                    // 7: item already owned
                    if (result.getResponse() == 7) {
                        // Confirms with the display name of the base extension id, whichever
                        // extension variant was involved.
                        Toast.makeText(PurchasesActivity.this, AnalyticsParams.getProductName("com.cyvetix.pdftotext.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        settings.setBusinessExtensionPurchased(true);
                        updateViews();
                    // -1005: user cancelled
                    } else if (result.getResponse() == -1005) {
                        // Cancellation and the generic failure below send the same "0" report.
                        conversionRunner.run("PDFtoText", settings.getUdid(),
                                settings.getAppVersion(), settings.getOsVersion(),
                                "extension", settings.getCampaign(), "optionsMenuOffer",
                                conversionCount, "0", settings.getLifetimePriceCode(),
                                settings.getExtensionPriceCode(), settings.getCountryCode());
                    } else {
                        conversionRunner.run("PDFtoText", settings.getUdid(),
                                settings.getAppVersion(), settings.getOsVersion(),
                                "extension", settings.getCampaign(), "optionsMenuOffer",
                                conversionCount, "0", settings.getLifetimePriceCode(),
                                settings.getExtensionPriceCode(), settings.getCountryCode());
                    }
                } else if (info.getSku().equals("com.cyvetix.pdftotext.businessextension") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_push") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_a") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_b") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_1") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_2") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_3") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_4") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_5") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_6") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_7") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_8") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_9") ||
                        info.getSku().equals("com.cyvetix.pdftotext.businessextension_10")) {
                    // item was purchased
                    conversionRunner.run("PDFtoText", settings.getUdid(),
                            settings.getAppVersion(), settings.getOsVersion(),
                            "extension", settings.getCampaign(), "optionsMenuOffer",
                            conversionCount, "1", settings.getLifetimePriceCode(),
                            settings.getExtensionPriceCode(), settings.getCountryCode());
                    // Confirmation toast, shown after the "1" report has been sent.
                    Toast.makeText(PurchasesActivity.this, AnalyticsParams.getProductName("com.cyvetix.pdftotext.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                    // Persisted before updateViews so that the redraw sees the new ownership
                    // state.
                    settings.setBusinessExtensionPurchased(true);
                    updateViews();
                } else {
                    // A successful purchase of a non-extension SKU is reported as "0" and changes
                    // no flag.
                    conversionRunner.run("PDFtoText", settings.getUdid(),
                            settings.getAppVersion(), settings.getOsVersion(),
                            "extension", settings.getCampaign(), "optionsMenuOffer",
                            conversionCount, "0", settings.getLifetimePriceCode(),
                            settings.getExtensionPriceCode(), settings.getCountryCode());
                }
            }
        };

        // Used when a card tap finds the helper not yet set up. It repeats the inventory query
        // chained onto the first setup, so a late setup still loads prices and restores purchases.
        setupListener = new IabHelper.InventoryListener() {
            @Override
            public void onFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        iabHelper.queryInventoryAsync(true, productIds, inventoryListener);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

            }
        };

        // Loads prices for the currently selected SKU variants and then restores ownership of both
        // items from the query result.
        inventoryListener = new IabHelper.OnInventoryQueryListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // The null check guards only the price block. The restore block below depends on
                // result.isFailure() instead.
                if (inv != null) {
                    try {
                        // The stored price codes pick which SKU variant is priced and sold. A
                        // non-numeric code or a missing SKU detail throws here. Then the exception
                        // is only logged, the prices are not refreshed, and the remaining SKU fields
                        // keep their earlier values.
                        String sku = AnalyticsParams.getPrimarySku(Integer.parseInt(settings.getLifetimePriceCode()));
                        // The parsed code is mapped to the SKU id whose details are sold. The same
                        // id is later passed to launchPurchaseFlow through getSku().
                        pdfToWordSku = inv.getSkuDetails(sku);
                        // The formatted price is kept in the ConversionStore singleton, where
                        // updateViews reads it to fill the price text.
                        ConversionStore.getInstance(PurchasesActivity.this).setPdfToWordPrice(pdfToWordSku.getPrice());
                        // The extension price code picks the extension variant the same way.
                        String skuExt = AnalyticsParams.getSecondarySku(Integer.parseInt(settings.getExtensionPriceCode()));
                        allConversionsSku = inv.getSkuDetails(skuExt);
                        ConversionStore.getInstance(PurchasesActivity.this).setAllConversionsPrice(allConversionsSku.getPrice());
                        // Redraws at once, so the cards show prices even before the purchase flags
                        // are restored below.
                        updateViews();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                // Posting through a Handler on the main looper shows the toast on the UI thread,
                // whichever thread delivers this callback.
                if (result.isFailure()) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Ownership of any one of the 19 lifetime ids (the base id, _a, _b, _push and
                    // 1 to 15) counts as owning the lifetime unlock.
                    if (inv.hasPurchase("com.cyvetix.pdftotext.lifetime") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_a") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_b") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_push") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_1") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_2") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_3") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_4") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_5") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_6") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_7") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_8") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_9") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_10") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_11") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_12") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_13") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_14") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.lifetime_15")
                            ) {
                        settings.setLifetimePurchased(true);
                    } else {
                        // The flag is also cleared here, so a successful query makes the stored
                        // flag match the store's records rather than only ever setting it.
                        settings.setLifetimePurchased(false);
                    }
                    // Ownership of any one of the 14 extension ids (the base id, _a, _b, _push and
                    // 1 to 10) counts as owning the extension.
                    if (inv.hasPurchase("com.cyvetix.pdftotext.businessextension") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_a") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_b") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_push") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_1") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_2") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_3") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_4") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_5") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_6") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_7") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_8") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_9") ||
                            inv.hasPurchase("com.cyvetix.pdftotext.businessextension_10")
                            ) {
                        settings.setBusinessExtensionPurchased(true);
                    } else {
                        // Cleared when none of the extension ids is owned, in the same way as the
                        // lifetime flag.
                        settings.setBusinessExtensionPurchased(false);
                    }
                    // The offers follow the restored flags.
                    updateViews();
                }
            }
        };



    }

    /**
     * Must run after setContentView; otherwise every lookup returns null and updateViews would
     * throw.
     */
    private void bindViews() {
        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsOfferCard = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOfferCard = findViewById(R.id.pdf_to_word_offer);
        allConversionsShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);

        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);

        allConversionsPriceText = findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPriceText = findViewById(R.id.pdf_to_word_offer_price);
        estoreText = findViewById(R.id.estore_textview);
    }

    /**
     * Derives every visibility from two flags: L, from isLifetimePurchased, and A, from
     * canConvertAllFormats. For example, with L true and A false, the owned lifetime row shows,
     * the lifetime card hides, and the extension card shows with its price. With both flags true,
     * both owned rows show, and both cards and the store text hide. Views that no branch touches
     * keep their layout state.
     */
    public void updateViews() {
        // The "no purchases" message appears only when neither flag is set.
        if (!settings.canConvertAllFormats() && !settings.isLifetimePurchased()) {
            noPurchasesLayout.setVisibility(View.VISIBLE);
        } else {
            noPurchasesLayout.setVisibility(View.GONE);
            // Each owned row follows its own flag, but only once at least one item is owned.
            if (settings.isLifetimePurchased()) {
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            }

            if (settings.canConvertAllFormats()) {
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                allConversionsPurchaseLayout.setVisibility(View.GONE);
            }
        }
        // Whenever the lifetime unlock is not owned, its card is offered, whether or not the
        // extension is owned.
        if (!settings.isLifetimePurchased()) {
            pdfToWordOfferCard.setVisibility(View.VISIBLE);
            // Without a stored price the card shows the shopping icon instead. The price text
            // keeps its layout visibility.
            if (ConversionStore.getInstance(this).getPdfToWordPrice() != null) {
                pdfToWordPriceText.setVisibility(View.VISIBLE);
                pdfToWordPriceText.setText(ConversionStore.getInstance(this).getPdfToWordPrice());
            } else {
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);
            }
            // The listener is attached again on every redraw, replacing the previous one, so that
            // it uses the current SKU details.
            pdfToWordOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // setupDone is read straight from the helper, so a tap during a setup
                        // still in progress takes the retry branch.
                        if (iabHelper != null && iabHelper.setupDone) {
                            // Request code 202 routes the result through onActivityResult and into
                            // IabHelper, which then calls pdfToWordPurchaseListener.
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, // Launching activity
                                    pdfToWordSku.getSku(),
                                    202,     //request code
                                    pdfToWordPurchaseListener, // Listener to notify when purchase completes
                                    null);
                        } else {
                            // Restarts setup so that a later tap can succeed, and tells the user
                            // the service is not ready now.
                            if (iabHelper != null) {
                                iabHelper.startSetup(setupListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // This also covers a tap made before any inventory query has succeeded:
                        // pdfToWordSku is still null, and its getSku call throws.
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // The owned lifetime unlock removes its offer and shows the store text.
            pdfToWordOfferCard.setVisibility(View.GONE);
            estoreText.setVisibility(View.VISIBLE);
        }

        // The extension is offered only to users who already own the lifetime unlock.
        if (!settings.canConvertAllFormats() && settings.isLifetimePurchased()) {
            allConversionsOfferCard.setVisibility(View.VISIBLE);
            estoreText.setVisibility(View.VISIBLE);
            // As with the lifetime card, either the price or the shopping icon is shown.
            if (ConversionStore.getInstance(this).getAllConversionsPrice() != null) {
                allConversionsPriceText.setVisibility(View.VISIBLE);
                allConversionsPriceText.setText(ConversionStore.getInstance(this).getAllConversionsPrice());
            } else {
                allConversionsShoppingIcon.setVisibility(View.VISIBLE);
            }
            // Rebound on every redraw, like the lifetime card's listener, so the tap uses the
            // latest allConversionsSku.
            allConversionsOfferCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The same guard and retry path as the lifetime card, but with the
                        // extension listener and the same request code, 202.
                        if (iabHelper != null && iabHelper.setupDone) {
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, // Launching activity
                                    allConversionsSku.getSku(),
                                    202,     //request code
                                    allConversionsPurchaseListener, // Listener to notify when purchase completes
                                    null);
                        } else {
                            // Restarts setup with the shared listener, so that prices and
                            // purchases load once the setup finishes.
                            if (iabHelper != null) {
                                iabHelper.startSetup(setupListener);
                            }
                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // As above, a tap before allConversionsSku is loaded ends here, with the
                        // service-unavailable message.
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        // Owning the extension hides its offer, whatever the lifetime flag is.
        if (settings.canConvertAllFormats()) {
            allConversionsOfferCard.setVisibility(View.GONE);
            estoreText.setVisibility(View.VISIBLE);
        }

        // Runs last, so it decides the store text: hidden only when both items are owned, and
        // shown in every other case.
        if (settings.canConvertAllFormats() && settings.isLifetimePurchased()) {
            estoreText.setVisibility(View.GONE);
            allConversionsOfferCard.setVisibility(View.GONE);
            pdfToWordOfferCard.setVisibility(View.GONE);
        } else {
            estoreText.setVisibility(View.VISIBLE);
        }
    }


}
