/*
 * Runs one PollingWorker pass on a new background thread when the job scheduler starts this job,
 * then reports it finished without a reschedule.
 */
package com.cyvetix.pdftotext.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cyvetix.pdftotext.workers.PollingWorker;

/** Job (id 1, ConversionResultHandler.scheduleOnePoll): one poll pass on a background thread. */
public class OnePollJob extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(() -> {
            PollingWorker.pollOnce(getApplicationContext());
            // false means the job is not rescheduled after a completed pass.
            jobFinished(params, false);
        }).start();
        // true tells the scheduler the work goes on in the thread, which must call jobFinished()
        // when done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job when it is stopped before
        // jobFinished().
        return true;
    }
}
