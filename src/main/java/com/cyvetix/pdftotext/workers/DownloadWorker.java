/*
 * Runs one download pass on WorkManager's worker thread, building a fresh DownloadFileService from
 * the application context each time and holding a class-wide lock around it.
 */
package com.cyvetix.pdftotext.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.service.DownloadFileService;

/** Download work: fetches every pending download into the output folder. */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // One download pass at a time, so no pending job is fetched twice.
        synchronized (DownloadWorker.class) {
            new DownloadFileService(getApplicationContext()).processDownloads();
        }
        // Success follows every pass that returns normally, so this work is never retried.
        return Result.success();
    }
}
