/*
 * Downloads a finished conversion result into the output folder. download() opens the job's source
 * URL and streams it into a ".part" file while hashing it with SHA-256 and broadcasting progress.
 * It checks the hash against the service's X-Checksum header, renames the file into place and then
 * records the location and checksum on the job. The shared ConversionStore download-cancelled flag
 * can stop a running download from another thread.
 */
package app.conversion.network;

import android.content.Context;
import android.content.Intent;

import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a converted file from the conversion service into the output folder.
 */
public class ConversionRunner {

    private final Context context;

    public ConversionRunner(Context context) {
        this.context = context;
    }

    /**
     * Fetches the job's source URL into the output folder under its output name and sets the source URL, destination
     * folder, file path and checksum (SHA-256) on the job. Progress goes out as ACTION_DOWNLOAD_PROGRESS. False when
     * the download fails, the checksum the service sends differs, or the store's download-cancelled flag is set
     * (also before the start, as status 9 on the stored job).
     */
    public boolean download(ConversionJob job) {
        // The stored record from the active-jobs list is looked up separately, because a cancel
        // (status 9) is set on that record, not on the job passed in.
        ConversionStore store = ConversionStore.getInstance(context);
        ConversionJob record = AnalyticsParams.findJobById(job.getJobId(), new AppSettings(context).getActiveJobs());
        File folder = app.conversion.core.runner.ConversionRunner.getOutputDirectory(context);
        if (job.getSourceUrl() == null || folder == null || (record != null && record.getStatus() == 9)) {
            return false;
        }
        // The flag is cleared only after the status check, so a cancel left over from an earlier
        // download does not stop this one.
        store.setDownloadCancelled(false);
        // The output name is used when set; otherwise the source file name is used, and an
        // existing file with that name is replaced by the rename.
        File file = new File(folder, job.getOutputFileName() != null ? job.getOutputFileName() : job.getFileName());
        // Written as "<name>.part" and renamed once complete, so a failed download leaves nothing behind.
        File part = new File(folder, file.getName() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(job.getSourceUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            // Any code other than 200, redirects that were not followed included, ends the
            // download with false and leaves no ".part" file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength() is -1 when the server sends no length; then no percent is
            // broadcast until the final 100.
            long total = connection.getContentLength();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long received = 0;
                int percent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once per buffer read, so a cancel takes effect after at most one
                    // more 8192-byte chunk.
                    if (store.isDownloadCancelled()) {
                        throw new IOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    received += n;
                    // A broadcast goes out only when the whole percent changes, e.g. total 200000:
                    // after 8192 bytes 4%, after 16384 bytes 8%.
                    if (total > 0 && (int) (received * 100 / total) != percent) {
                        percent = (int) (received * 100 / total);
                        sendProgress(job, percent);
                    }
                }
            }
            StringBuilder checksum = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two lowercase hex digits per byte, so the 32-byte SHA-256 digest becomes a
                // 64-character string.
                checksum.append(String.format("%02x", b));
            }
            // Without an X-Checksum header no comparison is made; with one, the match ignores
            // case.
            String expected = connection.getHeaderField("X-Checksum");
            if ((expected != null && !expected.equalsIgnoreCase(checksum.toString())) || !part.renameTo(file)) {
                throw new IOException("checksum mismatch or rename failed");
            }
            job.setSourceUrl(connection.getURL().toString());
            job.setDestination(folder.getPath());
            job.setFilePath(file.getPath());
            job.setChecksum(checksum.toString());
            sendProgress(job, 100);
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            // The streams were already closed by try-with-resources, so the partial file can be
            // deleted here; a cancel, read error or failed check all end the same way.
            part.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(ConversionJob job, int percent) {
        Intent intent = new Intent("com.cyvetix.pdftotext.ACTION_DOWNLOAD_PROGRESS");
        intent.putExtra("progress_job_id", job.getJobId());
        intent.putExtra("progress_status_download", String.valueOf(percent));
        context.sendBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE");
    }
}
