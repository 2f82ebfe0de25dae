/*
 * Runs one upload pass of ConversionScheduler when a network is available. Otherwise it records a
 * pending network error, broadcasts a ready-built notification and asks WorkManager to retry. The
 * flag is cleared on every connected run before the pass, so an earlier offline run's error does
 * not outlive the reconnect.
 */
package com.cyvetix.pdftotext.workers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;

import app.conversion.service.ConversionScheduler;

/**
 * Upload work (tag "upload_worker"): one pass of the scheduler, which uploads and starts the queued conversions.
 * Without a network it marks the network error, sends the network notification and is retried.
 */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppSettings settings = new AppSettings(context);
        if (!AnalyticsParams.isNetworkAvailable(context)) {
            settings.setNetworkErrorPending(true);
            Intent intent = new Intent("com.cyvetix.pdftotext.ACTION_SHOW_NETWORK_NOTIFICATION");
            intent.putExtra("REQUEST_CODE", 2);
            // The notification is built here and carried whole as a Parcelable extra of the
            // broadcast.
            intent.putExtra("NOTIFICATION", new NotificationCompat.Builder(context, "Conversions")
                    .setSmallIcon(R.drawable.ic_status_bar_failed)
                    .setContentTitle(context.getString(R.string.no_connection))
                    .setAutoCancel(true).build());
            // The receiver permission limits delivery to receivers holding that permission;
            // RESULT_OK is the ordered broadcast's initial result code.
            context.sendOrderedBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null);
            return Result.retry();
        }
        settings.setNetworkErrorPending(false);
        // One upload pass at a time, so no queued job is sent twice.
        synchronized (UploadWorker.class) {
            // The lock is on the class, so it also serialises passes across separate worker
            // instances in this process.
            new ConversionScheduler(context).runConversionPass();
        }
        return Result.success();
    }
}
