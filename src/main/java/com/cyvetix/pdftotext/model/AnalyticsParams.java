/*
 * Stateless static helpers shared by the conversion and purchase screens. Several rely on
 * ConversionRunner's output folder and extension rules: naming output files, testing whether a
 * result exists. Job helpers find jobs by id, copy jobs through a JSON round trip, and sort lists
 * that are shown reversed. Other helpers build analytics bundles, notifications, SKUs for price
 * tiers and per-extension titles and icons.
 */
package com.cyvetix.pdftotext.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.activities.MainActivity;

import app.conversion.core.runner.ConversionRunner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers: analytics bundles, the network check, output file names, job look-ups and copies,
 * sorting, SKUs and the texts and icons of conversions.
 */
public class AnalyticsParams {

    private static final String SKU_BASE = "com.cyvetix.pdftotext.";

    /** Event parameters for FirebaseAnalytics.logEvent; the second pair may be null. */
    public static Bundle create(String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key1, value1);
        // value1 is always stored, even when null; the second pair is skipped only when key2 is
        // null.
        if (key2 != null) bundle.putString(key2, value2);
        return bundle;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // false when there is no connectivity service, no active network, or the active one is not
        // connected.
        return info != null && info.isConnected();
    }

    /**
     * The name made unique in the output folder: "a.txt", then "a(1).txt", "a(2).txt"...
     * null when the output folder cannot be used (storage not available).
     */
    public static String getAvailableFileName(String name, ConversionJob job, Context context) {
        File dir = ConversionRunner.getOutputDirectory(context);
        // null also when the folder exists but cannot be written, so callers never pick a name
        // they cannot save under.
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs()) || !dir.canWrite()) return null;
        // dot > 0 keeps a leading dot in the base, e.g. ".txt" has no extension and becomes
        // ".txt(1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbers count up from 1 until a name is free, e.g. with "a.txt" and "a(1).txt" taken the
        // result is "a(2).txt".
        for (int n = 1; new File(dir, candidate).exists(); n++) candidate = base + "(" + n + ")" + ext;
        return candidate;
    }

    /** Whether the output folder holds a file named name plus the job's output extension. */
    public static boolean fileNameExists(String name, ConversionJob job, Context context) {
        File dir = ConversionRunner.getOutputDirectory(context);
        // name is given without extension, e.g. "report" for a PDF2TXT job tests "report.txt".
        return dir != null && new File(dir, name + ConversionRunner.getExtension(job)).exists();
    }

    public static ConversionJob findJobById(String jobId, ArrayList<ConversionJob> jobs) {
        // Returns the first job with an equal id; jobs whose id is null never match.
        if (jobId == null || jobs == null) return null;
        for (ConversionJob job : jobs) if (jobId.equals(job.getJobId())) return job;
        return null;
    }

    public static boolean containsJob(ArrayList<ConversionJob> jobs, ConversionJob job) {
        // Matches by job id only, so a different object with the same id counts as contained.
        return job != null && findJobById(job.getJobId(), jobs) != null;
    }

    /**
     * True when queue[index] must not be started: the user removed its record from allJobs or
     * cancelled it (7, 8). Such an entry is also dropped from the stored upload queue.
     */
    public static boolean shouldSkipConversion(Context context, int index, ArrayList<ConversionJob> queue, ArrayList<ConversionJob> allJobs) {
        ConversionJob job = queue.get(index);
        ConversionJob record = findJobById(job.getJobId(), allJobs);
        // A record that still exists with any status other than 7 or 8 is started; the queue list
        // passed in is not changed here.
        if (record != null && record.getStatus() != 7 && record.getStatus() != 8) return false;
        new AppSettings(context).removeFromUploadQueue(job);
        return true;
    }

    /** The "conversion failed" notification for fileName, on channel "Conversions". */
    public static Notification buildFailureNotification(Context context, String fileName, String text) {
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; with request
        // code 0 and FLAG_UPDATE_CURRENT every failure notification reuses the same intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 8 and later the "Conversions" channel must already exist, or the notification
        // is not shown.
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_alert_circle_outline_white_24px)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(fileName + " " + text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public static String generateJobId() {
        // A random UUID, so ids do not repeat across jobs or devices in practice.
        return UUID.randomUUID().toString();
    }

    public static String getCurrentDate() {
        // Local time to the minute in the default locale, e.g. "2030-01-02 13:45" is the shape,
        // not a timestamp to sort by.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    /** Copies every stored field of from into to, the job id included. */
    public static void copyJob(ConversionJob from, ConversionJob to) {
        // Fields are read from a parsed copy of from's JSON, so to receives exactly the values
        // that toJson() writes and fromJson() reads back.
        ConversionJob copy = ConversionJob.fromJson(from.toJson());
        to.setJobId(copy.getJobId());
        to.setRemoteId(copy.getRemoteId());
        to.setFileName(copy.getFileName());
        to.setFilePath(copy.getFilePath());
        to.setOutputFileName(copy.getOutputFileName());
        to.setSourceUri(copy.getSourceUri());
        to.setExtension(copy.getExtension());
        to.setMimeType(copy.getMimeType());
        to.setConversionCode(copy.getConversionCode());
        to.setConversionType(copy.getConversionType());
        to.setJobType(copy.getJobType());
        to.setStatus(copy.getStatus());
        to.setState(copy.getState());
        to.setStartTime(copy.getStartTime());
        to.setFinishTime(copy.getFinishTime());
        to.setTimestamp(copy.getTimestamp());
        to.setLastModified(copy.getLastModified());
        to.setFileSize(copy.getFileSize());
        to.setResultUrl(copy.getResultUrl());
        to.setSourceUrl(copy.getSourceUrl());
        to.setDestination(copy.getDestination());
        to.setChecksum(copy.getChecksum());
    }

    public static ArrayList<ConversionJob> copyList(ArrayList<ConversionJob> jobs) {
        ArrayList<ConversionJob> copies = new ArrayList<>();
        // jobs must not be null; each entry is copied through its JSON form, so the result does
        // not contain the original job objects.
        for (ConversionJob job : jobs) copies.add(ConversionJob.fromJson(job.toJson()));
        return copies;
    }

    /** Sorts by date (called when sortByDate is on): oldest first; the list is shown reversed, so the newest job is on top. */
    public static void sortByDate(ArrayList<ConversionJob> jobs) {
        Collections.sort(jobs, new Comparator<ConversionJob>() {
            @Override
            public int compare(ConversionJob a, ConversionJob b) {
                // Long.compare avoids the overflow a subtraction of timestamps could cause;
                // Collections.sort is stable, so equal timestamps keep their order.
                return Long.compare(a.getTimestamp(), b.getTimestamp());
            }
        });
    }

    /** Sorts by name: Z to A, ignoring case; the reversed list reads A to Z from the top. */
    public static void sortByName(ArrayList<ConversionJob> jobs) {
        Collections.sort(jobs, new Comparator<ConversionJob>() {
            @Override
            public int compare(ConversionJob a, ConversionJob b) {
                // Arguments are swapped for descending order; a null name compares as the text
                // "null".
                return String.valueOf(b.getFileName()).compareToIgnoreCase(String.valueOf(a.getFileName()));
            }
        });
    }

    /** Toast text for a purchased (or already owned) product. */
    public static CharSequence getProductName(String sku, Context context) {
        // A prefix match, so tiered SKUs such as "businessextension_3" also count; any other SKU,
        // null included, is named the lifetime product.
        String product = sku != null && sku.startsWith(SKU_BASE + "businessextension") ? "Business extension"
                : context.getString(R.string.app_name) + " lifetime";
        return product + " unlocked";
    }

    /** Lifetime SKU of a price tier: 0 is the base SKU, 1..15 the numbered ones. */
    public static String getPrimarySku(int tier) {
        // Tiers outside 1..15, such as 0, 16 or -1, fall back to the base SKU; tier 3 gives
        // "...lifetime_3".
        return tier >= 1 && tier <= 15 ? SKU_BASE + "lifetime_" + tier : SKU_BASE + "lifetime";
    }

    /** Business extension SKU of a price tier: 0 is the base SKU, 1..10 the numbered ones. */
    public static String getSecondarySku(int tier) {
        // Same scheme as getPrimarySku but with 1..10, so tier 11 gives the base business
        // extension SKU.
        return tier >= 1 && tier <= 10 ? SKU_BASE + "businessextension_" + tier : SKU_BASE + "businessextension";
    }

    /** URL-encoded UTF-8, for values sent in report requests; null gives "". */
    public static String encode(String value, Context context) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An id that stays the same on this device: a name-based UUID of the build fields. */
    public static String getUniqueId() {
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.HARDWARE;
        // nameUUIDFromBytes always gives the same UUID for the same bytes, so the id survives
        // reinstalls as long as these build fields are unchanged.
        return UUID.nameUUIDFromBytes(fields.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    /** Icon of the job's input kind, for the "to PDF" dialog. */
    public static int getIconResId(ConversionJob job) {
        String ext = String.valueOf(job.getExtension()).toLowerCase(Locale.ROOT);
        // String.matches needs the whole extension to match, e.g. "jpeg" and "tif" match, but
        // "jpeg2" does not.
        if (ext.matches("jpe?g|png|gif|tiff?|bmp")) return android.R.drawable.ic_menu_gallery;
        if (ext.matches("docx?|odt|rtf|txt")) return android.R.drawable.ic_menu_edit;
        if (ext.matches("xlsx?|ods|csv")) return android.R.drawable.ic_menu_agenda;
        if (ext.matches("pptx?|odp")) return android.R.drawable.ic_menu_slideshow;
        // Anything not listed, "pdf" or a null extension (read as "null") included, gets the app
        // icon.
        return R.drawable.ic_icon;
    }

    /** "DOCX to PDF" for a docx job. */
    public static CharSequence getTitle(ConversionJob job, Context context) {
        // A null extension gives "NULL to PDF".
        return String.valueOf(job.getExtension()).toUpperCase(Locale.ROOT) + " to PDF";
    }

    /** Conversion type of a "to PDF" job from its extension: "DOC2PDF", "XLS2PDF", "PPT2PDF", else "<EXT>2PDF". */
    public static String getConversionType(ConversionJob job) {
        String ext = String.valueOf(job.getExtension()).toUpperCase(Locale.ROOT);
        // Only the OOXML forms are shortened, e.g. "docx" and "doc" both give "DOC2PDF" while
        // "png" gives "PNG2PDF".
        if (ext.equals("DOCX")) ext = "DOC";
        if (ext.equals("XLSX")) ext = "XLS";
        if (ext.equals("PPTX")) ext = "PPT";
        return ext + "2PDF";
    }

    public static boolean hasItems(ArrayList<?> list) {
        // Treats null the same as an empty list.
        return list != null && !list.isEmpty();
    }
}
