/*
 * Works through the stored pending downloads. For each one it resets and broadcasts progress and
 * checks the storage permission. It downloads through ConversionRunner only those jobs whose id is
 * among the active jobs. After a download, updateJobStatus writes the outcome into the matching
 * active record and sets notificationId, which the success or failure notification then sends as
 * its request code in an ordered broadcast. Each outcome is also logged to Answers and Firebase
 * Analytics. enqueueWork schedules DownloadWorker through WorkManager.
 */
package app.conversion.service;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.activities.MainActivity;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import app.conversion.network.ConversionRunner;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DownloadFileService {
    private AppSettings jobStore;

    /**
     * Both lists are read from the store once, in the constructor; the private helpers index
     * pendingJobs with the same pendingIndex as the loop in processDownloads.
     */
    private ArrayList<ConversionJob> pendingJobs;
    private ArrayList<ConversionJob> activeJobs;
    /**
     * Set only by updateJobStatus, to the index of the matched active job. It starts at 0 and
     * keeps its previous value when no active job matches.
     */
    private int notificationId;
    private ConversionRunner downloader;

    private FirebaseAnalytics analytics;
    private Context context;

    /**
     * Fabric is set up with the Crashlytics kit here, before processDownloads makes its static
     * Crashlytics and Answers calls.
     */
    public DownloadFileService(final Context context) {
        this.context = context;

        jobStore = new AppSettings(this.context);
        pendingJobs = jobStore.getPendingDownloads();
        activeJobs = jobStore.getActiveJobs();
        downloader = new ConversionRunner(context);

        Fabric.with(context, new Crashlytics());
        this.analytics = FirebaseAnalytics.getInstance(context);
    }

    public void processDownloads() {
        // With no pending jobs the method returns at once, so setDownloading(false) is not called
        // either.
        if (this.pendingJobs.size() == 0) {
            return;
        }

        for (int pendingIndex = 0; pendingIndex < this.pendingJobs.size(); pendingIndex++) {


            // Every pending job starts at progress 0, both in the store and in a broadcast whose
            // progress is the string "0". Only receivers holding the PRIVATE permission get it.
            ConversionStore.getInstance(this.context).setDownloadProgress(0);
            Intent intent = new Intent("com.cyvetix.pdftotext.ACTION_DOWNLOAD_PROGRESS");
            intent.putExtra("progress_status_download", "0");
            intent.putExtra("progress_job_id", pendingJobs.get(pendingIndex).getJobId());
            this.context.sendBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE");

            // On API 23 and above, a missing WRITE_EXTERNAL_STORAGE permission skips the job
            // without removing it, so it stays pending for a later run. The toast is posted to the
            // main looper because this method may run off the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                Handler handler = new Handler(this.context.getMainLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();

                    }
                });

            } else {
                boolean jobExists = false;
                // Re-read from the store on each iteration and shadows the field. updateJobStatus
                // still searches the field's snapshot from the constructor.
                ArrayList<ConversionJob> activeJobs = this.jobStore.getActiveJobs();
                for (int activeIndex = 0; activeIndex < activeJobs.size(); activeIndex++) {

                    // There is no break, so the whole list is scanned; a repeated id only sets the
                    // flag again.
                    if (this.pendingJobs.get(pendingIndex).getJobId().equals(activeJobs.get(activeIndex).getJobId())) {
                        jobExists = true;
                    }
                }

                // A pending job is downloaded only if its id is already among the active jobs.
                // Otherwise it is only dropped from the pending downloads.
                if (!jobExists) {
                    this.jobStore.removePendingDownload(this.pendingJobs.get(pendingIndex));
                } else {

                    Crashlytics.log("DownloadFileService starting download, filename:" + pendingJobs.get(pendingIndex).getFileName());
                    // The download runs synchronously. Its boolean result decides both the stored
                    // status and which notification is shown.
                    boolean downloaded = downloader.download(pendingJobs.get(pendingIndex));
                    Crashlytics.log("DownloadFileService download of: " + pendingJobs.get(pendingIndex).getFileName() + " | status: " + downloaded);

                    // Must run before either notification method, because it sets the
                    // notificationId that they send as the request code.
                    updateJobStatus(downloaded, pendingIndex);

                    if (downloaded) {
                        showSuccessNotification(pendingIndex);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));

                        analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Success", null, null));

                        // The paid events are logged in addition to the general "Conversions"
                        // events, not instead of them.
                        if (jobStore.isPaid()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Output", "Success"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Success", null, null));
                        }
                    } else {
                        showFailureNotification(pendingIndex);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Download"));

                        analytics.logEvent("A_Conversions", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Download"));

                        if (jobStore.isPaid()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Download"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.create("Output", "Fail", "Failure_reason", "Download"));
                        }
                    }
                }
            }

            // Runs after every job: downloaded, dropped or skipped for missing permission.
            this.jobStore.setDownloading(false);
        }
    }

    public void enqueueWork() {
        OneTimeWorkRequest.Builder downloadWorkerBuilder =
                new OneTimeWorkRequest.Builder(DownloadWorker.class);
        // The worker starts no sooner than 500 ms after enqueueing. The tag lets this work be
        // looked up or cancelled as a group.
        downloadWorkerBuilder.setInitialDelay(500, TimeUnit.MILLISECONDS);
        downloadWorkerBuilder.addTag("download_worker");
        OneTimeWorkRequest downloadWorker = downloadWorkerBuilder.build();

        // The no-argument getInstance relies on WorkManager's default initialization.
        WorkManager.getInstance().enqueue(downloadWorker);
    }

    private void showSuccessNotification(int pendingIndex) {

        Intent intent = new Intent(this.context, MainActivity.class);
        intent.putExtra("SUCCESSFUL_NOTIFICATION", true);

        // Both notification methods use request code 0 for the same MainActivity component. With
        // FLAG_UPDATE_CURRENT, a later call replaces the extras of the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "Conversions");
        builder.setSmallIcon(R.drawable.ic_status_bar);
        builder.setColor(this.context.getResources().getColor(R.color.light_green));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_icon));

        builder.setTicker(this.context.getString(R.string.conversion_complete));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        builder.setContentTitle(this.context.getString(R.string.conversion_complete));
        // The file name comes from the pending job, not from the updated active record.
        builder.setContentText(pendingJobs.get(pendingIndex).getFileName() + " " + this.context.getString(R.string.is_ready));

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Crashlytics.log("DownloadFileService send notification for successful download, filename" + pendingJobs.get(pendingIndex).getFileName());
        broadcastNotification(this.notificationId, builder.build());
    }

    private void showFailureNotification(int pendingIndex) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "Conversions");
        builder.setSmallIcon(R.drawable.ic_status_bar_failed);
        builder.setColor(this.context.getResources().getColor(R.color.red));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_icon));

        builder.setTicker(this.context.getString(R.string.download_failed_c));
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        builder.setContentTitle(this.context.getString(R.string.download_failed_c));
        // As on success, the text is the pending job's file name followed by a localized suffix.
        builder.setContentText(pendingJobs.get(pendingIndex).getFileName() + " " + this.context.getString(R.string.failed_to_download));

        builder.setContentIntent(pendingIntent);

        builder.setAutoCancel(true);
        Crashlytics.log("DownloadFileService send notification for failed download, filename" + pendingJobs.get(pendingIndex).getFileName());
        // The broadcast differs from the success case only by the extra marking it as failed.
        broadcastFailureNotification(this.notificationId, builder.build());
    }

    private void updateJobStatus(boolean success, int pendingIndex) {

        // Jobs are matched by job id. The break means only the first active record with that id is
        // updated.
        for (int activeIndex = 0; activeIndex < this.activeJobs.size(); activeIndex++) {

            if (this.activeJobs.get(activeIndex).getJobId().equals(this.pendingJobs.get(pendingIndex).getJobId())) {
                // A failed download, or a store that reports the download cancelled, gives status 9. Only the
                // other case copies the URL, destination and checksum from the pending job into
                // the stored record.
                if (!success || ConversionStore.getInstance(this.context).isDownloadCancelled()) {
                    this.activeJobs.get(activeIndex).setStatus(9);
                    // The cancelled flag is cleared here, so a cancellation affects only the
                    // download it was raised for.
                    ConversionStore.getInstance(this.context).setDownloadCancelled(false);
                } else {
                    // On success the record gets status 4, and the file path is copied along with
                    // the URL, destination and checksum.
                    this.activeJobs.get(activeIndex).setStatus(4);
                    this.activeJobs.get(activeIndex).setFilePath(this.pendingJobs.get(pendingIndex).getFilePath());
                    this.activeJobs.get(activeIndex).setSourceUrl(this.pendingJobs.get(pendingIndex).getSourceUrl());
                    this.activeJobs.get(activeIndex).setDestination(this.pendingJobs.get(pendingIndex).getDestination());
                    this.activeJobs.get(activeIndex).setChecksum(this.pendingJobs.get(pendingIndex).getChecksum());
                }

                // For example, a match at index 2 makes the following notification broadcast carry
                // REQUEST_CODE 2.
                this.notificationId = activeIndex;
                // Persists the updated record through the store; the in-memory field already holds
                // the change.
                this.jobStore.updateJob(this.activeJobs.get(activeIndex));
                break;
            }
        }

        // The pending job is dropped whether or not an active match was found.
        this.jobStore.removePendingDownload(this.pendingJobs.get(pendingIndex));
    }

    private void broadcastNotification(int notificationIndex, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");

        // The receiver gets the matched active job's index as the request code and the built
        // Notification as a Parcelable extra.
        intent.putExtra("REQUEST_CODE", notificationIndex);
        intent.putExtra("NOTIFICATION", notification);

        // Sent as an ordered broadcast that only holders of the PRIVATE permission receive. It
        // starts with result code RESULT_OK and has no final result receiver or handler.
        this.context.sendOrderedBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    private void broadcastFailureNotification(int notificationIndex, Notification notification) {
        Intent intent = new Intent("com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION");

        intent.putExtra("REQUEST_CODE", notificationIndex);
        intent.putExtra("NOTIFICATION", notification);
        // Only this extra lets receivers of the shared ACTION_SHOW_NOTIFICATION action tell a
        // failure from a success.
        intent.putExtra("intent_status", "failed");
        this.context.sendOrderedBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }
}
