package com.cyvetix.pdftotext.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.conversion.service.ConversionScheduler;

/** Upload work (tag "upload_worker"): one pass of the scheduler, which uploads and starts the queued conversions. */
public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new ConversionScheduler(getApplicationContext()).runConversionPass();
        return Result.success();
    }
}
