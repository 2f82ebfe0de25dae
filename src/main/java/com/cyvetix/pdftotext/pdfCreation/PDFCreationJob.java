/*
 * Builds a one-page PDF for each recorded image job, then schedules their delivery. schedule
 * records the eligible selected jobs in AppSettings and asks JobScheduler to run this service.
 * onStartJob reads quality and page size from the extras and, on a worker thread, runs createPdfs
 * and then ConversionManager.scheduleConversionJob. createPdfs writes each file with writePdf and
 * repoints the job at it as application/pdf, so later runs skip it. A job whose image fails is
 * marked failed, dropped from the image list and announced by broadcast.
 */
package com.cyvetix.pdftotext.pdfCreation;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PersistableBundle;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns the selected image jobs (IMAGE_TO_PDF / IMAGE_TO_TEXT) into one-page PDFs, then hands them
 * to ConversionManager through PDFDeliveryJob.
 */
public class PDFCreationJob extends JobService
{
    private static final int JOB_ID = 3;
    private static final int[] JPEG_QUALITY = { 95, 75, 50 };  // high, medium, low

    /**
     * Records the selected image jobs that are not recorded yet and schedules their PDF creation.
     * quality 0/1/2 = high/medium/low; pageSize 0/1/2 = image size/letter/A4; jobType is set on the jobs.
     */
    public static void schedule( Context context, int quality, int pageSize, int jobType )
    {
        AppSettings settings = new AppSettings( context );
        ConversionStore store = ConversionStore.getInstance( context );
        ArrayList<ConversionJob> selected = new ArrayList<>( store.getSelectedFiles() );
        ArrayList<ConversionJob> recorded = settings.getActiveJobs();
        for ( ConversionJob job : selected )
        {
            // Skips jobs with no image URI, jobs containsJob finds among those recorded, and every
            // other conversion type.
            if ( job.getSourceUri() == null || AnalyticsParams.containsJob( recorded, job )
                    || !( "IMAGE_TO_PDF".equals( job.getConversionType() ) || "IMAGE_TO_TEXT".equals( job.getConversionType() ) ) )
                continue;
            job.setJobType( jobType );
            settings.addJob( job );
            settings.addImageConversion( job );
            // Added here too, so later entries of this same loop are checked against it.
            recorded.add( job );
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putInt( "quality", quality );
        extras.putInt( "page_size", pageSize );
        // The same JOB_ID on every call means a pending run is replaced and the latest quality and
        // page size apply; no network is needed and the override deadline lets it start within
        // about a second.
        JobInfo jobInfo = new JobInfo.Builder( JOB_ID, new ComponentName( context, PDFCreationJob.class ) ).setExtras( extras ).setRequiredNetworkType( JobInfo.NETWORK_TYPE_NONE ).setOverrideDeadline( 1000L ).build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService( Context.JOB_SCHEDULER_SERVICE );
        if ( jobScheduler != null )
            jobScheduler.schedule( jobInfo );
    }

    @Override
    public boolean onStartJob( final JobParameters params )
    {
        // Defaults when a key is missing: medium quality (75) and A4.
        final int quality = params.getExtras().getInt( "quality", 1 );
        final int pageSize = params.getExtras().getInt( "page_size", 2 );
        new Thread( () -> {
            try
            {
                createPdfs( getApplicationContext(), quality, pageSize );
                // Runs once every image has been tried, even if some failed, so the PDFs that were
                // built still get delivered.
                ConversionManager.scheduleConversionJob( getApplicationContext() );
            }
            finally
            {
                // In finally so the job ends even when createPdfs or scheduling throws; false asks
                // for no retry.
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

    /** Builds the PDF of every image job not built yet; the job then points at its PDF. */
    static synchronized void createPdfs( Context context, int quality, int pageSize )
    {
        // Synchronized on the class, so two runs never build at the same time.
        AppSettings settings = new AppSettings( context );
        for ( ConversionJob job : settings.getImageConversions() )
        {
            if ( "application/pdf".equals( job.getMimeType() ) )
                continue;
            try
            {
                File dir = new File( context.getFilesDir(), "pdfCreation" );
                dir.mkdirs();
                // Named by job id, so a rebuilt PDF for the same job overwrites the old file.
                File pdf = new File( dir, job.getJobId() + ".pdf" );
                writePdf( context, Uri.parse( job.getSourceUri() ), pdf, quality, pageSize );
                job.setSourceUri( Uri.fromFile( pdf ).toString() );
                job.setMimeType( "application/pdf" );
                settings.updateJob( job );
                settings.addImageConversion( job );
            }
            catch ( Exception e )
            {
                Crashlytics.logException( e );
                // Status 5 shows as Conversion failed in the job list.
                job.setStatus( 5 );
                settings.updateJob( job );
                // Removed from the image list, so later runs do not retry it.
                settings.removeImageConversion( job );
                Intent notify = new Intent( "com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION" );
                notify.putExtra( "REQUEST_CODE", job.getJobId().hashCode() );
                notify.putExtra( "NOTIFICATION", AnalyticsParams.buildFailureNotification( context, job.getFileName(), context.getString( R.string.failed_to_convert ) ) );
                notify.putExtra( "intent_status", "failed" );
                // Both broadcasts need the app's PRIVATE permission; the first carries the
                // notification, a request code from the job id's hash and the failed status, the
                // second asks the UI to refresh.
                context.sendOrderedBroadcast( notify, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null );
                context.sendBroadcast( new Intent( "com.cyvetix.pdftotext.ACTION_REFRESH_UI" ), "com.cyvetix.pdftotext.PRIVATE" );
            }
        }
    }

    /** Writes a one-page PDF holding the image as a JPEG (DCTDecode) XObject. */
    static void writePdf( Context context, Uri image, File pdf, int quality, int pageSize ) throws IOException
    {
        Bitmap bitmap;
        try ( InputStream in = context.getContentResolver().openInputStream( image ) )
        {
            bitmap = BitmapFactory.decodeStream( in );
        }
        // decodeStream gives null for bytes that are not an image; throwing sends the job down
        // createPdfs' failure path.
        if ( bitmap == null )
            throw new IOException( "Cannot decode image " + image );
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // quality is clamped to 0..2 before indexing, e.g. 5 uses 50 and -1 uses 95.
        bitmap.compress( Bitmap.CompressFormat.JPEG, JPEG_QUALITY[ Math.max( 0, Math.min( 2, quality ) ) ], jpeg );
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Only the JPEG bytes and the size are needed from here on, so the pixels are freed early.
        bitmap.recycle();

        // Page in points: the image itself (1 px = 1 pt), letter or A4 with the image fitted and centred.
        float pageW = pageSize == 0 ? w : pageSize == 1 ? 612 : 595;
        float pageH = pageSize == 0 ? h : pageSize == 1 ? 792 : 842;
        // Fits the whole image: a 1000 x 2000 px image on A4 gives scale min(0.595, 0.421) =
        // 0.421, drawn 421 x 842 pt at offset (87, 0); for pageSize 0 the scale is 1.
        float scale = Math.min( pageW / w, pageH / h );
        float dw = w * scale, dh = h * scale;
        // The cm matrix stretches the unit-square image to dw x dh and moves it to the centred
        // origin; Locale.US keeps a decimal point in the numbers.
        byte[] content = String.format( Locale.US, "q %.2f 0 0 %.2f %.2f %.2f cm /Im0 Do Q", dw, dh, ( pageW - dw ) / 2, ( pageH - dh ) / 2 ).getBytes( StandardCharsets.US_ASCII );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte offsets of objects 1 to 5 for the cross-reference table; slot 0 stays unused as the
        // free head entry.
        long[] offsets = new long[ 6 ];
        // write encodes one byte per char, so out.size() is always the exact byte offset the xref
        // table needs.
        write( out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n" );
        offsets[ 1 ] = out.size();
        write( out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n" );
        offsets[ 2 ] = out.size();
        write( out, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n" );
        offsets[ 3 ] = out.size();
        write( out, String.format( Locale.US, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Resources << /XObject << /Im0 4 0 R >> /ProcSet [/PDF /ImageC] >> /Contents 5 0 R >>\nendobj\n", pageW, pageH ) );
        offsets[ 4 ] = out.size();
        // /Length is the JPEG byte count; the newline before endstream is not part of the data.
        write( out, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n" );
        jpeg.writeTo( out );
        write( out, "\nendstream\nendobj\n" );
        offsets[ 5 ] = out.size();
        write( out, "5 0 obj\n<< /Length " + content.length + " >>\nstream\n" );
        out.write( content );
        write( out, "\nendstream\nendobj\n" );
        long xref = out.size();
        // Each entry is exactly 20 bytes (10-digit offset, generation, type, space, newline), as
        // the xref format requires.
        StringBuilder table = new StringBuilder( "xref\n0 6\n0000000000 65535 f \n" );
        for ( int i = 1; i < 6; i++ )
            table.append( String.format( Locale.US, "%010d 00000 n \n", offsets[ i ] ) );
        table.append( "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" ).append( xref ).append( "\n%%EOF\n" );
        write( out, table.toString() );
        try ( FileOutputStream file = new FileOutputStream( pdf ) )
        {
            out.writeTo( file );
        }
    }

    private static void write( ByteArrayOutputStream out, String text )
    {
        byte[] bytes = text.getBytes( StandardCharsets.ISO_8859_1 );
        out.write( bytes, 0, bytes.length );
    }
}
