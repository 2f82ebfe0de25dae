package com.cyvetix.pdftotext.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;

import app.conversion.remote.ConversionRunner;
import app.conversion.service.ConversionResultHandler;

import java.util.ArrayList;

/**
 * Polling work (tag "polling"): asks the service for the state of every started conversion and hands the outcome to
 * ConversionResultHandler. While conversions remain it answers retry, so WorkManager runs it again after the
 * LINEAR backoff ConversionScheduler set.
 */
public class PollingWorker extends Worker {

    /** A conversion still converting this long after its start is given up as stuck. */
    static final long STUCK_AFTER_MS = 2 * 60 * 60 * 1000L;

    public PollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        return pollOnce(getApplicationContext()) ? Result.retry() : Result.success();
    }

    /** One poll pass over the polled list; true while conversions remain to poll. */
    public static boolean pollOnce(Context context) {
        AppSettings settings = new AppSettings(context);
        ConversionResultHandler handler = new ConversionResultHandler(context);
        // The handler gets this very list, so the result URL queryState puts on a job reaches it.
        ArrayList<ConversionJob> polled = settings.getPendingConversions();
        handler.setConversions(polled);
        ConversionRunner runner = new ConversionRunner(context);
        for (int i = 0; i < polled.size(); i++) {
            // true: the job is gone or cancelled, and the handler dropped it from the polled list
            if (handler.requeueIfUnique(i)) {
                continue;
            }
            String state = runner.queryState(polled.get(i));
            if ("done".equals(state)) {
                handler.onConversionSucceeded(i);
            } else if ("failed".equals(state)) {
                handler.onConversionFailed(i);
            } else if (System.currentTimeMillis() - polled.get(i).getStartTime() > STUCK_AFTER_MS) {
                handler.onConversionStuck(i);
            }
        }
        return !settings.getPendingConversions().isEmpty();
    }
}
