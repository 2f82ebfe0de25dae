package com.cyvetix.pdftotext.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import common.util.analytics.events.ConversionRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.IabHelper;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.model.JobViewHolder;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import java.util.ArrayList;

/**
 * Main screen. Conversion, progress and network events arrive as private broadcasts and update the
 * job list and dialogs.
 */
public class MainActivity extends AppCompatActivity {

    private FrameLayout adContainer, cloudFilesButton, deviceFilesButton;
    private LinearLayout bannerLayout;
    private ArrayList<String> pendingPaths;

    private TextView cloudFilesLabel, fabLabel3, descriptionText;
    private ImageView headerIcon, emptyStateImage;
    private BillingManager billingHelper, businessProduct;
    private FirebaseRemoteConfig remoteConfig;
    private LinearLayout headerLayout;
    private BroadcastReceiver slowConversionReceiver, downloadReceiver, networkReceiver, cloudReceiver, deviceReceiver, purchaseReceiver;

    private AlertDialog firstDialog, secondDialog, progressDialog;

    // billing
    private boolean billingReady;
    private IabHelper billingHelper2;
    private IabHelper.OnPurchaseFinishedListener extensionPurchaseListener;
    private IabHelper.InventoryListener iabListener;
    private CoordinatorLayout coordinatorLayout;

    private String fileName, extension;
    private boolean hasActiveConversion, conversionLimitReached, allowMultiple;
    private boolean fileSelected, dialogVisible, firstLaunch;

    private RecyclerView recyclerView;
    private AppSettings settings;
    private boolean sortByDate;
    private int retryCount = 0;

    private void registerReceivers() {

        IntentFilter slowConversionFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_REFRESH_UI");
        // Only senders holding the "com.cyvetix.pdftotext.PRIVATE" permission reach these
        // receivers; the null scheduler runs onReceive on the main thread. createReceivers must
        // run first, or the receivers are still null and nothing is registered.
        registerReceiver(slowConversionReceiver, slowConversionFilter, "com.cyvetix.pdftotext.PRIVATE", null);

        IntentFilter downloadFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");
        registerReceiver(downloadReceiver, downloadFilter, "com.cyvetix.pdftotext.PRIVATE", null);

        IntentFilter networkFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_SHOW_NETWORK_NOTIFICATION");
        registerReceiver(networkReceiver, networkFilter, "com.cyvetix.pdftotext.PRIVATE", null);

        IntentFilter cloudFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_UPLOAD_PROGRESS");
        registerReceiver(cloudReceiver, cloudFilter, "com.cyvetix.pdftotext.PRIVATE", null);

        IntentFilter purchaseFileFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_UPLOAD_PROGRESS_INIT");
        registerReceiver(purchaseReceiver, purchaseFileFilter, "com.cyvetix.pdftotext.PRIVATE", null);

        IntentFilter downladProgressFilter = new IntentFilter("com.cyvetix.pdftotext.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(deviceReceiver, downladProgressFilter, "com.cyvetix.pdftotext.PRIVATE", null);

    }


    private void createReceivers() {

        slowConversionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                refreshUi();

                String status = intent.getStringExtra("intent_status");

                if (status != null && status.equals("slow_conversion_start")) {

                    // Earlier dialogs are dismissed so a new slow-conversion dialog does not stack
                    // on top of them.
                    if (secondDialog != null) {
                        secondDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.slow_conversion_dialog, null);
                    FrameLayout graphic1 = (FrameLayout) layout.findViewById(R.id.circular_shape1);
                    FrameLayout graphic2 = (FrameLayout) layout.findViewById(R.id.circular_shape2);
                    FrameLayout graphic3 = (FrameLayout) layout.findViewById(R.id.circular_shape3);

                    Animation fadeScale1 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade);
                    // Each view gets its own Animation instance because an Animation holds its own
                    // timing state; circles 2 and 3 share the same resource.
                    Animation fadeScale2 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    Animation fadeScale3 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.scaleupandfade2);
                    graphic1.startAnimation(fadeScale1);
                    graphic2.startAnimation(fadeScale2);
                    graphic3.startAnimation(fadeScale3);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setView(layout);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismisses whatever secondDialog holds at click time, which is this
                            // dialog unless a later broadcast replaced it.
                            secondDialog.dismiss();
                        }
                    });
                    secondDialog = builder.show();
                }

            }
        };

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                refreshUi();

                String jobStatus = intent.getStringExtra("intent_status");
                boolean jobFailed = false;
                if (jobStatus != null && jobStatus.equals("failed"))
                    jobFailed = true;

                // Only has an effect when the broadcast was sent ordered; the sender's final
                // result receiver then sees RESULT_CANCELED.
                setResultCode(Activity.RESULT_CANCELED);

                // The completion dialog is skipped while a progress dialog is showing, when the
                // job failed, or when suppression was set for this broadcast.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    if (!jobFailed && !ConversionStore.getInstance(MainActivity.this).isNotificationSuppressed()) {
                        showConversionCompleteDialog();
                    }
                }

                // Suppression is one-shot: it is cleared after every download broadcast, whether
                // or not a dialog was shown.
                ConversionStore.getInstance(MainActivity.this).setNotificationSuppressed(false);
            }
        };

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshUi();

                setResultCode(Activity.RESULT_CANCELED);

                if (!AnalyticsParams.isNetworkAvailable(MainActivity.this)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setView(R.layout.network_connection_dialog);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            settings.setNetworkErrorPending(false);
                        }
                    });
                    Dialog dialog = builder.show();

                    // The dialog cannot be cancelled, so OK is the only way out and the only place
                    // that clears the pending network error here.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    settings.setNetworkErrorPending(false);
                }
            }
        };

        cloudReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String progressJobId = intent.getStringExtra("progress_job_id");

                if (progressJobId != null) {
                    for (int i = 0; i < ConversionStore.getInstance(MainActivity.this).getJobs().size(); i++) {
                        if (progressJobId.equals(ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getJobId())) {
                            // The holder is null when the job's row is not bound to a view; then
                            // neither the bar nor the stored progress changes.
                            JobViewHolder holder = ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getViewHolder();

                            if (holder != null) {
                                // A missing or non-numeric "progress_status" makes Integer.valueOf
                                // throw, and this receiver has no catch. The text shows the raw
                                // string, so "42" becomes "42%".
                                holder.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                // The store keeps one upload progress value, not one per job; the
                                // last matching broadcast wins.
                                ConversionStore.getInstance(MainActivity.this).setUploadProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                holder.progressText.setText(intent.getStringExtra("progress_status") + "%");
                            }

                        }
                    }
                }
            }
        };


        deviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String progressJobId = intent.getStringExtra("progress_job_id");

                if (progressJobId != null) {

                    for (int i = 0; i < ConversionStore.getInstance(MainActivity.this).getJobs().size(); i++) {
                        if (progressJobId.equals(ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getJobId())) {
                            JobViewHolder holder = ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getViewHolder();

                            if (holder != null) {
                                holder.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                ConversionStore.getInstance(MainActivity.this).setDownloadProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                holder.progressText.setText(intent.getStringExtra("progress_status_download") + "%");
                            }

                        }
                    }
                }
            }
        };


        purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String progressJobId = intent.getStringExtra("progress_job_id");

                    if (progressJobId != null) {
                        for (int i = 0; i < ConversionStore.getInstance(MainActivity.this).getJobs().size(); i++) {
                            if (progressJobId.equals(ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getJobId())) {

                                refreshUi();

                                JobViewHolder holder = ConversionStore.getInstance(MainActivity.this).getJobs().get(i).getViewHolder();

                                if (holder != null) {
                                    holder.progressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status")));
                                    holder.progressText.setVisibility(View.VISIBLE);
                                    holder.progressText.setText("0%");
                                }
                            }
                        }
                    }

                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }
        };

    }


    private void initRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);

        // Defaults are set before fetching so getLong returns them when the fetch fails or has not
        // completed.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        // 3600 * 12 = 43200 seconds, i.e. cached values are reused for 12 hours.
        long cacheExpiration = 3600 * 12;

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            // In developer mode every fetch goes to the server.
            cacheExpiration = 0;
        }

        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                            checkAppVersion();
                        }
                    }
                });

    }

    private void resetPendingJobs() {

        // The flag is cleared before the loop, so an exception while re-saving jobs will not cause
        // a retry on the next check.
        settings.setJobsResetNeeded(false);

        ArrayList<ConversionJob> jobList = ConversionStore.getInstance(this).getJobs();

        // jobs without an id get a new one and are saved again
        for (int i = 0; i < jobList.size(); i++) {
            // Only ids equal to a single space are replaced; each replaced job is saved under its
            // own conversion type before the list is written back.
            if (jobList.get(i).getJobId().equals(" ")) {
                jobList.get(i).setJobId(AnalyticsParams.generateJobId());
                settings.saveJob(jobList.get(i), jobList.get(i).getConversionType());
            }
        }
        ConversionStore.getInstance(this).setJobs(jobList);
    }

    private void updatePlayServicesFlag() {
        try {
            int gPlayVersion = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;

            // Play services with versionCode 9000000 or higher count as available; if the package
            // is absent the flag keeps its previous value.
            if (gPlayVersion >= 9000000) {
                settings.setPlayServicesAvailable(true);
            } else {
                settings.setPlayServicesAvailable(false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    private void checkAppVersion() {

        // The hard-coded 3000005 is compared with the remote "app_version_pdf_to_text"; the update
        // prompt appears only when the remote value is strictly greater, and the defaults set
        // earlier apply if nothing was fetched.
        if (3000005 < remoteConfig.getLong("app_version_pdf_to_text")) {
            if (!settings.isUpdatePromptShown()) {
                showUpdateDialog();
            } else {

                // The counter advances only on this path, that is after a successful fetch that
                // reports a newer version; with counts 10, 20, 30 the prompt is shown again.
                settings.setLaunchCount(settings.getLaunchCount() + 1);

                // remind about the update on every tenth launch
                if (settings.getLaunchCount() % 10 == 0) {
                    showUpdateDialog();
                }
            }
        }

    }


    private void fetchInstanceToken() {
        // Get current token
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.a();
                settings.setFirebaseToken(token);

                // The token is saved on every success, but the instance id only once, guarded by
                // the saved flag.
                if (!settings.isInstanceIdSaved()) {
                    settings.setInstanceId(instanceIdResult.f());
                    settings.setInstanceIdSaved(true);
                }

            }
        });
    }

    private void handleIncomingIntent() {
        try {

            // Works on a copy, so changes to this Intent do not touch the one the activity was
            // started with.
            Intent intent = new Intent(getIntent());

            if (intent.getClipData() == null)
                return;

            // With allowMultiple set, the cached flags are not refreshed and the limit check below
            // is skipped.
            if (!allowMultiple) {
                hasActiveConversion = settings.hasActiveConversion();
                conversionLimitReached = settings.isConversionLimitReached();
            }

            if (!allowMultiple && conversionLimitReached && !hasActiveConversion) {

                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);

                snackbar.setAction(getString(R.string.upgrade), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                    }
                });

                snackbar.show();

                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // -1 is PackageManager.PERMISSION_DENIED; request code 200 identifies this request
                // in onRequestPermissionsResult. Below API 23 the permission is granted at
                // install.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                } else {
                    // permission has been granted, continue as usual
                    handleSharedFiles(intent);
                }
            } else {
                // permission has been granted, continue as usual
                handleSharedFiles(intent);
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }


    @TargetApi(23)
    private void checkStoragePermission() {

        // The pending flag is cleared only once permission is granted; after the explanation
        // dialog it stays set, so the check runs again next time.
        if (settings.isStoragePermissionPending()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                    onStoragePermissionGranted();
                    settings.setStoragePermissionPending(false);
                } else {
                    LayoutInflater inflater = LayoutInflater.from(this);

                    @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.storage_dialog_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    builder.setView(layout);
                    builder.setPositiveButton(getString(R.string.ok_i_understand), null);

                    final AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    // The button listener is attached after show() because getButton returns null
                    // until the dialog is shown.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request code 201 tells this request apart from the share request
                            // (200).
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 201);
                            dialog.dismiss();
                        }
                    });

                }
            } else {
                onStoragePermissionGranted();
                settings.setStoragePermissionPending(false);
            }
        }

        // Runs whether or not the storage permission branch ran.
        if (settings.isJobsResetNeeded()) {
            resetPendingJobs();
        }

    }

    public void showPurchaseOffer() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.new_in_app_purchase_dialog, null);

        ImageView shoppingIcon = (ImageView) layout.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        CardView offerOption = (CardView) layout.findViewById(R.id.all_conversinos_pack_offer);
        TextView priceText = (TextView) layout.findViewById(R.id.all_conversinos_pack_offer_price);

        // The price is shown when the store knows it; otherwise the shopping icon stands in.
        if (ConversionStore.getInstance(MainActivity.this).getOfferPrice() != null) {
            priceText.setVisibility(View.VISIBLE);
            priceText.setText(ConversionStore.getInstance(MainActivity.this).getOfferPrice());
        } else {
            shoppingIcon.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setView(layout);

        builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                ConversionRunner cloudConversion = new ConversionRunner(MainActivity.this);
                String jobString = String.valueOf(ConversionStore.getInstance(MainActivity.this).getJobs().size());
                // The current job count is sent as a string, e.g. 3 jobs give "3".
                cloudConversion.logEvent("PDFtoText", settings.getUserId(), settings.getDeviceId(), settings.getDeviceModel(), "extension", settings.getOsVersion(), "popUpDialog", jobString, "0", settings.getCountry(), settings.getLanguage(), settings.getAppVersionName());

                firstDialog.dismiss();
            }
        });

        firstDialog = builder.create();
        firstDialog.show();
        // Set after show(); the dialog can then still be closed only through its buttons or the
        // offer card.
        firstDialog.setCancelable(false);
        settings.setPurchaseOfferShown(true);

        offerOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Purchases start only after billing setup is done, with request code 203;
                    // otherwise inventory is re-queried and the user is told the service is
                    // unavailable.
                    if (billingHelper2 != null && billingHelper2.setupDone) {
                        billingHelper2.launchPurchaseFlow(MainActivity.this, businessProduct.getSku(), 203, extensionPurchaseListener, null);
                    } else {

                        if (billingHelper2 != null)
                            billingHelper2.queryInventoryAsync(iabListener);

                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }

                // The offer dialog closes in every case, including failure.
                firstDialog.dismiss();
            }
        });

    }

}
