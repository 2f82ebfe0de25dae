/*
 * Turns the outcome of a polled conversion into stored state, user notices and analytics events.
 * The list of pending conversions is read once in the constructor, or replaced through
 * setConversions, and every index argument selects an entry in that list. Each failure path sends
 * a notification through an ordered broadcast and marks the entry with status 5. It then takes the
 * entry out of the pending conversions, saves it and clears the running flag. A success that gets
 * a usable output name moves the entry from pending conversions to pending downloads, refreshes
 * the UI by broadcast and enqueues the download work. Most events go to both Answers and Firebase
 * Analytics, with a second "Paid" copy when store.isPaid() is true.
 */
package app.conversion.service;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.conversion.core.runner.ConversionRunner;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.activities.MainActivity;
import com.cyvetix.pdftotext.jobs.OnePollJob;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Reacts to the outcome of one conversion, picked by its index into the list from store.getPendingConversions().
 * Every public method here assumes index is a valid position in that list; any other value makes
 * get throw IndexOutOfBoundsException before anything is sent or stored.
 */
public class ConversionResultHandler {

    /**
     * Supplies resources, strings, broadcasts and the main looper used to post toasts.
     */
    private Context context;
    /**
     * Built from the context in the constructor; every read and write of conversion records in
     * this class goes through it.
     */
    private AppSettings store;
    /**
     * Snapshot taken at construction and not reloaded by this class when the store changes; only
     * setConversions swaps it. Methods change the entry at index in place and then hand that same
     * object to the store.
     */
    private ArrayList<ConversionJob> conversions;
    /**
     * Firebase counterpart of each Answers event; it is obtained once per handler.
     */
    private FirebaseAnalytics analytics;

    private OneTimeWorkRequest workRequest;


    /**
     * The order matters only in that the list must be loaded before any public method is called
     * with an index. Fabric must be set up before the Answers and Crashlytics.log calls the
     * methods make.
     */
    public ConversionResultHandler(Context context) {

        // Built once, tagged "download_worker" (the tag the cancel uses), and enqueued on every
        // successful save, so all download runs share that tag.
        workRequest =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .addTag("download_worker")
                        .build();

        this.context = context;
        store = new AppSettings(this.context);
        // An index passed later is only meaningful against this list, so a caller that computed it
        // from a newer read must pass that list through setConversions first.
        conversions = store.getPendingConversions();
        // Answers.getInstance and Crashlytics.log, used throughout, rely on Fabric having been
        // started with the Crashlytics kit.
        Fabric.with(context, new Crashlytics());
        analytics = FirebaseAnalytics.getInstance(context);
    }



    /**
     * Builds its own notification, unlike the other failure paths, which use
     * AnalyticsParams.buildFailureNotification. It then applies the shared failure steps and logs
     * the failure reason "Conversion".
     */
    public void onConversionFailed(final int index)
    {
        // The index doubles as the REQUEST_CODE extra of the broadcast, so notifications for
        // different entries carry different codes.
        int requestCode = index;

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification built here shares one
        // PendingIntent that opens MainActivity; FLAG_IMMUTABLE stops the receiving side from
        // altering it.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android O and later a notification is shown only if a channel with this id has been
        // created.
        final String CHANNEL_ID = "Conversions";

        // The title and content texts repeat the same string; only the big text adds the file name
        // from getFileName().
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_alert_circle_outline_white_24px)
                        .setColor(context.getResources().getColor(R.color.red))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon))
                        .setTicker(context.getString(R.string.conversion_failed_c))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setContentTitle(context.getString(R.string.conversion_failed_c))
                        .setContentText(conversions.get(index).getFileName() + " " + context.getString(R.string.failed_to_convert))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);



        // Built here because the finished Notification is Parcelable and travels as an extra of
        // the broadcast, not through NotificationManager.
        Notification notification = notificationBuilder.build();

        // The notification goes out before the status is set to 5 and stored. Every failure path
        // in this class keeps that order and then runs removePendingConversion, updateJob and
        // setConversionRunning(false).
        sendFailureNotification(requestCode, notification);

        conversions.get(index).setStatus(5);
        store.removePendingConversion(conversions.get(index));
        store.updateJob(conversions.get(index));
        store.setConversionRunning(false);

        //log an event to analytics
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion"));
        // Firebase keys swap spaces for underscores, so "Failure reason" is sent as
        // "Failure_reason". AnalyticsParams.create takes two key and value pairs, and null fills
        // the unused second pair.
        analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Conversion"));

        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Server output", "Fail"));
        // Server output is logged as its own event, separate from the failure reason event.
        analytics.logEvent("A_Conversions", AnalyticsParams.create("Server_Output", "Fail", null, null));

        // Paid users get the same two events a second time under the paid event name, so totals in
        // the plain event include them.
        if (store.isPaid()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Conversion"));
            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Conversion"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Server output", "Fail"));
            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Server_Output", "Fail", null, null));
        }
    }




    /**
     * "Server output" success is logged first, whatever happens next. Three outcomes follow: a
     * saved result queued for download, a failure when no output name is available, or, on M and
     * later, a failure when write permission is missing.
     */
    public void onConversionSucceeded(final int index)
    {
        //log an event to analytics
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Server output", "Success"));
        analytics.logEvent("A_Conversions", AnalyticsParams.create("Server_Output", "Success", null, null));

        if (store.isPaid()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Server output", "Success"));
            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Server_Output", "Success", null, null));
        }

        // Passed as REQUEST_CODE on either failure branch below.
        int requestCode = index;

        // Runtime permissions exist from API 23 (M); below it the else branch repeats the same
        // naming and storing steps with no permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                String outputFile;
                outputFile = conversions.get(index).getFileName();
                // Only the last extension is cut, and the suffix from ConversionRunner.getExtension is
                // appended. "report.pdf" becomes "report" plus suffix, and "a.b.pdf" becomes "a.b"
                // plus suffix. A name with no dot is kept whole, and ".pdf" leaves only the
                // suffix.
                if (conversions.get(index).getFileName().contains(".")) {
                    outputFile = conversions.get(index).getFileName()
                            .substring(0, conversions.get(index).getFileName().lastIndexOf('.'));
                }

                // With a name of "notes.pdf" and a suffix of ".txt" from getExtension, the result
                // is "notes.txt"; the suffix is appended as returned.
                outputFile = outputFile + ConversionRunner.getExtension(conversions.get(index));

                // A null result is treated as storage not available and leads to the failure
                // branch instead of a download.
                String newFile = AnalyticsParams.getAvailableFileName(outputFile, conversions.get(index), context);

                if (newFile != null) {
                    // The chosen name is stored on the entry before updateJob, so the saved record
                    // carries it.
                    conversions.get(index).setOutputFileName(newFile);

                    // The source URL is overwritten with the result URL before the entry goes to
                    // pending downloads.
                    conversions.get(index).setSourceUrl(conversions.get(index).getResultUrl());

                    conversions.get(index).setStatus(3);
                    // Read once so both timing events use one value. With a start time of
                    // 1,000,000 ms and 1,045,500 ms here, (45,500) / 1000 gives 45 seconds; long
                    // division drops the remaining 500 ms.
                    long timeFinished = System.currentTimeMillis();

                    // The timing record is looked up by job id in store.getActiveJobs(). When no match is
                    // found, no time is logged and the finish time is not set.
                    ConversionJob conversion = AnalyticsParams.findJobById(conversions.get(index)
                            .getJobId(), store.getActiveJobs());
                    if (conversion != null) {
                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                .putCustomAttribute("Conversion time", (timeFinished - conversion
                                        .getStartTime()) / 1000));
                        Bundle bundle = new Bundle();
                        bundle.putLong("Conversion_time", ((timeFinished - conversion.getStartTime()) / 1000));
                        analytics.logEvent("A_Time_Frames", bundle);

                        // A second currentTimeMillis call, so the stored finish time can be
                        // slightly later than timeFinished.
                        conversions.get(index).setFinishTime(System.currentTimeMillis());
                    }

                    // The success path saves the entry before moving it from pending conversions
                    // to pending downloads. The failure paths remove it first and save after.
                    store.updateJob(conversions.get(index));
                    store.removePendingConversion(conversions.get(index));
                    store.addPendingDownload(conversions.get(index));

                    Crashlytics.log("PollService converted file:" + conversions.get(index)
                            .getFileName());

                    // Sent with the private permission, so only receivers holding it see the
                    // refresh.
                    Intent refreshUIIntent = new Intent("com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                    context.sendBroadcast(refreshUIIntent, "com.cyvetix.pdftotext.PRIVATE");

                    // Enqueued only after the entry is in pending downloads.
                    WorkManager.getInstance()
                            .enqueue(workRequest);
                } else {
                    // Toasts must be shown on the main thread; posting to a Handler on the main
                    // looper allows this method to run from a background thread.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                        }
                    });
                    // Same shared steps as onConversionFailed, but the failure reason logged is
                    // "Storage not available".
                    sendFailureNotification(requestCode, AnalyticsParams.buildFailureNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                    conversions.get(index).setStatus(5);
                    store.removePendingConversion(conversions.get(index));
                    store.updateJob(conversions.get(index));
                    store.setConversionRunning(false);

                    //log an event to analytics
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage not available"));
                    if (store.isPaid()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Storage not available"));
                        analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage not available"));
                    }
                }
            }
            else {
                // Reached on M and later when WRITE_EXTERNAL_STORAGE is not granted; nothing is
                // named or saved, and the failure reason logged is "Storage permission".
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                // The notification text names the source file, since no output name was chosen on
                // this path.
                sendFailureNotification(requestCode, AnalyticsParams.buildFailureNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                conversions.get(index).setStatus(5);
                store.removePendingConversion(conversions.get(index));
                store.updateJob(conversions.get(index));
                store.setConversionRunning(false);

                //log an event to analytics
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage permission"));
                analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage permission"));
                if (store.isPaid()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Storage permission"));
                    analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage permission"));
                }
            }
        }
        else
        {
            // Below M the permission is not checked at runtime, so naming starts at once.
            String outputFile;
            outputFile = conversions.get(index).getFileName();
            if (conversions.get(index).getFileName().contains(".")) {
                outputFile = conversions.get(index).getFileName()
                        .substring(0, conversions.get(index).getFileName().lastIndexOf('.'));
            }

            outputFile = outputFile + ConversionRunner.getExtension(conversions.get(index));

            // A null result here leads to the storage failure branch, as on the M path.
            String newFile = AnalyticsParams.getAvailableFileName(outputFile, conversions.get(index), context);

            if (newFile != null) {
                conversions.get(index).setOutputFileName(newFile);

                conversions.get(index).setSourceUrl(conversions.get(index).getResultUrl());

                conversions.get(index).setStatus(3);
                long timeFinished = System.currentTimeMillis();

                ConversionJob conversion = AnalyticsParams.findJobById(conversions.get(index)
                        .getJobId(), store.getActiveJobs());
                if (conversion != null) {
                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                            .putCustomAttribute("Conversion time", (timeFinished - conversion
                                    .getStartTime()) / 1000));

                    Bundle bundle = new Bundle();
                    bundle.putLong("Conversion_time", ((timeFinished - conversion.getStartTime()) / 1000));
                    analytics.logEvent("A_Time_Frames", bundle);

                    conversions.get(index).setFinishTime(System.currentTimeMillis());
                }

                // Same order as the M path: save, remove from pending conversions, add to pending
                // downloads.
                store.updateJob(conversions.get(index));
                store.removePendingConversion(conversions.get(index));
                store.addPendingDownload(conversions.get(index));

                Crashlytics.log("PollService converted file:" + conversions.get(index)
                        .getFileName());

                Intent refreshUIIntent = new Intent("com.cyvetix.pdftotext.ACTION_REFRESH_UI");
                context.sendBroadcast(refreshUIIntent, "com.cyvetix.pdftotext.PRIVATE");

                WorkManager.getInstance()
                        .enqueue(workRequest);
            } else {
                // The toast is posted to the main thread before the failure notification is sent.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                    }
                });
                sendFailureNotification(requestCode, AnalyticsParams.buildFailureNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

                conversions.get(index).setStatus(5);
                store.removePendingConversion(conversions.get(index));
                store.updateJob(conversions.get(index));
                store.setConversionRunning(false);

                //log an event to analytics
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage not available"));
                analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage not available"));
                if (store.isPaid()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Storage not available"));
                    analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Storage not available"));
                }
            }
        }
    }

    /**
     * This path also cancels the work tagged "polling", the same tag ConversionScheduler gives its
     * PollingWorker requests. Unlike the other failures, it logs the user type under
     * "Conversions".
     */
    public void onConversionStuck(int index)
    {
        // Used only as the REQUEST_CODE extra of the failure broadcast.
        int requestCode = index;

        sendFailureNotification(requestCode, AnalyticsParams.buildFailureNotification(context, conversions.get(index).getFileName(), context.getString(R.string.failed_to_convert)));

        conversions.get(index).setStatus(5);
        store.removePendingConversion(conversions.get(index));
        store.updateJob(conversions.get(index));
        store.setConversionRunning(false);

        // Cancelling by tag stops every queued or running poll, not just work for this entry.
        WorkManager.getInstance().cancelAllWorkByTag("polling");

        //log an event to analytics
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion stuck"));
        analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Conversion stuck"));
        // The user type is logged under "Conversions" on both branches, "Paying" or "Free",
        // alongside the paid copy of the failure event.
        if (store.isPaid()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Users", "Paying"));
            analytics.logEvent("A_Conversions", AnalyticsParams.create("Users", "Paying", null, null));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Conversion stuck"));
            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Conversion stuck"));
        }
        else {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Users", "Free"));
            analytics.logEvent("A_Conversions", AnalyticsParams.create("Users", "Free", null, null));
        }
    }

    /**
     * Conversions are matched on the job id. Returns true, after calling store.removePendingConversion,
     * when nothing in store.getActiveJobs() shares that id or any matching entry has status 7. Returns false when the only
     * matches have other statuses.
     */
    public boolean dropIfGoneOrCancelled(int index)
    {
        // Read fresh on each call, unlike the conversions list held by this handler.
        ArrayList<ConversionJob> allConversions = store.getActiveJobs();

        boolean cancelled = false;
        boolean found = false;

        // The loop never breaks. A single match with status 7 is enough, wherever it sits, and an
        // empty store.getActiveJobs() always leads to a drop.
        for (int i = 0; i < allConversions.size(); i++) {
            // The entry at index must have a non-null job id, since equals is called on it.
            if (conversions.get(index).getJobId()
                    .equals(allConversions.get(i).getJobId())) {
                if (allConversions.get(i).getStatus() == 7) {
                    cancelled = true;
                    found = true;
                } else {
                    found = true;
                }
            }

        }

        // drop when no stored conversion matches, or a matching one has status 7
        if (!found || cancelled) {
            // Only the pending conversion entry is removed; the matching active job record is left
            // as it is.
            store.removePendingConversion(conversions.get(index));
            return true;
        }
        // At least one match exists and none has status 7, so the entry stays pending.
        return false;
    }


    /**
     * Ordered delivery runs receivers one at a time and lets them change or abort the result,
     * which starts as RESULT_OK. Only receivers holding the private permission get it.
     */
    private void sendFailureNotification(int requestCode, Notification notification)
    {
        Intent showNotificationIntent = new Intent("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");
        // The receiving side gets the notification, its request code and the "failed" status as
        // extras, and decides how to show it.
        showNotificationIntent.putExtra("REQUEST_CODE", requestCode);
        showNotificationIntent.putExtra("NOTIFICATION", notification);
        showNotificationIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(showNotificationIntent, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }


    /**
     * Job id 1 is fixed, so calling this again replaces any pending job with that id instead of
     * adding another. The job runs between 0.5 and 1 second later, needs no network and is
     * persisted across reboots.
     */
    public static void scheduleOnePoll(Context context) {

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(context, OnePollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        // getSystemService can return null, in which case nothing is scheduled.
        if (jobScheduler != null) {
            jobScheduler.schedule(jobInfo);
        }
    }

    /**
     * Later index arguments refer to positions in the list given here.
     */
    public void setConversions(ArrayList<ConversionJob> conversions) {
        this.conversions = conversions;
    }
}
