/*
 * Client of the conversion service over HttpURLConnection. startConversion() reads the whole
 * source into memory, POSTs it as an octet stream to /convert with the code, name and token in the
 * query, and stores the returned id as the job's remote id. queryState() then polls
 * /status/<remote id> and, once the state is "done", puts the absolute result URL on the job.
 * Progress is broadcast under the app's permission, and the shared ConversionStore
 * upload-cancelled flag can stop an upload.
 */
package app.conversion.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the conversion service (protocol at the top of stubs/server/standin/ConversionServer.java): uploads a job's source to start its
 * conversion, and asks for the conversion's state.
 */
public class ConversionRunner {

    private final Context context;
    private final String serverUrl;

    public ConversionRunner(Context context) {
        this.context = context;
        // Trailing slashes are stripped so paths such as "/convert" never produce a double slash,
        // e.g. a base ending in "//" loses both.
        this.serverUrl = new AppSettings(context).getServerUrl().replaceAll("/+$", "");
    }

    /**
     * Uploads the job's source with its conversion code and starts the conversion. On success the service's id is
     * kept as the job's remote id. Progress goes out as ACTION_UPLOAD_PROGRESS_INIT then ACTION_UPLOAD_PROGRESS;
     * the upload stops (false) once the store's upload-cancelled flag is set.
     */
    public boolean startConversion(ConversionJob job, String firebaseToken) {
        ConversionStore store = ConversionStore.getInstance(context);
        // Cleared first so that a cancel left over from an earlier upload does not stop this one.
        store.setUploadCancelled(false);
        sendProgress("com.cyvetix.pdftotext.ACTION_UPLOAD_PROGRESS_INIT", job, 0);
        HttpURLConnection connection = null;
        // The source is read through the content resolver; a SecurityException from missing URI
        // access is caught below and gives false.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(job.getSourceUri()))) {
            if (in == null) {
                return false;
            }
            // The whole file is loaded into memory because setFixedLengthStreamingMode needs its
            // exact length before the body is written.
            byte[] bytes = read(in);

            connection = (HttpURLConnection) new URL(serverUrl + "/convert?code=" + encode(job.getConversionCode())
                    + "&name=" + encode(job.getFileName()) + "&token=" + encode(firebaseToken)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(180000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // With a fixed length the body streams as written instead of being buffered again by
            // the connection, which keeps per-chunk progress meaningful.
            connection.setFixedLengthStreamingMode(bytes.length);
            int sent = 0;
            int percent = 0;
            try (OutputStream out = connection.getOutputStream()) {
                while (sent < bytes.length) {
                    if (store.isUploadCancelled()) {
                        // Returning here closes the output stream and, through finally,
                        // disconnects, so the service gets an incomplete body.
                        return false;
                    }
                    int n = Math.min(8192, bytes.length - sent);
                    out.write(bytes, sent, n);
                    sent += n;
                    // One broadcast per whole percent.
                    if ((int) (sent * 100L / bytes.length) != percent) {
                        // 100L makes the product a long, because sent * 100 in int overflows once
                        // sent passes about 21 MB; e.g. 20000 bytes gives 40% after 8192 and 81%
                        // after 16384.
                        percent = (int) (sent * 100L / bytes.length);
                        sendProgress("com.cyvetix.pdftotext.ACTION_UPLOAD_PROGRESS", job, percent);
                    }
                }
            }
            // A cancel that arrives after the last chunk still gives false, even though the
            // service has received the whole file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || store.isUploadCancelled()) {
                return false;
            }
            // The reply must be JSON with a string "id"; a missing id throws JSONException and
            // gives false without setting a remote id.
            job.setRemoteId(new JSONObject(new String(read(connection.getInputStream()), "UTF-8")).getString("id"));
            return true;
        } catch (IOException | JSONException | SecurityException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Asks the service for the job's state: "converting", "done" (the result URL is then put on the job) or
     * "failed" (also for an id the service does not know); null when the service cannot be reached.
     */
    public String queryState(ConversionJob job) {
        HttpURLConnection connection = null;
        try {
            // A null remote id becomes the text "null", and surrounding spaces are trimmed before
            // encoding.
            connection = (HttpURLConnection) new URL(serverUrl + "/status/" + encode(String.valueOf(job.getRemoteId()).trim())).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A 404 means the service does not know the id, and it is reported as "failed" rather
            // than as unreachable.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return "failed";
            }
            // Other error codes make getInputStream throw IOException, so they return null, the
            // same as an unreachable service.
            JSONObject status = new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
            if ("done".equals(status.getString("state"))) {
                // The result is a path on the same server, joined to the stripped base URL.
                job.setResultUrl(serverUrl + status.getString("result"));
            }
            // Any other state string is passed through unchanged; a missing "state" field throws
            // JSONException and gives null.
            return status.getString("state");
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(String action, ConversionJob job, int percent) {
        Intent intent = new Intent(action);
        intent.putExtra("progress_job_id", job.getJobId());
        // The extra is "progress_status" here but "progress_status_download" for downloads, so
        // receivers can tell the two apart.
        intent.putExtra("progress_status", String.valueOf(percent));
        context.sendBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE");
    }

    private static String encode(String value) throws IOException {
        // null is sent as an empty parameter, e.g. a missing token gives "token=".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it was given, so callers must not read from it afterwards.
        in.close();
        return out.toByteArray();
    }
}
