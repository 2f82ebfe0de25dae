/*
 * Persists app settings and the job lists in one private SharedPreferences file, each list stored
 * under its own key as a JSON array of ConversionJob.toJson objects. Every list operation reads
 * the array fresh, changes it in memory and writes it back with commit, all inside the static
 * LOCK. That way add, put and remove calls from different instances or threads in one process do
 * not overwrite each other. Records are matched across lists by job id: removeInactiveJob clears
 * one id from all five keys, and the counters classify the stored records by status. Flags, tokens
 * and purchase values are single keys written with apply.
 */
package com.cyvetix.pdftotext.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Settings and job lists kept in SharedPreferences (lists as JSON arrays), so they survive a restart.
 * Lists are read fresh on every call; jobs are matched by job id. Lists: every job record ("jobs"),
 * the upload queue, the conversions started on the server and being polled, the pending downloads,
 * and the image jobs waiting for on-device PDF creation.
 */
public class AppSettings {

    private static final String PREFS = "app_settings";
    /**
     * Preference keys of the five job lists; removeInactiveJob walks all five of them in this
     * order.
     */
    private static final String JOBS = "jobs", UPLOADS = "upload_queue", POLLED = "pending_conversions",
            DOWNLOADS = "pending_downloads", IMAGES = "image_conversions";
    /**
     * Static, so it guards the lists across every AppSettings instance in the process, including
     * the ones ConversionStore creates for loading.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Filled only by setJobs and emptied by saveJobs; null means nothing is staged.
     */
    private ArrayList<ConversionJob> stagedJobs;

    public AppSettings(Context context) {
        // Keeps the application context when there is one and falls back to the given context when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- conversion service ----
    public String getServerUrl() { return prefs.getString("server_url", "http://localhost:8080"); }
    public void setServerUrl(String url) { prefs.edit().putString("server_url", url).apply(); }

    // ---- list storage ----
    private ArrayList<ConversionJob> read(String key) {
        ArrayList<ConversionJob> list = new ArrayList<>();
        try {
            // An absent key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(ConversionJob.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            // On a malformed array or entry, the returned list keeps the entries parsed before the
            // failure and nothing is thrown. A later add, put or remove on that key then writes
            // the shorter list back.
            android.util.Log.w("AppSettings", "unreadable list " + key, e);
        }
        return list;
    }

    private void write(String key, ArrayList<ConversionJob> list) {
        JSONArray array = new JSONArray();
        for (ConversionJob job : list) array.put(job.toJson());
        // commit returns only after the file is written, unlike the apply used by the single-value
        // setters, so the stored list is settled before LOCK is released.
        prefs.edit().putString(key, array.toString()).commit();
    }

    /**
     * Matches on job id only, so a stored record whose id is null never matches: put appends
     * beside it and remove leaves it. Example: ids [a, null, b] and a job with id b give 2; a job
     * with id c gives -1.
     */
    private static int indexOf(ArrayList<ConversionJob> list, ConversionJob job) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getJobId() != null && list.get(i).getJobId().equals(job.getJobId())) return i;
        }
        return -1;
    }

    /**
     * Appends without checking the id, so calling it twice for one job stores two entries; the job
     * records and the upload queue use it.
     */
    private void add(String key, ConversionJob job) {
        synchronized (LOCK) {
            ArrayList<ConversionJob> list = read(key);
            list.add(job);
            write(key, list);
        }
    }

    /** Replaces the entry with the job's id, or appends the job when none has it. */
    private void put(String key, ConversionJob job) {
        // Reading, changing and writing all happen under LOCK, so two callers changing the same
        // key cannot each write a list that lacks the other's change.
        synchronized (LOCK) {
            ArrayList<ConversionJob> list = read(key);
            int i = indexOf(list, job);
            if (i < 0) list.add(job); else list.set(i, job);
            write(key, list);
        }
    }

    /**
     * Loops until no entry carries the id, so duplicates left by add are all removed; the list is
     * written even when nothing matched.
     */
    private void remove(String key, ConversionJob job) {
        synchronized (LOCK) {
            ArrayList<ConversionJob> list = read(key);
            int i;
            while ((i = indexOf(list, job)) >= 0) list.remove(i);
            write(key, list);
        }
    }

    /**
     * Each stored record counts at most once, because of the break, even if a status is repeated
     * in the arguments. Example: stored statuses 1, 4, 5, 2 give count(1, 10, 2, 3) = 2, count(4)
     * = 1 and count(5, 7, 8, 9) = 1. Status 6 falls in none of the counters.
     */
    private int count(int... statuses) {
        int n = 0;
        for (ConversionJob job : getActiveJobs()) {
            for (int s : statuses) if (job.getStatus() == s) { n++; break; }
        }
        return n;
    }

    // ---- job records ----
    public ArrayList<ConversionJob> getActiveJobs() { synchronized (LOCK) { return read(JOBS); } }
    /** Stages the list; saveJobs() writes it. */
    public void setJobs(ArrayList<ConversionJob> jobs) { stagedJobs = new ArrayList<>(jobs); }
    /**
     * Writes the staged copy, or rewrites the stored list unchanged when nothing was staged. It
     * then clears the stage, so a second call does not write the old copy again.
     */
    public void saveJobs() {
        synchronized (LOCK) { write(JOBS, stagedJobs != null ? stagedJobs : read(JOBS)); }
        stagedJobs = null;
    }
    public void addJob(ConversionJob job) { add(JOBS, job); }
    public void updateJob(ConversionJob job) { put(JOBS, job); }
    /**
     * A null conversionType keeps the job's current type; either way the record is replaced by id,
     * or appended when no record has that id.
     */
    public void saveJob(ConversionJob job, String conversionType) {
        if (conversionType != null) job.setConversionType(conversionType);
        put(JOBS, job);
    }
    public void removeJob(ConversionJob job) { remove(JOBS, job); }
    /** Drops the record and the job from every queue. */
    public void removeInactiveJob(ConversionJob job) {
        // Each key gets its own remove call and its own lock turn, so another thread can briefly
        // see the job gone from some lists and still in others.
        for (String key : new String[]{JOBS, UPLOADS, POLLED, DOWNLOADS, IMAGES}) remove(key, job);
    }
    /** The job already carries its new name and path; oldName is only used to find a record without an id. */
    public void renameJob(ConversionJob job, String oldName) {
        synchronized (LOCK) {
            ArrayList<ConversionJob> list = read(JOBS);
            int i = indexOf(list, job);
            // Falls back to the first record whose file name equals oldName, and only when no id
            // matched. The loop stops as soon as i is set, and with neither match the job is
            // appended.
            for (int k = 0; i < 0 && k < list.size(); k++) {
                if (oldName != null && oldName.equals(list.get(k).getFileName())) i = k;
            }
            if (i < 0) list.add(job); else list.set(i, job);
            write(JOBS, list);
        }
    }
    /** Records a file found in the work folder as a finished job, unless its path is already recorded. */
    public void addFileEntry(File file, String conversionCode) {
        synchronized (LOCK) {
            ArrayList<ConversionJob> list = read(JOBS);
            // Returns without writing when any record already has this path, so repeated folder
            // scans do not add the file twice.
            for (ConversionJob job : list) if (file.getPath().equals(job.getFilePath())) return;
            ConversionJob job = new ConversionJob();
            job.setFileName(file.getName());
            job.setFilePath(file.getPath());
            job.setOutputFileName(file.getName());
            job.setConversionCode(conversionCode);
            // Takes the lower-cased text after the last dot: "Report.PDF" gives "pdf", "a.tar.gz"
            // gives "gz", and a name without a dot gives an empty extension.
            job.setExtension(file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "");
            // Status 4 with state COMPLETED, so getCompletedCount includes the entry.
            job.setStatus(4);
            job.setState("COMPLETED");
            // Both the numeric timestamp and the formatted date come from the file's modification
            // time, not from the time of the scan.
            job.setTimestamp(file.lastModified());
            job.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new java.util.Date(file.lastModified())));
            // Size stored as display text formatted for the current locale, not as a byte count.
            job.setFileSize(android.text.format.Formatter.formatShortFileSize(context, file.length()));
            list.add(job);
            write(JOBS, list);
        }
    }
    /**
     * Each counter reads and parses the whole stored job list again; none of them uses the staged
     * list.
     */
    public int getJobCount() { return getActiveJobs().size(); }
    public int getCompletedCount() { return count(4); }
    public int getFailedCount() { return count(5, 7, 8, 9); }
    /**
     * Statuses 1, 10, 2 and 3 cover uploading, converting and downloading, and
     * isConversionLimitReached depends on exactly this set.
     */
    public int getPendingCount() { return count(1, 10, 2, 3); }

    // ---- queues ----
    public void addToUploadQueue(ConversionJob job) { add(UPLOADS, job); }
    /**
     * Returns a freshly parsed list, so changing it does not change the stored queue.
     */
    public ArrayList<ConversionJob> getUploadQueue() { synchronized (LOCK) { return read(UPLOADS); } }
    public void removeFromUploadQueue(ConversionJob job) { remove(UPLOADS, job); }

    public ArrayList<ConversionJob> getPendingConversions() { synchronized (LOCK) { return read(POLLED); } }
    /**
     * Unlike the upload queue, these three lists use put, so a job appears at most once and adding
     * it again updates its entry.
     */
    public void addPendingConversion(ConversionJob job) { put(POLLED, job); }
    public void removePendingConversion(ConversionJob job) { remove(POLLED, job); }

    public void addPendingDownload(ConversionJob job) { put(DOWNLOADS, job); }
    public ArrayList<ConversionJob> getPendingDownloads() { synchronized (LOCK) { return read(DOWNLOADS); } }
    public void removePendingDownload(ConversionJob job) { remove(DOWNLOADS, job); }

    public void addImageConversion(ConversionJob job) { put(IMAGES, job); }
    public ArrayList<ConversionJob> getImageConversions() { synchronized (LOCK) { return read(IMAGES); } }
    public void removeImageConversion(ConversionJob job) { remove(IMAGES, job); }

    // ---- purchases and limits ----
    public boolean isLifetimePurchased() { return prefs.getBoolean("lifetime_purchased", false); }
    public void setLifetimePurchased(boolean v) { prefs.edit().putBoolean("lifetime_purchased", v).apply(); }
    /** The business extension: every input and output format. */
    public boolean canConvertAllFormats() { return prefs.getBoolean("business_extension_purchased", false); }
    public void setBusinessExtensionPurchased(boolean v) { prefs.edit().putBoolean("business_extension_purchased", v).apply(); }
    /**
     * True with either purchase; only the business extension also unlocks multiple selection and
     * all formats.
     */
    public boolean isPaid() { return isLifetimePurchased() || canConvertAllFormats(); }
    /** Several files at once come with the business extension. */
    public boolean isMultipleSelectionAllowed() { return canConvertAllFormats(); }
    /** Free users run one conversion at a time: the limit holds while any job is uploading, converting or downloading. */
    public boolean isConversionLimitReached() { return !isPaid() && getPendingCount() > 0; }
    public boolean isOfferEnabled() { return !prefs.getBoolean("purchase_offer_shown", false); }
    public void setPurchaseOfferShown(boolean v) { prefs.edit().putBoolean("purchase_offer_shown", v).apply(); }
    public boolean shouldReportPurchase() { return prefs.getBoolean("report_purchase", true); }
    public void setReportPurchase(boolean v) { prefs.edit().putBoolean("report_purchase", v).apply(); }
    /**
     * True only when both keys are stored; otherwise the two getters return their defaults.
     */
    public boolean hasPriceTiers() { return prefs.contains("lifetime_price_code") && prefs.contains("extension_price_code"); }
    /** Price tier index (decimal String) that picks the lifetime SKU; "10" as the fixed SKUs when none is stored. */
    public String getLifetimePriceCode() { return prefs.getString("lifetime_price_code", "10"); }
    public String getExtensionPriceCode() { return prefs.getString("extension_price_code", "10"); }

    // ---- run flags ----
    public void setConversionRunning(boolean v) { prefs.edit().putBoolean("conversion_running", v).apply(); }
    public void setUploadPending(boolean v) { prefs.edit().putBoolean("upload_pending", v).apply(); }
    public void setDownloading(boolean v) { prefs.edit().putBoolean("downloading", v).apply(); }
    /** While set (no network seen by a worker), no polling work is scheduled. */
    public boolean isNetworkErrorPending() { return prefs.getBoolean("network_error_pending", false); }
    public void setNetworkErrorPending(boolean v) { prefs.edit().putBoolean("network_error_pending", v).apply(); }

    // ---- tokens ----
    public String getFirebaseToken() { return prefs.getString("firebase_token", ""); }
    public void setFirebaseToken(String token) { prefs.edit().putString("firebase_token", token).apply(); }
    public void setInstanceId(String id) { prefs.edit().putString("instance_id", id).apply(); }
    public boolean isInstanceIdSaved() { return prefs.getBoolean("instance_id_saved", false); }
    public void setInstanceIdSaved(boolean v) { prefs.edit().putBoolean("instance_id_saved", v).apply(); }

    // ---- UI state ----
    public boolean isSortByDate() { return prefs.getBoolean("sort_by_date", true); }
    public void setSortByDate(boolean v) { prefs.edit().putBoolean("sort_by_date", v).apply(); }
    public boolean isFolderScanEnabled() { return prefs.getBoolean("folder_scan", true); }
    public boolean isStoragePermissionPending() { return prefs.getBoolean("storage_permission_pending", true); }
    public void setStoragePermissionPending(boolean v) { prefs.edit().putBoolean("storage_permission_pending", v).apply(); }
    public boolean isPermissionDeniedOnCreate() { return prefs.getBoolean("permission_denied_on_create", false); }
    public void setPermissionDeniedOnCreate(boolean v) { prefs.edit().putBoolean("permission_denied_on_create", v).apply(); }
    public boolean isJobsResetNeeded() { return prefs.getBoolean("jobs_reset_needed", true); }
    public void setJobsResetNeeded(boolean v) { prefs.edit().putBoolean("jobs_reset_needed", v).apply(); }
    public void setJobsChanged(boolean v) { prefs.edit().putBoolean("jobs_changed", v).apply(); }
    /** Set once the user has been through the open-file confirmation. */
    public void setConfirmed(boolean v) { prefs.edit().putBoolean("confirmed", v).apply(); }
    /**
     * Reads the key that setConfirmed writes, inverted: it stays true until the confirmation is
     * recorded.
     */
    public boolean shouldPromptOnOpen() { return !prefs.getBoolean("confirmed", false); }
    public void setPlayServicesAvailable(boolean v) { prefs.edit().putBoolean("play_services", v).apply(); }

    // ---- rating and update prompt ----
    /** False once the user rated or declined. */
    public boolean shouldShowRateDialog() { return prefs.getBoolean("show_rate_dialog", true); }
    public void setShowRateDialog(boolean v) { prefs.edit().putBoolean("show_rate_dialog", v).apply(); }
    public int getRateStars() { return prefs.getInt("rate_stars", 0); }
    public void setRateStars(int stars) { prefs.edit().putInt("rate_stars", stars).apply(); }
    public String getRateComment() { return prefs.getString("rate_comment", ""); }
    public void setRateComment(String comment) { prefs.edit().putString("rate_comment", comment).apply(); }
    /** "Later" on the update prompt; from then on it returns every 10th counted launch. */
    public boolean isUpdateDismissed() { return prefs.getBoolean("update_dismissed", false); }
    public void setUpdateDismissed(boolean v) { prefs.edit().putBoolean("update_dismissed", v).apply(); }
    public int getLaunchCount() { return prefs.getInt("launch_count", 0); }
    public void setLaunchCount(int n) { prefs.edit().putInt("launch_count", n).apply(); }

    // ---- report values ----
    /** ANDROID_ID, or an id made once for this install when the device gives none. */
    public String getUdid() {
        // Prefers the system ANDROID_ID; the stored install_id is used only when that value is
        // null or empty.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) return id;
        id = prefs.getString("install_id", null);
        // Created and stored once, so later calls return the same value until the app data is
        // cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }
    public String getAppVersion() {
        try {
            // Returns the versionName of this package; the NameNotFoundException case returns an
            // empty string instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    public String getOsVersion() { return Build.VERSION.RELEASE; }
    public String getCountryCode() { return Locale.getDefault().getCountry(); }
    /** Install source: the store package that installed the app, "direct" when none. */
    public String getCampaign() {
        try {
            // getInstallerPackageName throws IllegalArgumentException when the package is not
            // installed, and that case is mapped to "direct" just like a null installer.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            return installer != null ? installer : "direct";
        } catch (IllegalArgumentException e) {
            return "direct";
        }
    }
}
