package app.conversion.service;

import android.content.Context;
import android.content.Intent;

import androidx.work.j;
import androidx.work.o;

import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.workers.PollingWorker;
import com.cyvetix.pdftotext.workers.UploadWorker;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.conversion.remote.ConversionRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts queued conversions and then sets up polling work, tagged "polling", to follow them.
 */
public class ConversionScheduler {

    private Context context;
    private AppSettings store;
    private ArrayList<ConversionJob> queuedConversions;
    private ArrayList<ConversionJob> pendingConversions;
    private ArrayList<ConversionJob> allConversions;
    private ConversionRunner conversionRunner;
    private FirebaseAnalytics analytics;


    public ConversionScheduler(Context context) {
        this.context = context;
        store = new AppSettings(this.context);
        allConversions = store.p();
        conversionRunner = new ConversionRunner(context);

        io.fabric.sdk.android.c_2.a(context);
        analytics = FirebaseAnalytics.getInstance(context);

    }

    public static void scheduleUploadWork()
    {
        j workRequest =
                new j.a_2(UploadWorker.class)
                    .a(500, TimeUnit.MILLISECONDS)
                    .a("upload_worker")
                    .a();

        o.a().a(workRequest);

    }

    /**
     * The store and runner are rebuilt on every pass, and the queued and pending lists are read
     * again. allConversions still comes from the constructor.
     */
    public void runConversionPass()
    {
        //this will check for conversions which are queued and will start them
        store = new AppSettings(context);
        conversionRunner = new ConversionRunner(context);

        queuedConversions = store.r();

        pendingConversions = store.t();

        // With nothing pending, the pass ends here and no polling work is set up.
        if (pendingConversions.size() == 0) {
            return;
        }

        // Here mType is a position in the pending list, not in the handler's list.
        for (int mType = 0; mType < pendingConversions.size(); mType++) {

            if (AnalyticsParams.a(context, mType, pendingConversions, allConversions)) {
                //don't do anything for this conversion
            } else {

                // A null k() ends the whole pass. Later entries are not tried and the polling step
                // below does not run.
                if (pendingConversions.get(mType).k() == null) {
                    return;
                }

                ConversionStore.a(context).b(0);

                String token = store.m();

                if (conversionRunner.a(pendingConversions.get(mType), token)) {

                    //mark as converting

                    pendingConversions.get(mType).a(2);
                    pendingConversions.get(mType)
                            .a(System.currentTimeMillis());
                    // Status 2 and the start time are set before l() stores the entry.
                    store.l(pendingConversions.get(mType));

                    // The entry is added through i() only when the queued list doesn't already
                    // hold it, so it is never added twice.
                    if (!AnalyticsParams.a(queuedConversions, pendingConversions.get(mType))) {
                        store.i(pendingConversions.get(mType));
                    }

                    pendingConversions.get(mType).r();
                    store.e(pendingConversions
                            .get(mType));

                    Intent startIntent = new Intent(
                            "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                    startIntent.putExtra("intent_status", "conversion_start");
                    context.sendBroadcast(startIntent, "com.cyvetix.pdftotext.PRIVATE");

                    // The slow start notice is sent only when both b() and a() are false, the same
                    // flags that pick the 7 s polling branch below.
                    if (!store.b() && !store.a()) {
                        Intent slowStartIntent = new Intent(
                                "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                        slowStartIntent.putExtra("intent_status", "slow_conversion_start");
                        context.sendBroadcast(slowStartIntent, "com.cyvetix.pdftotext.PRIVATE");
                    }

                } else {

                    //alert user to the error
                    pendingConversions.get(mType).a(8);
                    store.l(pendingConversions.get(mType));

                    store.e(pendingConversions
                            .get(mType));

                    Intent failIntent = new Intent(
                            "com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                    failIntent.putExtra("intent_status", "failed");
                    context.sendBroadcast(failIntent, "com.cyvetix.pdftotext.PRIVATE");

                    store.i(false);
                    if (pendingConversions.get(mType).k() == null) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                        analytics.a("A_Conversions", AnalyticsParams.a("Output", "Fail", "Failure_reason", "URI null"));
                        if (store.G()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "URI null"));
                            analytics.a("A_Conversions_Paid", AnalyticsParams.a("Output", "Fail", "Failure_reason", "URI null"));
                        }
                    }
                }
            }
        }

        // Nothing is scheduled while B() holds. The 7000 ms request uses LINEAR with 10000 ms.
        if ((!store.B()) && (store.b() || store.a())) {

            j workRequest =
                    new j.a_2(PollingWorker.class)
                            .a(7000, TimeUnit.MILLISECONDS)
                            .a(androidx.work.a_2.LINEAR, 10000, TimeUnit.MILLISECONDS)
                            .a("polling")
                            .a();

            o.a().a(workRequest);

        }
        else if (!store.B()) {


            // 3600000 ms is one hour, with LINEAR 15000 ms.
            j workRequest =
                    new j.a_2(PollingWorker.class)
                            .a(3600000, TimeUnit.MILLISECONDS)
                            .a(androidx.work.a_2.LINEAR, 15000, TimeUnit.MILLISECONDS)
                            .a("polling")
                            .a();

            o.a().a(workRequest);
        }

    }
}
