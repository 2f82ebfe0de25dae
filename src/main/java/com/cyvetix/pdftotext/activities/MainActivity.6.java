package com.cyvetix.pdftotext.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.conversion.core.runner.ConversionRunner;
import app.conversion.service.ConversionScheduler;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.model.FileListAdapter;
import com.cyvetix.pdftotext.pdfCreation.PDFCreationJob;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.File;
import java.util.ArrayList;

/**
 * Main screen: the job list, the add menu, the rating dialog and the dialogs that pick a
 * conversion for the files in selectedFiles.
 */
public class MainActivity extends AppCompatActivity
{

    private LinearLayout bannerLayout;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout headerLayout;
    private ImageView addButton;
    private TextView descriptionText;
    private ImageView logoView;
    private FirebaseAnalytics analytics;
    private BillingManager billingHelper;
    private AlertDialog draftDialog, progressDialog, secondDialog;
    private String fileName;
    private RecyclerView recyclerView;
    private  FrameLayout fabAnimated, fabRow3Container, cloudFilesButton, adContainer;
    private TextView fabLabel3, cloudFilesLabel;
    private ArrayList<String> pendingPaths;
    private boolean fabShowing;
    private boolean fabOpen;
    private boolean sortByDate;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;

    private ArrayList<ConversionJob> selectedFiles;
    private AppSettings settings;
    private boolean cameraAllowed = false;
    private int retryCount = 0;



    /**
     * Does nothing unless settings.shouldShowRateDialog() allows it. Each of the four options
     * dismisses the dialog itself, because the layout has no standard buttons.
     */
    public void showRateDialog(){
        if(settings.shouldShowRateDialog()) {

            View lView = LayoutInflater.from(this).
                    inflate(R.layout.rate_us_layout2, null);
            final LinearLayout rateAble2Doc = (LinearLayout) lView.findViewById(R.id.rate_able2doc);
            final LinearLayout contactSupportRate = (LinearLayout) lView.findViewById(R.id.contact_support_rate_dialog);
            final LinearLayout noThanks = (LinearLayout) lView.findViewById(R.id.no_thanks);
            final LinearLayout remindMeLater = (LinearLayout) lView.findViewById(R.id.rate_remind_me_later);
            AlertDialog.Builder lBuilder;
            lBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            lBuilder.setView(lView);

            final AlertDialog rateDialog = lBuilder.show();
            // progressDialog now refers to the rate dialog, replacing whatever that field held
            // before.
            progressDialog =rateDialog;

            // Assign actions to descriptions and buttons in the dialog.

            rateAble2Doc.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {


                    final Intent emailIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.cyvetix.pdftotext")), getString(R.string.complete_action_using));

                    // An intent with no matching activity would make startActivity throw
                    // ActivityNotFoundException, so a toast is shown instead.
                    final boolean safeToSend = getPackageManager().queryIntentActivities(emailIntent, 0).size() > 0;

                    if (safeToSend) {
                        startActivity(emailIntent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    // Rating and "no thanks" both call setRatingDone(false). "Remind me later" and
                    // contacting support leave the setting unchanged.
                    settings.setRatingDone(false);
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (UI)", "Successful download"));
                    analytics.logEvent("A_Rate_and_recommend_app", AnalyticsParams.createEventParams("Rate_UI", "Successful download", null, null));
                    rateDialog.dismiss();
                }
            });


            contactSupportRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String url = "mailto:" + Uri.encode("support@app.example");
                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});

                    // The subject's trailing punctuation depends on the tier: "..." for paid
                    // users, "." for trial users and none for everyone else.
                    if (settings.isPaidUser()) {
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                    } else if (settings.isTrialUser()){
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                    }else {
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                    }

                    final Intent chooser = Intent.createChooser(emailIntent, getString(R.string.contact_us_via));
                    final boolean safeToSend = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    if (safeToSend) {
                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    rateDialog.dismiss();
                }

            });


            noThanks.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    settings.setRatingDone(false);
                    rateDialog.dismiss();
                }
            });


            remindMeLater.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // Only closes the dialog, so shouldShowRateDialog decides again on the next
                    // call.
                    rateDialog.dismiss();
                }
            });
        }

    }


    /**
     * Shows the dialog for converting the selected files to PDF.
     */

    public void showConversionTypeDialog2(){

        // Requires at least one entry in selectedFiles. The icon, the title and the conversion
        // type all come from the first file.
        final View lView = LayoutInflater.from(this).
                inflate(R.layout.conversion_type_dialog_2pdf, null);
        final LinearLayout wordConversion = (LinearLayout)lView.findViewById(R.id.word_conversion);
        ImageView conversionIcon = (ImageView)lView.findViewById(R.id.input_conversion_icon);
        ImageView conversionCheckIcon = (ImageView)lView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView conversionLockIcon = (ImageView)lView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView conversionPriceText = (TextView)lView.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversionTitleText = (TextView)lView.findViewById(R.id.conversion_type_text);
        TextView conversionSubtitle = (TextView) lView.findViewById(R.id.conversion_type_subtitle);

        conversionIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), AnalyticsParams.getIconResId(selectedFiles.get(0))));
        conversionTitleText.setText(AnalyticsParams.getTitle(selectedFiles.get(0), MainActivity.this));


        AlertDialog.Builder lBuilder;
        lBuilder = new AlertDialog.Builder(MainActivity.this);
        lBuilder.setView(lView);

        final AlertDialog dialog2 = lBuilder.create();
        dialog2.show();

            // The unlocked state is shown every time. There is no branch for a locked conversion
            // here.
            conversionCheckIcon.setVisibility(View.VISIBLE);
            conversionLockIcon.setVisibility(View.GONE);
            conversionPriceText.setVisibility(View.GONE);
            conversionSubtitle.setText(getString(R.string.unlocked_conversion));


            wordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setTargetFormat("2PDF");
                    // Every file gets the conversion type derived from the first file, not from
                    // its own entry.
                    selectedFiles.get(i).setConversionType(AnalyticsParams.getConversionType(selectedFiles.get(0)));
                }
                processSelectedFiles();
                dialog2.dismiss();
                    // This runs even when processSelectedFiles rejected the files, so the list is
                    // refreshed either way.
                    updateUI2();


            }
        });

    }

    /**
     * Shows the conversion choices for XPS files and starts the chosen conversion.
     */

    public void showXpsConversionDialog(){

        final View lView = LayoutInflater.from(this).
                inflate(R.layout.conversion_type_dialog_for_xps, null);
        final LinearLayout xps2pdfConversion = lView.findViewById(R.id.xps_to_pdf_conversion);
        final LinearLayout xps2wordConversion = lView.findViewById(R.id.xps_to_word_conversion);
        final LinearLayout xps2excelConversion = lView.findViewById(R.id.xps_to_excel_conversion);
        final LinearLayout xps2pptConversion = lView.findViewById(R.id.xps_to_powerpoint_conversion);

        AlertDialog.Builder lBuilder;
        lBuilder = new AlertDialog.Builder(MainActivity.this);
        lBuilder.setView(lView);
        final AlertDialog dialog2 = lBuilder.create();
        dialog2.show();

        xps2pdfConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < selectedFiles.size(); i++) {
                    // For XPS input, the target format and the conversion type are set to the same
                    // string.
                    selectedFiles.get(i).setTargetFormat("XPS2PDF");
                    selectedFiles.get(i).setConversionType("XPS2PDF");
                }
                processSelectedFiles();
                dialog2.dismiss();
                updateUI2();
            }
        });

        xps2wordConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setTargetFormat("XPS2DOC");
                    selectedFiles.get(i).setConversionType("XPS2DOC");
                }
                processSelectedFiles();
                dialog2.dismiss();
                updateUI2();
            }
        });

        xps2excelConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setTargetFormat("XPS2XLS");
                    selectedFiles.get(i).setConversionType("XPS2XLS");
                }
                processSelectedFiles();
                dialog2.dismiss();
                updateUI2();
            }
        });

        xps2pptConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setTargetFormat("XPS2PPT");
                    selectedFiles.get(i).setConversionType("XPS2PPT");
                }
                processSelectedFiles();
                dialog2.dismiss();
                updateUI2();
            }
        });

    }

    /**
     * Helper method called to start the upload and conversion process
     */

    public void processSelectedFiles(){

        // Without a connection nothing is queued and no state changes.
        if(!AnalyticsParams.isConnected(getApplicationContext())) {
            Toast.makeText(MainActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }else {
            if (selectedFiles != null && selectedFiles.size() > 0) {

                // Only the first file's operation and extension are checked, and they choose the
                // path for the whole selection.
                if (selectedFiles.get(0).getOperation() == null || selectedFiles.get(0).getExtension() == null) {
                    Toast.makeText(MainActivity.this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                } else {
                    // These flags are set before any job is queued, on both the PDF-creation path
                    // and the direct-upload path.
                    settings.setProcessing(false);
                    settings.setUploadPending(true);

                    // Images that are not PDFs are first turned into a PDF.
                    if (selectedFiles.get(0).getOperation().equals("IMAGE_TO_TEXT") || selectedFiles.get(0).getOperation().equals("IMAGE_TO_PDF")) {

                        // An image selection whose first file is already a PDF skips PDF creation
                        // and is queued like any other job.
                        if (selectedFiles.get(0).getExtension().equals("pdf")) {
                            for (int i = 0; i < selectedFiles.size(); i++) {
                                // Each file goes into four places: the store's job list and queue,
                                // and the settings' pending and job lists. A file selected twice
                                // is added twice.
                                ConversionStore.getInstance(MainActivity.this).getJobs().add(selectedFiles.get(i));
                                ConversionStore.getInstance(MainActivity.this).getQueue().add(selectedFiles.get(i));
                                settings.addPendingJob(selectedFiles.get(i));
                                settings.addJob(selectedFiles.get(i));
                            }
                            // Upload work is scheduled once, after the whole selection has been
                            // queued.
                            ConversionScheduler.scheduleUploadWork();
                        } else {
                            PDFCreationJob.startJob(MainActivity.this, 1, 2, 1);
                        }
                    } else {
                        for (int i = 0; i < selectedFiles.size(); i++) {
                            ConversionStore.getInstance(MainActivity.this).getJobs().add(selectedFiles.get(i));
                            ConversionStore.getInstance(MainActivity.this).getQueue().add(selectedFiles.get(i));
                            settings.addPendingJob(selectedFiles.get(i));
                            settings.addJob(selectedFiles.get(i));
                        }
                        ConversionScheduler.scheduleUploadWork();
                    }
                    // The banner is hidden right away; updateUI2 then shows it again only if the
                    // job list is empty.
                    bannerLayout.setVisibility(View.GONE);
                    updateUI2();
                }
            }else{
                Toast.makeText(MainActivity.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refreshes the stored counts, the job list and the empty-list views.
     */

    public void updateUI2(){

        // Copies the counts kept in settings into ConversionStore. The queue count is taken from
        // settings.getCompletedCount().
        Crashlytics.log("MainActivity updateUI()");
        settings.getJobCount();
        ConversionStore.getInstance(this).setJobCount(settings.getJobCount());
        ConversionStore.getInstance(this).setQueueCount(settings.getCompletedCount());
        ConversionStore.getInstance(this).setFailedCount(settings.getFailedCount());
        ConversionStore.getInstance(this).setPendingCount(settings.getPendingCount());
        if(sortByDate){
            AnalyticsParams.logUploadStarted(ConversionStore.getInstance(this).getJobs());
        }else{
            AnalyticsParams.logUploadFinished(ConversionStore.getInstance(this).getJobs());
        }

        // A new adapter is built on every call, so the list always shows the store's current job
        // list.
        FileListAdapter lAdapter = new FileListAdapter(MainActivity.this,ConversionStore.getInstance(this).getJobs(), this);
        recyclerView.setAdapter(lAdapter);


        // With jobs present, the add button and the header get no click listener. The header's
        // visibility is left as it was.
        if(ConversionStore.getInstance(this).getJobs() != null && ConversionStore.getInstance(this).getJobs().size() != 0){
            bannerLayout.setVisibility(View.GONE);
            addButton.setOnClickListener(null);
            headerLayout.setOnClickListener(null);
        }else {
            bannerLayout.setVisibility(View.VISIBLE);
            bannerLayout.setAlpha(1f);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAddMenu();
                }
            });

            // The header that links to SupportedConversions is shown only to paid users, and only
            // while the list is empty.
            if (settings.isPaidUser()) {
                headerLayout.setVisibility(View.VISIBLE);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                    }
                });
            } else {
                headerLayout.setVisibility(View.GONE);
            }
        }
    }


        /**
         * Adds an entry to settings for every file in the work directory, but only when folder
         * scanning is enabled. The job count is synced to the store in every case.
         */
        public void checkFilesInDirectory2(){
        Crashlytics.log("MainActivity checkFilesInDirectory()");
        if(settings.isFolderScanEnabled()) {
            final File folder = ConversionRunner.getWorkDirectory(this);
            if (folder != null) {
                final File[] files = folder.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        // Derive the operation from the file extension; later matches win.
                        String operation = null;
                        // The tests use contains(), not an ending match, and each later match
                        // overwrites the earlier ones. For example, "notes.pdf.zip" first matches
                        // ".zip" and then ".pdf", so it ends as "2PDF". "a.docx" matches both
                        // ".docx" and ".doc", and both give "PDF2DOC"; ".xlsx" and ".pptx" behave
                        // the same way.
                        if (files[i].getName().contains(".zip") || files[i].getName().contains(".zip".toUpperCase())) {
                            operation = "ZIP";
                        }

                        // Only all-lowercase and all-uppercase extensions match. "scan.PDF" is
                        // found, but "scan.Pdf" is not.
                        if (files[i].getName().contains(".pdf") || files[i].getName().contains(".pdf".toUpperCase())) {
                            operation = "2PDF";
                        }
                        if (files[i].getName().contains(".jpg") || files[i].getName().contains(".jpg".toUpperCase())) {
                            operation = "PDF2JPEG";
                        }
                        if (files[i].getName().contains(".docx") || files[i].getName().contains(".docx".toUpperCase())) {
                            operation = "PDF2DOC";
                        }
                        if (files[i].getName().contains(".doc") || files[i].getName().contains(".doc".toUpperCase())) {
                            operation = "PDF2DOC";
                        }
                        if (files[i].getName().contains(".xlsx") || files[i].getName().contains(".xlsx".toUpperCase())) {
                            operation = "PDF2XLS";
                        }
                        if (files[i].getName().contains(".xls") || files[i].getName().contains(".xls".toUpperCase())) {
                            operation = "PDF2XLS";
                        }
                        if (files[i].getName().contains(".pptx") || files[i].getName().contains(".pptx".toUpperCase())) {
                            operation = "PDF2PPTX";
                        }
                        if (files[i].getName().contains(".ppt") || files[i].getName().contains(".ppt".toUpperCase())) {
                            operation = "PDF2PPTX";
                        }
                        if (files[i].getName().contains(".dwg") || files[i].getName().contains(".dwg".toUpperCase())) {
                            operation = "PDF2DWG";
                        }
                        // A file with no matching extension is still added, with a null operation.
                        settings.addFileEntry(files[i], operation);
                    }
                }
            }
        }
        ConversionStore.getInstance(this).setJobCount(settings.getJobCount());
    }

    /**
     * Collapse the add menu and show the banner again when there are no jobs.
     */

    public void collapseMenu(){

        // Does nothing while the menu is closed, so calling it repeatedly is harmless.
        if (fabOpen) {
            fabRow3Container.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);
            cloudFilesLabel.setVisibility(View.GONE);
            cloudFilesButton.setVisibility(View.GONE);
            fabLabel3.setVisibility(View.GONE);

            fabShowing = false;
            fabOpen = false;

            // A 1 ms duration makes this an immediate reset of the logo from 135° back to 0°.
            ObjectAnimator anim = ObjectAnimator.ofFloat(logoView, "rotation", 135f, 0f);
            anim.setDuration(1);
            anim.start();

            // The banner comes back only when there are no jobs, matching what updateUI2 does.
            if(ConversionStore.getInstance(this).getJobs() == null || ConversionStore.getInstance(this).getJobs().size() == 0) {
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.setAlpha(1f);
                bannerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The menu is already closed by now, so this click does nothing until the
                        // menu is opened again.
                        collapseMenu();
                    }
                });

            }

        }
    }
}
