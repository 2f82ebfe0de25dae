/*
 * Sends purchase-offer outcomes to the backend as URL-encoded form posts and only logs failures.
 * run() pairs its twelve arguments with FIELDS by position and hands them to post(). post() builds
 * the body and sends it over HttpURLConnection, on a new thread when called from the main thread
 * and on the caller's thread otherwise. Nothing is returned to the caller.
 */
package analytics.tracking.purchase.report;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.cyvetix.pdftotext.model.AppSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Purchase report: the outcome of a purchase offer, posted as a form to the backend at
 * AppSettings.getServerUrl() + "/purchase-report". Fire-and-forget: errors are only logged.
 */
public class ConversionRunner {
    private static final String TAG = "PurchaseReport";
    /**
     * The order must match run()'s parameters and the values it passes to post(), because names[i]
     * is paired with values[i].
     */
    private static final String[] FIELDS = {"app", "userId", "appVersion", "osVersion", "product", "campaign",
            "placement", "conversions", "outcome", "lifetimePriceCode", "extensionPriceCode", "country"};

    private final Context context;

    public ConversionRunner(Context context) {
        // Keeps the application context, which outlives any activity passed in, because the runner
        // may still be posting after that activity is gone.
        this.context = context.getApplicationContext();
    }

    public void run(String app, String userId, String appVersion, String osVersion, String product, String campaign,
                    String placement, String conversions, String outcome, String lifetimePriceCode,
                    String extensionPriceCode, String country) {
        post("/purchase-report", FIELDS, app, userId, appVersion, osVersion, product, campaign, placement,
                conversions, outcome, lifetimePriceCode, extensionPriceCode, country);
    }

    /** Posts names[i]=values[i] as a form to the backend; off the main thread when called on it. */
    public void post(final String path, final String[] names, final String... values) {
        // The base URL is read on the calling thread before the send starts, so a change to the
        // settings after this call does not affect this post.
        final String serverUrl = new AppSettings(context).getServerUrl();
        Runnable send = new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // values must have at least names.length entries: fewer throws inside the try
                    // and is only logged, and extra values are ignored.
                    for (int i = 0; i < names.length; i++) {
                        if (i > 0) body.append('&');
                        // A null value is sent as an empty field, e.g. names {"app","country"}
                        // with values {"x", null} gives "app=x&country=".
                        body.append(names[i]).append('=').append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // getResponseCode() waits for the reply, up to the 10-second read timeout; any
                    // code of 400 or more is logged but not retried.
                    int code = conn.getResponseCode();
                    conn.disconnect();
                    if (code >= 400) Log.w(TAG, path + " answered " + code);
                } catch (Exception e) {
                    Log.w(TAG, "report to " + path + " failed", e);
                }
            }
        };
        // On the main thread the post runs on a new thread; on any other thread it runs right
        // here, so the caller blocks until the reply arrives or a timeout ends it.
        if (Looper.myLooper() == Looper.getMainLooper()) new Thread(send, "purchase-report").start();
        else send.run();
    }
}
