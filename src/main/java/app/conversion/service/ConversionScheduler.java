package app.conversion.service;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.workers.PollingWorker;
import com.cyvetix.pdftotext.workers.UploadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import app.conversion.remote.ConversionRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts queued conversions and then sets up polling work, tagged "polling", to follow them.
 */
public class ConversionScheduler {

    private Context context;
    private AppSettings store;
    private ArrayList<ConversionJob> polledConversions;
    private ArrayList<ConversionJob> uploadQueue;
    private ArrayList<ConversionJob> allConversions;
    private ConversionRunner conversionRunner;
    private FirebaseAnalytics analytics;


    public ConversionScheduler(Context context) {
        this.context = context;
        store = new AppSettings(this.context);
        allConversions = store.getActiveJobs();
        conversionRunner = new ConversionRunner(context);

        Fabric.with(context, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(context);

    }

    public static void scheduleUploadWork()
    {
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                    .setInitialDelay(500, TimeUnit.MILLISECONDS)
                    .addTag("upload_worker")
                    .build();

        WorkManager.getInstance().enqueue(workRequest);

    }

    /**
     * The store and runner are rebuilt on every pass, and the polled list and the upload queue are read
     * again. allConversions still comes from the constructor.
     */
    public void runConversionPass()
    {
        //this will check for conversions which are queued and will start them
        store = new AppSettings(context);
        conversionRunner = new ConversionRunner(context);

        polledConversions = store.getPendingConversions();

        uploadQueue = store.getUploadQueue();

        // With nothing pending, the pass ends here and no polling work is set up.
        if (uploadQueue.size() == 0) {
            return;
        }

        // Here index is a position in the upload queue, not in the handler's list.
        for (int index = 0; index < uploadQueue.size(); index++) {

            if (AnalyticsParams.shouldSkipConversion(context, index, uploadQueue, allConversions)) {
                //don't do anything for this conversion
            } else {

                // A null source URI is not uploaded: the entry fails below, and later entries are still tried.
                ConversionStore.getInstance(context).setUploadProgress(0);

                String token = store.getFirebaseToken();

                if (uploadQueue.get(index).getSourceUri() != null
                        && conversionRunner.startConversion(uploadQueue.get(index), token)) {

                    //mark as converting

                    uploadQueue.get(index).setStatus(2);
                    uploadQueue.get(index)
                            .setStartTime(System.currentTimeMillis());
                    // Status 2 and the start time are set before updateJob() stores the entry.
                    store.updateJob(uploadQueue.get(index));

                    // The entry is added to the polled list only when that list doesn't already
                    // hold it, so it is never added twice.
                    if (!AnalyticsParams.containsJob(polledConversions, uploadQueue.get(index))) {
                        store.addPendingConversion(uploadQueue.get(index));
                    }

                    store.removeFromUploadQueue(uploadQueue
                            .get(index));

                    Intent startIntent = new Intent(
                            "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                    startIntent.putExtra("intent_status", "conversion_start");
                    context.sendBroadcast(startIntent, "com.cyvetix.pdftotext.PRIVATE");

                    // The slow start notice is sent only to free users (neither purchase flag set), the same
                    // flags that pick the 7 s polling branch below.
                    if (!store.canConvertAllFormats() && !store.isLifetimePurchased()) {
                        Intent slowStartIntent = new Intent(
                                "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                        slowStartIntent.putExtra("intent_status", "slow_conversion_start");
                        context.sendBroadcast(slowStartIntent, "com.cyvetix.pdftotext.PRIVATE");
                    }

                } else {

                    //alert user to the error
                    uploadQueue.get(index).setStatus(8);
                    store.updateJob(uploadQueue.get(index));

                    store.removeFromUploadQueue(uploadQueue
                            .get(index));

                    Intent failIntent = new Intent(
                            "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                    failIntent.putExtra("intent_status", "failed");
                    context.sendBroadcast(failIntent, "com.cyvetix.pdftotext.PRIVATE");

                    store.setConversionRunning(false);
                    if (uploadQueue.get(index).getSourceUri() == null) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                        analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "URI null"));
                        if (store.isPaid()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "URI null"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "URI null"));
                        }
                    }
                }
            }
        }

        // Nothing is scheduled while a network error is pending. The 7000 ms request uses LINEAR with 10000 ms.
        if ((!store.isNetworkErrorPending()) && (store.canConvertAllFormats() || store.isLifetimePurchased())) {

            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(PollingWorker.class)
                            .setInitialDelay(7000, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                            .addTag("polling")
                            .build();

            WorkManager.getInstance().enqueue(workRequest);

        }
        else if (!store.isNetworkErrorPending()) {


            // 3600000 ms is one hour, with LINEAR 15000 ms.
            OneTimeWorkRequest workRequest =
                    new OneTimeWorkRequest.Builder(PollingWorker.class)
                            .setInitialDelay(3600000, TimeUnit.MILLISECONDS)
                            .setBackoffCriteria(BackoffPolicy.LINEAR, 15000, TimeUnit.MILLISECONDS)
                            .addTag("polling")
                            .build();

            WorkManager.getInstance().enqueue(workRequest);
        }

    }
}
