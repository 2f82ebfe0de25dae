package com.cyvetix.pdftotext.activities;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.d_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.IabHelper;
import com.cyvetix.pdftotext.iab.IabResult;
import com.cyvetix.pdftotext.iab.Inventory;
import com.cyvetix.pdftotext.iab.PurchaseInfo;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.conversion.service.ConversionResultHandler;
import common.backend.core.tracking.ConversionRunner;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static boolean openCvLoaded;

    private String extension;
    private String lastFileName;
    private ArrayList<String> pendingPaths;

    private BillingManager billingHelper;

    private BillingManager businessProduct;

    private IabHelper billingHelper2;
    private d_2 firstDialog, secondDialog;

    private TextView fabLabel3;
    private TextView cloudFilesLabel;
    private TextView descriptionText;
    private FirebaseAnalytics analytics;

    private boolean allowMultiple;
    private boolean sortByDate;

    private FrameLayout fabAnimated;
    private FrameLayout fabContainer;
    private boolean animating;

    private boolean billingReady;

    private IabHelper.InventoryListener iabListener;

    private LinearLayout headerLayout;
    private LinearLayout bannerLayout;

    private com.google.firebase.remoteconfig.a_2 remoteConfig;

    private ImageView logoView;
    private ImageView fabIcon;

    private RecyclerView filesList;

    private CoordinatorLayout coordinatorLayout;

    private AppSettings settings;

    // Makes the overflow menu show its item icons.
    @Override
    @SuppressLint("RestrictedApi")
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible",
                            Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(MainActivity.class.getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleAddMenu();
                    if (settings.isPermissionDeniedOnCreate()) {
                        checkFilesInDirectory2();
                        updateUI2();
                        settings.setPermissionDeniedOnCreate(false);
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            }

            case 201: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory2();
                    settings.setPermissionDeniedOnCreate(false);
                    updateUI2();
                } else {
                    settings.setPermissionDeniedOnCreate(true);
                    Toast.makeText(MainActivity.this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 204:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent chooserIntent = new Intent(MainActivity.this, FileChooserListActivity.class);
                    startActivityForResult(chooserIntent, 104);
                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Device files"));
                    Bundle bundle = AnalyticsParams.buildParams("Document_input", "Device files", null, null);
                    analytics.logEvent("A_Use_Cases", bundle);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            case 205:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (settings.isMultipleSelectionAllowed() || settings.isAllFileTypesAllowed())
                        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                    if (settings.isAllFileTypesAllowed())
                        intent.setType("*/*");
                    else
                        intent.setType("application/pdf");
                    PackageManager packageManager = MainActivity.this.getPackageManager();
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                    boolean isIntentSafe = list.size() > 0;

                    // Check if our Intent can be resolved to an app.
                    if (isIntentSafe)
                        startActivityForResult(intent, 101);
                    else {
                        Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Cloud files"));
                    Bundle bundle = AnalyticsParams.buildParams("Document_input", "Cloud files", null, null);
                    analytics.logEvent("A_Use_Cases", bundle);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            case 206:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, ScannerActivity.class);
                    startActivity(i);
                    Answers.getInstance().logCustom(new CustomEvent("Use cases").putCustomAttribute("Doc input", "Scanner"));
                    Bundle bundle = AnalyticsParams.buildParams("Document_input", "Scanner", null, null);
                    analytics.logEvent("A_Use_Cases", bundle);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.permission_camera_denied), Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log("MainActivity onStart()");
        sortByDate = settings.isSortByDate();
        allowMultiple = settings.isMultipleSelectionAllowed();
        collapseMenu();
        registerReceivers();
        ConversionStore.getInstance(this).load();
        if (AnalyticsParams.hasItems(ConversionStore.getInstance(this).getJobs())) {
            settings.setJobs(ConversionStore.getInstance(this).getJobs());
            settings.saveJobs();
        }

        updateUI2();

        if (settings.getPendingConversions().size() > 0) {
            ConversionResultHandler.scheduleOnePoll(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("MainActivity onStop()");
        unregisterReceivers();
    }

    private void logOpenCvSupport() {
        if (openCvLoaded) {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "Yes"));
            Bundle bundle = AnalyticsParams.buildParams("Supported", "Yes", null, null);
            analytics.logEvent("A_OpenCV", bundle);
        } else {
            Answers.getInstance().logCustom(new CustomEvent("OpenCV").putCustomAttribute("Supported", "No"));
            Bundle bundle = AnalyticsParams.buildParams("Supported", "No", null, null);
            analytics.logEvent("A_OpenCV", bundle);
        }
    }

    private void setupBilling() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        billingHelper2 = new IabHelper(getApplicationContext(), base64EncodedPublicKey);

        iabListener = new IabHelper.InventoryListener() {

            @Override
            public void onSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        billingHelper2.queryInventoryAsync(true, pendingPaths, purchaseFinishedListener);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        };

        try {
            billingHelper2.startSetup(iabListener);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        purchaseFinishedListener = new IabHelper.OnInventoryQueryListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, final Inventory inventory) {
                if (inventory != null) {
                    try {
                        new LoadPurchasesTask().execute(inventory);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                if (result.isFailure()) {
                    billingReady = false;
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    if (!(inventory.hasPurchase("com.cyvetix.pdftotext.lifetime") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_a") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_b") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_push") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_1") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_2") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_3") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_4") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_5") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_6") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_7") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_8") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_9") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_10") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_11") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_12") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_13") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_14") || inventory.hasPurchase("com.cyvetix.pdftotext.lifetime_15"))) {
                        settings.setLifetimePurchased(false);
                    } else {
                        settings.setLifetimePurchased(true);
                    }
                    if (!(inventory.hasPurchase("com.cyvetix.pdftotext.businessextension") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_a") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_b") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_push") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_1") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_2") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_3") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_4") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_5") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_6") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_7") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_8") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_9") || inventory.hasPurchase("com.cyvetix.pdftotext.businessextension_10"))) {

                        settings.setBusinessExtensionPurchased(false);
                    } else {

                        settings.setBusinessExtensionPurchased(true);
                    }
                    if (billingReady) {
                        billingReady = false;
                        Intent intent = new Intent(MainActivity.this, PurchasesActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };

        consumeFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                ConversionRunner runner = new ConversionRunner(MainActivity.this);
                String count = String.valueOf(ConversionStore.getInstance(MainActivity.this).getJobs().size());
                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, AnalyticsParams.getPurchaseMessage(billingHelper.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        unlockLifetime(billingHelper.getSku());
                        processSelectedFiles();
                    } else if (result.getResponse() == -1005) {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "lifetime", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                    } else {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "lifetime", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                        ConversionStore.getInstance(MainActivity.this).setSelectedJob((ConversionJob) null);
                    }
                } else {
                    if (info.getSku().equals(billingHelper.getSku())) {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "lifetime", settings.getCountryCode(),
                                "popUpDialog", count, "1", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                        Toast.makeText(MainActivity.this, AnalyticsParams.getPurchaseMessage(billingHelper.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        unlockLifetime(billingHelper.getSku());
                        processSelectedFiles();
                    } else {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "lifetime", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                        ConversionStore.getInstance(MainActivity.this).setSelectedJob((ConversionJob) null);
                    }
                }
            }
        };

        extensionPurchaseListener = new IabHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, PurchaseInfo info) {
                ConversionRunner runner = new ConversionRunner(MainActivity.this);
                String count = String.valueOf(ConversionStore.getInstance(MainActivity.this).getJobs().size());
                if (result.isFailure()) {
                    if (result.getResponse() == 7) {
                        Toast.makeText(MainActivity.this, AnalyticsParams.getPurchaseMessage(businessProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        unlockBusinessExtension(businessProduct.getSku());
                    } else if (result.getResponse() == -1005) {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "extension", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                    } else {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "extension", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                    }
                } else {
                    if (info.getSku().equals(businessProduct.getSku())) {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "extension", settings.getCountryCode(),
                                "popUpDialog", count, "1", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                        Toast.makeText(MainActivity.this, AnalyticsParams.getPurchaseMessage(businessProduct.getSku(), MainActivity.this), Toast.LENGTH_LONG).show();
                        unlockBusinessExtension(businessProduct.getSku());
                    } else {
                        runner.reportPurchase("PDFtoText", settings.getUserId(), settings.getAppVersion(), settings.getDeviceId(), "extension", settings.getCountryCode(),
                                "popUpDialog", count, "0", settings.getLanguage(), settings.getInstallDate(), settings.getConversionCount());
                    }
                }
            }
        };
    }

    public IabHelper.OnInventoryQueryListener purchaseFinishedListener;

    public IabHelper.OnPurchaseFinishedListener consumeFinishedListener;

    private IabHelper.OnPurchaseFinishedListener extensionPurchaseListener;

    private void buildSkuList() {
        pendingPaths = new ArrayList<>();
        pendingPaths.add("com.cyvetix.pdftotext.lifetime");
        pendingPaths.add("com.cyvetix.pdftotext.lifetime_push");
        pendingPaths.add("com.cyvetix.pdftotext.lifetime_a");
        pendingPaths.add("com.cyvetix.pdftotext.lifetime_b");
        pendingPaths.add("com.cyvetix.pdftotext.businessextension");
        pendingPaths.add("com.cyvetix.pdftotext.businessextension_push");
        pendingPaths.add("com.cyvetix.pdftotext.businessextension_a");
        pendingPaths.add("com.cyvetix.pdftotext.businessextension_b");
        for (int i = 1; i < 16; i++) {
            pendingPaths.add("com.cyvetix.pdftotext.lifetime_" + i);
        }
        for (int i = 1; i < 11; i++) {
            pendingPaths.add("com.cyvetix.pdftotext.businessextension_" + i);
        }
    }

}
