/*
 * Polls the remote state of every pending conversion once per run and settles each job through
 * ConversionResultHandler as done, failed or stuck past two hours. pollOnce is static and
 * synchronized on the class, so a test or any other caller can run a pass directly without
 * overlapping a worker's pass. At the end the pass reads the stored pending list again and reports
 * whether anything is left, and doWork turns that answer into retry or success.
 */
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
        // Retry keeps this one work request alive for another round; success ends it once nothing
        // is pending.
        return pollOnce(getApplicationContext()) ? Result.retry() : Result.success();
    }

    /** One poll pass over the polled list; true while conversions remain to poll. */
    public static synchronized boolean pollOnce(Context context) {
        AppSettings settings = new AppSettings(context);
        ArrayList<ConversionJob> polled = settings.getPendingConversions();
        ConversionRunner runner = new ConversionRunner(context);
        boolean stuck = false;
        for (int i = 0; i < polled.size(); i++) {
            // A handler per job: each holds one download request, which WorkManager takes once. It gets this very
            // list, so the result URL queryState puts on a job reaches it.
            ConversionResultHandler handler = new ConversionResultHandler(context);
            handler.setConversions(polled);
            // true: the job is gone or cancelled, and the handler dropped it from the polled list
            if (handler.dropIfGoneOrCancelled(i)) {
                continue;
            }
            String state = runner.queryState(polled.get(i));
            if ("done".equals(state)) {
                handler.onConversionSucceeded(i);
            } else if ("failed".equals(state)) {
                handler.onConversionFailed(i);
            } else if (System.currentTimeMillis() - polled.get(i).getStartTime() > STUCK_AFTER_MS) {
                handler.onConversionStuck(i);
                stuck = true;
            }
        }
        // A stuck conversion cancels the polling work, this one included: the others are polled once more.
        if (stuck && !settings.getPendingConversions().isEmpty()) {
            ConversionResultHandler.scheduleOnePoll(context);
        }
        // Read again from settings rather than from polled, so the list the handlers left stored
        // decides the answer.
        return !settings.getPendingConversions().isEmpty();
    }
}
