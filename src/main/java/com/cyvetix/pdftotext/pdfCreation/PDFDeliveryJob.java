/*
 * Runs ConversionManager.processPendingConversions on a worker thread each time the delivery job
 * starts, holding the class lock so runs never overlap.
 */
package com.cyvetix.pdftotext.pdfCreation;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 4 (ConversionManager.scheduleConversionJob): delivers the built PDFs on a background thread.
 */
public class PDFDeliveryJob extends JobService
{
    @Override
    public boolean onStartJob( final JobParameters params )
    {
        new Thread( () -> {
            try
            {
                // One delivery at a time, so no PDF is delivered twice.
                synchronized ( PDFDeliveryJob.class )
                {
                    new ConversionManager( getApplicationContext() ).processPendingConversions();
                }
            }
            finally
            {
                // In finally so the job always ends, even if processing throws; false means no
                // retry.
                jobFinished( params, false );
            }
        } ).start();
        return true;
    }

    @Override
    public boolean onStopJob( JobParameters params )
    {
        return true;
    }
}
