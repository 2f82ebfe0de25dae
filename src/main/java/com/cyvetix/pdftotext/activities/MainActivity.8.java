package com.cyvetix.pdftotext.activities;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.m;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.conversion.core.runner.ConversionRunner;
import app.conversion.service.DownloadFileService;
import java.io.File;
import java.util.ArrayList;

/**
 * Main screen that lists conversion jobs. The code here builds the per-job context menus and
 * applies what the user picks to both the shared ConversionStore list and the saved settings.
 */
public class MainActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;

    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private AppSettings settings;
    private boolean sortByDate;
    private ArrayList<ConversionJob> selectedFiles;
    /**
     * Holds the download service that a download retry creates and enables. Each retry replaces
     * the previous instance.
     */
    private DownloadFileService analyticsLogger;
    private FrameLayout contentFrame;
    private BillingManager billingHelper;
    private FrameLayout fabAnimated;
    private LinearLayout bannerLayout;
    private ImageView addButton, logoView;
    private AlertDialog firstDialog;
    private AlertDialog secondDialog;
    private AlertDialog progressDialog;
    private int retryCount = 0;

    /**
     * Opens a context menu for the tapped job. The layout depends on its status: 1, 10, 2 or 3
     * offer cancel; 5, 6 or 7 offer remove; 8 and 9 offer retry or remove; 4 offers every file
     * action. Any other status opens nothing. The branches test distinct values of a status that
     * does not change here, so at most one dialog opens. The listeners look the job up again by
     * position when clicked, not through job, so position must still point at the same entry at
     * that time.
     */
    public void showContextMenu(final ConversionJob job, final int position) {
        // Shut down the expanded menu
        collapseMenu();

        // A job waiting for or doing an upload, conversion or download can only be cancelled.
        if (job.getStatus() == 1 || job.getStatus() == 10
                ||job.getStatus() == 2 || job.getStatus() == 3) {
            // Open a dialog with the cancel option
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.context_menu_dialog_cancel, null);

            View action_cancel = dialogView.findViewById(R.id.action_cancel);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // Show that jawn
            dialog.show();

            // Set the listeners for each of the buttons
            action_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The status is read again at click time. 1 or 10 counts as uploading and
                    // becomes 8. 3 counts as downloading and becomes 9. Anything else, including
                    // 2, counts as converting and becomes 7. These targets are exactly the
                    // statuses handled by the retry and remove branches below.
                    if(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getStatus() == 1 ||
                            ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getStatus() == 10) {
                        ConversionStore.getInstance(MainActivity.this).getJobs().get(position).setStatus(8);
                        // The cancel flag and a zeroed progress are stored in the shared store
                        // before the upload worker call, so anything reading the store sees the
                        // cancellation.
                        ConversionStore.getInstance(MainActivity.this).setUploadCancelled(true);
                        ConversionStore.getInstance(MainActivity.this).setUploadProgress(0);
                        WorkManager.getInstance().a("upload_worker");

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Uploading"));
                        analytics.logEvent("A_Conversions", AnalyticsParams.buildParams(
                                "Cancelled", "Uploading", null, null));
                        // Paid users log an extra event in both trackers on top of the general
                        // one, so paid counts are a subset of the general counts.
                        if (settings.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Cancelled", "Uploading"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.buildParams(
                                    "Cancelled", "Uploading", null, null));
                        }
                    } else if(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getStatus() == 3) {
                        ConversionStore.getInstance(MainActivity.this).getJobs().get(position).setStatus(9);
                        ConversionStore.getInstance(MainActivity.this).setDownloadCancelled(true);
                        ConversionStore.getInstance(MainActivity.this).setDownloadProgress(0);
                        WorkManager.getInstance().a("download_worker");

                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Downloading"));
                        analytics.logEvent("A_Conversions", AnalyticsParams.buildParams(
                                "Cancelled", "Downloading", null, null));
                        if (settings.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Cancelled", "Downloading"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.buildParams(
                                    "Cancelled", "Downloading", null, null));
                        }
                    } else {
                        ConversionStore.getInstance(MainActivity.this).getJobs().get(position).setStatus(7);

                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Cancelled", "Converting"));
                        analytics.logEvent("A_Conversions", AnalyticsParams.buildParams(
                                "Cancelled", "Converting", null, null));
                        if (settings.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                    .putCustomAttribute("Cancelled", "Converting"));
                            analytics.logEvent("A_Conversions_Paid", AnalyticsParams.buildParams(
                                    "Cancelled", "Converting", null, null));
                        }
                    }

                    // Save the job's new state
                    settings.updateJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                    // Whatever status the branch set is saved and the job list is flagged as
                    // changed before the list is redrawn.
                    settings.setJobsChanged(true);

                    // Update the progress in the main UI
                    updateUI2();
                    dialog.dismiss();
                }
            } );
        }
        // Statuses 5, 6 and 7 only allow removal from the list. Status 7 is what a cancelled
        // conversion ends up as.
        if (job.getStatus() == 6 || job.getStatus() == 5 || job.getStatus() == 7) {
            // Open a dialog with the remove from list option
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.context_menu_dialog_remove, null);

            View action_remove_from_list = dialogView.findViewById(R.id.action_remove_from_list);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // Show that jawn
            dialog.show();

            // Set the listeners for each of the buttons
            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The check only covers an empty list; position must still be in range. The
                    // settings entry is removed first because it reads the job at position, and
                    // after the list removal that index holds the next job.
                    if(ConversionStore.getInstance(MainActivity.this).getJobs().size() > 0) {
                        settings.removeInactiveJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                        ConversionStore.getInstance(MainActivity.this).getJobs().remove(position);
                    }

                    // Update the progress in the main UI
                    updateUI2();

                    dialog.dismiss();
                }
            } );
        }
        // Status 8 is set when an upload is cancelled. Retrying starts a new upload from a copy of
        // the job.
        if (job.getStatus() == 8) {
            // Open a dialog with the remove from list and try again options
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.context_menu_dialog_tryagain_remove, null);

            View action_remove_from_list = dialogView.findViewById(R.id.action_remove_from_list);
            View action_try_again = dialogView.findViewById(R.id.action_try_again);
            final View action_try_again_ui = dialogView.findViewById(R.id.action_try_again_ui);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // Show that jawn
            dialog.show();

            // Set the listeners for each of the buttons
            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Spin the retry icon
                    final RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(300);
                    action_try_again_ui.startAnimation(animation);

                    ConversionJob reSelectedFile = new ConversionJob();
                    AnalyticsParams.copyJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position), reSelectedFile);
                    // The copy is reset to look like a fresh upload: status 1, state RUNNING, and
                    // a new timestamp and modified date. The old entry keeps its own values.
                    reSelectedFile.setStatus(1);
                    reSelectedFile.setState("RUNNING");
                    reSelectedFile.setTimestamp(System.currentTimeMillis());
                    reSelectedFile.setTimestamp(System.currentTimeMillis());
                    reSelectedFile.setLastModified(AnalyticsParams.getCurrentDate());

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Upload failed"));
                    analytics.logEvent("A_UI_Actions", AnalyticsParams.buildParams("Try_again_UI", "List",
                            "Try_again_Status", "Upload failed"));

                    // Cleared first so processSelectedFiles handles only the retried job.
                    selectedFiles.clear();
                    selectedFiles.add(reSelectedFile);

                    // Both removals read the old job at position; the in-memory list entry itself
                    // is not removed here.
                    settings.removeJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                    settings.removeFailedUpload(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));

                    // Processing runs 200 ms later on the main thread. By then the dismiss on the
                    // following line has already run.
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                processSelectedFiles();
                        }
                    }, 200);
                    dialog.dismiss();
                }
            } );

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(ConversionStore.getInstance(MainActivity.this).getJobs().size() > 0) {
                        settings.removeInactiveJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                        ConversionStore.getInstance(MainActivity.this).getJobs().remove(position);
                    }

                    // Update the progress in the main UI
                    updateUI2();

                    dialog.dismiss();
                }
            } );
        }
        // Status 9 is set when a download is cancelled. Retrying queues the same job for download
        // again.
        if (job.getStatus() == 9) {
            // Open a dialog with the remove from list and try again options
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.context_menu_dialog_tryagain_remove, null);

            View action_remove_from_list = dialogView.findViewById(R.id.action_remove_from_list);
            View action_try_again = dialogView.findViewById(R.id.action_try_again);
            final View action_try_again_ui = dialogView.findViewById(R.id.action_try_again_ui);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // Show that jawn
            dialog.show();

            // Set the listeners for each of the buttons
            action_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Spin the retry icon
                    final RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    animation.setDuration(300);
                    action_try_again_ui.startAnimation(animation);

                    // Try to access the converted file again
                    ConversionJob reSelectedFile = new ConversionJob();
                    AnalyticsParams.copyJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position), reSelectedFile);

                    // Status 3 is the downloading status that the cancel branch above recognises.
                    // The copy becomes the store's pending download, and in settings it replaces
                    // the old job and is added as a pending download.
                    reSelectedFile.setStatus(3);
                    ConversionStore.getInstance(MainActivity.this).setPendingDownload(reSelectedFile);
                    settings.removeJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                    settings.removeFailedDownload(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                    settings.addJob(reSelectedFile);
                    settings.addPendingDownload(reSelectedFile);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List").putCustomAttribute("Try again (Status)", "Download failed"));
                    analytics.logEvent("A_UI_Actions", AnalyticsParams.buildParams("Try_again_UI", "List",
                            "Try_again_Status", "Download failed"));

                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Enable the download service
                            analyticsLogger = new DownloadFileService(MainActivity.this);
                            analyticsLogger.enable();
                            updateUI2();
                        }
                    }, 200);

                    dialog.dismiss();
                }
            } );

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(ConversionStore.getInstance(MainActivity.this).getJobs().size() > 0) {
                        settings.removeInactiveJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                        ConversionStore.getInstance(MainActivity.this).getJobs().remove(position);
                    }

                    // Update the progress in the main UI
                    updateUI2();

                    dialog.dismiss();
                }
            } );
        }
        // Status 4 is a finished job with an output file, so every file action is offered.
        if (job.getStatus() == 4) {
            // Open a dialog with all of the options
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.context_menu_dialog, null);

            View action_open = dialogView.findViewById(R.id.action_open);
            View action_share = dialogView.findViewById(R.id.action_share);
            View action_rename = dialogView.findViewById(R.id.action_rename);
            View action_remove_from_list = dialogView.findViewById(R.id.action_remove_from_list);
            View action_delete = dialogView.findViewById(R.id.action_delete);
            View action_details = dialogView.findViewById(R.id.action_details);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();

            // Show that jawn
            dialog.show();

            // Set the listeners for each of the buttons
            action_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File file = new File(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFilePath());
                    Uri uri;
                    Intent OpenFileIntent = new Intent(Intent.ACTION_VIEW);
                    OpenFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent openFile;

                    if (Build.VERSION.SDK_INT>=24) {
                        // This authority is a fixed string, while sharing builds it from
                        // getPackageName. Both must match the provider declared for the app.
                        uri = FileProvider.getUriForFile(MainActivity.this, "com.cyvetix.pdftotext.fileprovider", file);
                        OpenFileIntent.setDataAndType(uri, ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position)));
                        OpenFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        openFile = Intent.createChooser(OpenFileIntent, getString(R.string.open_file));
                    } else {
                        uri = Uri.fromFile(file);
                        OpenFileIntent.setDataAndType(uri, ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position)));
                        openFile = Intent.createChooser(OpenFileIntent, getString(R.string.open_file));
                    }

                    // Start intent with this code
                    if (getPackageManager().queryIntentActivities(openFile, 0).size() > 0) {
                        // confirmSettings is called before the file opens; the file is opened
                        // either way.
                        if(settings.shouldPromptOnOpen()){
                            confirmSettings();
                        }
                        startActivity(openFile);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            } );

            action_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File f = new File(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFilePath());
                    Uri u;
                    Intent share;
                    if (Build.VERSION.SDK_INT>=24) {
                        u = FileProvider.getUriForFile(MainActivity.this, "" + getPackageName()+".fileprovider", f);
                        m builder = m.a(MainActivity.this);
                        builder.a(new String[] {" "
                                , " ", });
                        builder.a(u);
                        share = builder.a();
                        share.setType(ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position)));
                        share.putExtra(Intent.EXTRA_EMAIL, " ");
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        share = new Intent(Intent.ACTION_SEND);
                        u = Uri.fromFile(f);
                        share.setType(ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position)));
                        share.putExtra(Intent.EXTRA_STREAM, u);
                    }
                    Intent completeAction = Intent.createChooser(share, getString(R.string.complete_action_using));

                    // Start intent with this code
                    if (getPackageManager().queryIntentActivities(completeAction, 0).size() > 0) {
                        startActivity(completeAction);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            } );

            action_rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The options dialog closes before the rename dialog opens.
                    dialog.dismiss();

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    final View customView = inflater.inflate(R.layout.rename_dialog, null);

                    final EditText editText = customView.findViewById(R.id.rename_edittext);
                    // The name without its last extension, e.g. "report.txt" gives "report". The
                    // file name must contain a dot, or substring gets -1 and throws.
                    final String originalFileName = ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileName()
                            .substring(0,ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileName().lastIndexOf('.'));
                    editText.setText(originalFileName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setView(customView);
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    // The positive button gets a null listener here and its real listener after
                    // show(), because getButton returns the button only once the dialog is shown.
                    // This keeps the dialog open when the name is rejected.
                    builder.setPositiveButton(getString(R.string.ok), null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A clash is reported only when the typed name differs from the
                            // current one. Keeping the same name just closes the dialog.
                            if(AnalyticsParams.fileNameExists(editText.getText().toString(), ConversionStore.getInstance(MainActivity.this).getJobs().get(position), MainActivity.this)
                                    && !originalFileName.equals(editText.getText().toString())) {
                                Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                            } else {
                                // An unchanged name closes the dialog without touching the job,
                                // settings or disk.
                                if (!originalFileName.equals(editText.getText().toString())) {
                                    ConversionJob copy = new ConversionJob();
                                    // The old full name is kept for renameJob, and the copy keeps
                                    // the old path so the file on disk can still be found after
                                    // the job is changed.
                                    String originalStorage = ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileName();
                                    AnalyticsParams.copyJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position), copy);
                                    File originalFile = new File(copy.getFilePath());
                                    // The new name is the typed text plus the job's extension,
                                    // e.g. "summary" plus that extension.
                                    ConversionStore.getInstance(MainActivity.this).getJobs().get(position).setFileName(editText.getText().toString()
                                            + ConversionRunner.getExtension(ConversionStore.getInstance(MainActivity.this).getJobs().get(position)));

                                    File updatedDirectory = ConversionRunner.getOutputDirectory(MainActivity.this);

                                    if (updatedDirectory != null) {
                                        File updatedFile = new File(updatedDirectory, ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileName());

                                        ConversionStore.getInstance(MainActivity.this).getJobs().get(position).setFilePath(updatedFile.getPath());

                                        // A remote id of a single space selects renameJob, which
                                        // also receives the old file name. Any other id is saved
                                        // with updateJob.
                                        if(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getRemoteId().equals(" ")){
                                            settings.renameJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position), originalStorage);
                                        } else {
                                            settings.updateJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                                        }

                                        // Rename the file
                                        originalFile.renameTo(updatedFile);

                                        // Both paths are scanned so the media index picks up the
                                        // new file and drops the old one.
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{updatedFile.getPath()}, new String[]{ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position))}, null);
                                        MediaScannerConnection.scanFile(MainActivity.this, new String[]{originalFile.getPath()}, new String[]{ConversionRunner.getMimeType(ConversionStore.getInstance(MainActivity.this).getJobs().get(position))}, null);

                                        // Update the UI to show this new changed file

                                        updateUI2();
                                    } else {
                                        Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Reached only when the name is accepted, so a clash leaves the
                                // dialog open for another try.
                                dialog.dismiss();
                            }
                        }
                    } );
                }
            } );

            action_remove_from_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(ConversionStore.getInstance(MainActivity.this).getJobs().size() > 0) {
                        // Finished jobs are removed from settings with removeJob, unlike the other
                        // statuses, which use removeInactiveJob.
                        settings.removeJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position));
                        ConversionStore.getInstance(MainActivity.this).getJobs().remove(position);
                    }

                    updateUI2();

                    dialog.dismiss();
                }
            } );

            action_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Add the object to a new array list for backups
                    final ArrayList backup = AnalyticsParams.copyList(ConversionStore.getInstance(MainActivity.this).getJobs());

                    final ConversionJob deletedFile = new ConversionJob();

                    // The job is copied before the list removal because position then refers to
                    // the next entry.
                    AnalyticsParams.copyJob(ConversionStore.getInstance(MainActivity.this).getJobs().get(position), deletedFile);
                    ConversionStore.getInstance(MainActivity.this).getJobs().remove(position);
                    // The settings entry goes right away and undo re-adds it. The file on disk
                    // stays until the snackbar is dismissed.
                    settings.removeJob(deletedFile);

                    updateUI2();

                    Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                    snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ConversionStore.getInstance(MainActivity.this).setJobs(backup);
                            settings.addJob(deletedFile);
                            updateUI2();
                        }
                    } );

                    snackbar.show();

                    final File file = new File(deletedFile.getFilePath());
                    // The file is deleted and its settings entry removed only when the snackbar
                    // closes for any reason other than its undo action. That includes timeout,
                    // swipe or being replaced.
                    snackbar.a(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // Delete the file for good unless the user tapped undo
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                file.delete();
                                settings.removeJob(deletedFile);
                                try {
                                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{ConversionRunner.getMimeType(deletedFile)}, null);
                                } catch (IndexOutOfBoundsException e) {
                                    // Nothing to scan
                                }
                            }
                        }
                    } );

                    dialog.dismiss();
                }
            } );

            action_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The options dialog closes before the details dialog opens.
                    dialog.dismiss();

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    final View customView = inflater.inflate(R.layout.details_dialog, null);

                    TextView details_file_name = customView.findViewById(R.id.details_file_name);
                    TextView details_file_size = customView.findViewById(R.id.details_file_size);
                    TextView details_file_path = customView.findViewById(R.id.details_file_path);
                    TextView details_last_modified = customView.findViewById(R.id.details_last_modified);

                    // All four values are read from the current list entry at position when the
                    // dialog is built.
                    details_file_name.setText(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileName());
                    details_file_size.setText(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFileSize());

                    details_file_path.setText(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getFilePath());

                    details_last_modified.setText(ConversionStore.getInstance(MainActivity.this).getJobs().get(position).getLastModified());

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setView(customView);
                    builder.setPositiveButton(getString(R.string.ok), null);
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // OK only closes the details dialog; nothing is saved.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    } );
                }
            } );
        }
    }

}
