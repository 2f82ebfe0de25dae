/*
 * Finishes queued image conversion jobs once their PDF exists. processPendingConversions reads the
 * jobs from AppSettings, skips any whose MIME type is not application/pdf, and then branches on
 * conversion type. For JPG2PDF and IMAGE_TO_PDF it moves the built file into the runner's output
 * directory under a free name, saves the job as COMPLETED and announces success. For IMAGE_TO_TEXT
 * it marks the job RUNNING with code PDF2TXT and hands it to the upload queue. Notifications are
 * sent as ordered broadcasts limited to the app's PRIVATE permission, using the job's list index
 * as the notification id, and scheduleConversionJob queues PDFDeliveryJob through JobScheduler.
 */
package com.cyvetix.pdftotext.pdfCreation;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.activities.MainActivity;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.crashlytics.android.Crashlytics;

import app.conversion.core.runner.ConversionRunner;
import app.conversion.service.ConversionScheduler;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ConversionManager
{
    /**
     * The context given at construction, used for settings, files, resources, toasts and every
     * broadcast.
     */
    private Context context;

    public ConversionManager( Context context )
    {
        this.context = context;
        // Crashlytics is started here so the logException call in processPendingConversions has an
        // initialized kit.
        Fabric.with( this.context, new Crashlytics() );
    }

    /**
     * Walks the stored image conversions once, in list order, and writes results back through
     * AppSettings instead of returning them. A storage failure on any image-to-PDF job ends the
     * whole pass.
     */
    public void processPendingConversions()
    {
        AppSettings appSettings = new AppSettings( this.context );
        ArrayList<ConversionJob> conversionJobList = appSettings.getImageConversions();
        for ( int i = 0; i < conversionJobList.size(); i++ )
        {
            // Jobs whose PDF PDFCreationJob has not built yet wait for its next delivery.
            if ( !"application/pdf".equals( conversionJobList.get( i ).getMimeType() ) ) continue;
            // Both names take the same move-and-finish path. Any other type except IMAGE_TO_TEXT
            // matches neither branch and only reaches the setConversionRunning call.
            if ( ( conversionJobList.get( i ).getConversionType().equals( "JPG2PDF" ) ) || ( conversionJobList.get( i ).getConversionType().equals( "IMAGE_TO_PDF" ) ) )
            {
                // For image to PDF conversions
                Uri uri = Uri.parse( conversionJobList.get( i ).getSourceUri() );
                // getPath() can be null for an opaque URI. requireNonNull then throws
                // NullPointerException here, outside the try below, so the exception is not caught
                // in this method.
                File actualFile = new File( Objects.requireNonNull( uri.getPath() ) );
                String outputFileName;
                if ( conversionJobList.get( i ).getFileName().contains( "." ) )
                {
                    // Only the last extension is replaced: "scan.page.jpg" has its last dot at
                    // index 9, which gives "scan.page.pdf".
                    outputFileName = conversionJobList.get( i ).getFileName().substring( 0, conversionJobList.get( i ).getFileName().lastIndexOf( "." ) ) + ".pdf";
                }
                else
                {
                    // A name without a dot gets a timestamp name: "DOC_", an eight-digit date, an
                    // underscore, a six-digit time, then ".pdf".
                    String date = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
                    outputFileName = "DOC_" + date + ".pdf";
                }

                // A null result here is handled as storage being unavailable.
                outputFileName = AnalyticsParams.getAvailableFileName( outputFileName, conversionJobList.get( i ), this.context );

                File pdfFile = null;
                if ( outputFileName != null )
                    pdfFile = new File( ConversionRunner.getOutputDirectory( this.context ), outputFileName );

                if ( pdfFile == null )
                {
                    // Posting to the main looper lets the toast show even when this code runs on a
                    // thread that has no Looper.
                    new Handler( Looper.getMainLooper() ).post( () -> Toast.makeText( this.context, this.context.getString( R.string.storage_not_available ), Toast.LENGTH_LONG ).show() );
                    showFailureNotification( conversionJobList.get( i ), appSettings, i );
                    // Returning instead of continuing leaves every job after index i untouched in
                    // this pass.
                    return;
                }

                // Name, status and path are set before the copy, so the failure branch below saves
                // a job that already carries them.
                conversionJobList.get( i ).setOutputFileName( outputFileName );
                conversionJobList.get( i ).setStatus( 4 );

                String filePath = pdfFile.getPath();
                conversionJobList.get( i ).setFilePath( filePath );

                try
                {
                    copyFile( actualFile, pdfFile );
                    // The source is deleted only after copyFile returns. If the copy throws, the
                    // original file is kept.
                    actualFile.delete();

                    conversionJobList.get( i ).setMimeType( "application/pdf" );
                    conversionJobList.get( i ).setState( "COMPLETED" );
                    // The job is saved first and then removed from the image conversion list; the
                    // success notification and the UI refresh follow.
                    appSettings.updateJob( conversionJobList.get( i ) );
                    appSettings.removeImageConversion( conversionJobList.get( i ) );

                    showSuccessNotification( conversionJobList.get( i ), i );

                    // Only receivers that hold the PRIVATE permission get this refresh.
                    this.context.sendBroadcast( new Intent( "com.cyvetix.pdftotext.ACTION_REFRESH_UI" ), "com.cyvetix.pdftotext.PRIVATE" );
                }
                catch ( Exception e )
                {
                    // A failure in copying, saving or notifying lands here.
                    // showFailureNotification then overwrites the status and saves the job again.
                    showFailureNotification( conversionJobList.get( i ), appSettings, i );
                    Crashlytics.logException( e );
                }
            }
            else if ( conversionJobList.get( i ).getConversionType().equals( "IMAGE_TO_TEXT" ) )
            {
                // Run PDF2TXT
                conversionJobList.get( i ).setStatus( 1 );
                // This branch is reached only for jobs that already have the PDF MIME type. It
                // re-tags them as PDF2TXT instead of finishing them here.
                conversionJobList.get( i ).setState( "RUNNING" );
                conversionJobList.get( i ).setConversionCode( "PDF2TXT" );
                appSettings.updateJob( conversionJobList.get( i ) );
                appSettings.removeImageConversion( conversionJobList.get( i ) );
                // The job is saved and queued before ConversionScheduler.scheduleUploadWork(), so it is already
                // queued when the scheduler begins.
                appSettings.addToUploadQueue( conversionJobList.get( i ) );
                ConversionScheduler.scheduleUploadWork();
            }

            // Reached once for each job that passes the MIME-type check, whatever its type. Jobs
            // skipped by continue, and those left by the early return, never reach it.
            appSettings.setConversionRunning( false );
        }
    }

    /**
     * Schedules PDFDeliveryJob under job id 4. Scheduling again with the same id replaces the
     * pending job.
     */
    public static void scheduleConversionJob( Context context )
    {
        JobScheduler mJobScheduler = (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE );
        // No network is required. The job may run after 500 ms and must run by 1000 ms, so it
        // starts between half a second and one second after scheduling.
        JobInfo myJobInfo = new JobInfo.Builder( 4, new ComponentName( context, PDFDeliveryJob.class ) ).setRequiredNetworkType( JobInfo.NETWORK_TYPE_NONE ).setMinimumLatency( 500L ).setOverrideDeadline( 1000L ).build();
        // getSystemService can return null, in which case nothing is scheduled and no error is
        // raised.
        if ( mJobScheduler != null )
            mJobScheduler.schedule( myJobInfo );
    }

    /**
     * Copies in 1024-byte chunks and overwrites dest if it exists. If opening dest throws, the
     * input stream is still closed by the outer finally.
     */
    public static void copyFile( File source, File dest ) throws IOException
    {
        InputStream is = new FileInputStream( source );
        try
        {
            OutputStream os = new FileOutputStream( dest );
            try
            {
                byte[] buffer = new byte[ 1024 ];
                int length;
                // read returns -1 at end of stream and never returns 0 for a 1024-byte buffer, so
                // the > 0 test stops only at the end.
                while ( ( length = is.read( buffer ) ) > 0 )
                {
                    os.write( buffer, 0, length );
                }
            }
            finally
            {
                os.close();
            }
        }
        finally
        {
            is.close();
        }
    }

    /**
     * Marks the job with status 5, drops it from the image conversion list and saves it. It then
     * builds a red alert notification keyed by the job's list index and triggers a UI refresh.
     */
    private void showFailureNotification( ConversionJob currentJob, AppSettings appSettings, int notificationId )
    {
        currentJob.setStatus( 5 );
        appSettings.removeImageConversion( currentJob );
        appSettings.updateJob( currentJob );

        // The target class and request code 0 are the same as in showSuccessNotification, so both
        // methods share one PendingIntent. FLAG_UPDATE_CURRENT puts this intent's extras, here
        // none, into it.
        PendingIntent pendingIntent = PendingIntent.getActivity( this.context, 0, new Intent( this.context, MainActivity.class ), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this.context, "Conversions" );
        mBuilder.setSmallIcon( R.drawable.ic_alert_circle_outline_white_24px );
        mBuilder.setColor( this.context.getResources().getColor( R.color.red ) );
        mBuilder.setLargeIcon( BitmapFactory.decodeResource( this.context.getResources(), R.drawable.ic_icon ) );
        mBuilder.setTicker( this.context.getString( R.string.conversion_failed_c ) );
        mBuilder.setDefaults( Notification.DEFAULT_ALL );
        mBuilder.setContentTitle( this.context.getString( R.string.conversion_failed_c ) );
        mBuilder.setContentText( currentJob.getFileName() + " " + this.context.getString( R.string.failed_to_convert ) );
        mBuilder.setContentIntent( pendingIntent );
        mBuilder.setAutoCancel( true );

        broadcastNotification( notificationId, mBuilder.build() );
        this.context.sendBroadcast( new Intent( "com.cyvetix.pdftotext.ACTION_REFRESH_UI" ), "com.cyvetix.pdftotext.PRIVATE" );
    }

    /**
     * Sends the notification as an ordered broadcast limited to holders of the PRIVATE permission,
     * with RESULT_OK as the starting result code. The receivers in this document post it only
     * while that code is still RESULT_OK. Only the failure path uses this method, and only this
     * method adds intent_status.
     */
    private void broadcastNotification( int notificationId, Notification notification )
    {
        Intent broadcastIntent = new Intent( "com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION" );
        broadcastIntent.putExtra( "REQUEST_CODE", notificationId );
        broadcastIntent.putExtra( "NOTIFICATION", notification );
        broadcastIntent.putExtra( "intent_status", "failed" );
        context.sendOrderedBroadcast( broadcastIntent, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null );
    }

    /**
     * Builds the green completion notification. Its content intent opens MainActivity with
     * SUCCESSFUL_NOTIFICATION set. The REQUEST_CODE and NOTIFICATION extras go out in an ordered
     * broadcast with RESULT_OK, as in broadcastNotification but without intent_status.
     */
    private void showSuccessNotification( ConversionJob currentJob, int notificationId )
    {
        Intent notificationIntent = new Intent( this.context, MainActivity.class );
        notificationIntent.putExtra( "SUCCESSFUL_NOTIFICATION", true );
        PendingIntent pendingIntent = PendingIntent.getActivity( this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this.context, "Conversions" );
        mBuilder.setSmallIcon( R.drawable.ic_check_circle_outline_white_24px );
        mBuilder.setColor( this.context.getResources().getColor( R.color.light_green ) );
        mBuilder.setLargeIcon( BitmapFactory.decodeResource( this.context.getResources(), R.drawable.ic_icon ) );
        mBuilder.setTicker( this.context.getString( R.string.conversion_complete ) );
        mBuilder.setDefaults( Notification.DEFAULT_ALL );
        mBuilder.setContentTitle( this.context.getString( R.string.conversion_complete ) );
        mBuilder.setContentText( currentJob.getFileName() + " " + this.context.getString( R.string.is_ready ) );
        mBuilder.setContentIntent( pendingIntent );
        mBuilder.setAutoCancel( true );

        Notification notification = mBuilder.build();

        Intent broadcastIntent = new Intent( "com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION" );
        broadcastIntent.putExtra( "REQUEST_CODE", notificationId );
        broadcastIntent.putExtra( "NOTIFICATION", notification );
        context.sendOrderedBroadcast( broadcastIntent, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null );
    }
}
