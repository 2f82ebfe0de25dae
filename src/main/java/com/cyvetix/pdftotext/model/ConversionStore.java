/*
 * Keeps one process-wide ConversionStore that screens and background workers share through
 * getInstance. Its job list is a snapshot of the stored records, taken at construction or by load,
 * and changes made to it stay in memory until handed to AppSettings. Progress and cancel fields
 * are volatile, so a value set on one thread is seen on another. The remaining fields carry no
 * such guarantee.
 */
package com.cyvetix.pdftotext.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * In-memory state shared by the screens and workers of one process: the shown job list (loaded from
 * AppSettings), prices from the inventory, counts, progress and cancel flags.
 */
public class ConversionStore {

    /**
     * Created lazily by getInstance; setInstance can replace it or clear it.
     */
    private static ConversionStore instance;

    private final Context context;
    private ArrayList<ConversionJob> jobs;
    private final ArrayList<ConversionJob> queue = new ArrayList<>();
    private final ArrayList<ConversionJob> selectedFiles = new ArrayList<>();
    private ConversionJob pendingDownload;
    private ConversionJob selectedJob;
    private String lifetimePrice;
    private String businessPrice;
    private int jobCount, completedCount, failedCount, pendingCount;
    /**
     * Written on one thread and read on another, hence volatile. Each read sees the latest write,
     * but a read followed by a write is not atomic.
     */
    private volatile int uploadProgress, downloadProgress;
    private volatile boolean uploadCancelled, downloadCancelled;
    private boolean notificationSuppressed;

    private ConversionStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Loads the stored records once; later changes to the stored list show up here only after
        // load().
        jobs = new AppSettings(this.context).getActiveJobs();
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored while an instance
     * exists.
     */
    public static synchronized ConversionStore getInstance(Context context) {
        if (instance == null) instance = new ConversionStore(context);
        return instance;
    }

    /** null drops the shared state; the next getInstance loads it again. */
    public static synchronized void setInstance(ConversionStore store) { instance = store; }

    /** The shown job list; a list of its own (callers' lists are copied in setJobs). */
    public ArrayList<ConversionJob> getJobs() { return jobs; }
    /**
     * Only the list is copied, not its elements: a job changed through the caller's list is
     * changed here too.
     */
    public void setJobs(ArrayList<ConversionJob> jobs) { this.jobs = new ArrayList<>(jobs); }
    /** Reloads the job list from the stored records. */
    public void load() { jobs = new AppSettings(context).getActiveJobs(); }

    /** The files picked for the next conversion (MainActivity's selectedFiles; the chooser fills it). */
    public ArrayList<ConversionJob> getSelectedFiles() { return selectedFiles; }

    /** Jobs selected for upload in this session. */
    public ArrayList<ConversionJob> getQueue() { return queue; }

    public void setPendingDownload(ConversionJob job) { pendingDownload = job; }
    public void setSelectedJob(ConversionJob job) { selectedJob = job; }

    /**
     * Backed by lifetimePrice, while the all-conversions pair below reads and writes
     * businessPrice.
     */
    public String getPdfToWordPrice() { return lifetimePrice; }
    public void setPdfToWordPrice(String price) { lifetimePrice = price; }
    public String getAllConversionsPrice() { return businessPrice; }
    public void setAllConversionsPrice(String price) { businessPrice = price; }

    public void setJobCount(int n) { jobCount = n; }
    public void setCompletedCount(int n) { completedCount = n; }
    public void setFailedCount(int n) { failedCount = n; }
    public void setPendingCount(int n) { pendingCount = n; }

    public int getUploadProgress() { return uploadProgress; }
    public void setUploadProgress(int progress) { uploadProgress = progress; }
    public int getDownloadProgress() { return downloadProgress; }
    public void setDownloadProgress(int progress) { downloadProgress = progress; }
    public boolean isUploadCancelled() { return uploadCancelled; }
    public void setUploadCancelled(boolean cancelled) { uploadCancelled = cancelled; }
    /** True once the download was cancelled (the name the download service reads it by). */
    public boolean isDownloadCancelled() { return downloadCancelled; }
    public void setDownloadCancelled(boolean cancelled) { downloadCancelled = cancelled; }

    public boolean isNotificationSuppressed() { return notificationSuppressed; }
    public void setNotificationSuppressed(boolean suppressed) { notificationSuppressed = suppressed; }
}
