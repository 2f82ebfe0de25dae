package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingHelper;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private LinearLayout bannerLayout = null;
    private LinearLayout scanDocFabLayout = null;

    private ImageView logoView = null;
    private ImageView addButton = null;

    private TextView desriptionText = null;
    private TextView cloudFilesLabel = null;
    private TextView fabLabel3 = null;

    private FrameLayout adContainer = null;
    private LinearLayout headerLayout = null;

    private FrameLayout cloudFilesButton = null;
    private FrameLayout fabRow3Container = null;

    private FrameLayout fabAnimated = null;
    private CoordinatorLayout coordinatorLayout = null;

    private FrameLayout contentFrame = null;

    private FirebaseAnalytics analytics = null;

    private com.google.firebase.remoteconfig.a_2 remoteConfig = null;

    private AppSettings settings = null;

    private boolean allowMultiple = false;
    private boolean cameraAllowed = false;
    private boolean fabOpen = false;
    private boolean fabShowing = false;
    private boolean animating = false;
    private boolean billingReady = false;
    private boolean sortByDate = false;

    private Uri fileUri = null;
    private ArrayList<ConversionJob> selectedFiles = null;

    private BillingHelper billingHelper = null;

    private AlertDialog firstDialog = null;
    private AlertDialog secondDialog = null;
    private AlertDialog progressDialog = null;

    private static boolean openCvLoaded = false;

    private int retryCount = 0;

    /**
     * Opens the add menu when fabShowing is false and closes it otherwise. Calls made while
     * animating is true are ignored, so taps during an open or close animation are dropped rather
     * than queued.
     */
    public void toggleAddMenu() {

        if (!animating) {

            if (!fabShowing) {

                // Set before any animator starts so that a second tap inside the animation window
                // is ignored. Only the delayed runnable posted at the end of this branch clears
                // it.
                animating = true;
                fabOpen = true;

                ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(logoView, "rotation", 0, 135);
                rotateAnimation.setDuration(150);
                rotateAnimation.start();

                // Dims the banner behind the open menu. Full opacity comes back only in the close
                // runnable, and only when there are no conversions.
                bannerLayout.setAlpha(0.25f);
                cloudFilesButton.setVisibility(View.VISIBLE);
                adContainer.setVisibility(View.VISIBLE);

                desriptionText.setVisibility(View.VISIBLE);
                cloudFilesLabel.setVisibility(View.VISIBLE);

                // The scanner row is shown only when openCvLoaded is set, and every later scanner
                // step checks the same flag, so the row never appears half set up.
                if (openCvLoaded) {
                    fabRow3Container.setVisibility(View.VISIBLE);
                    fabLabel3.setVisibility(View.VISIBLE);
                    scanDocFabLayout.setVisibility(View.VISIBLE);
                }

                // Click listeners are attached on every open and cleared in the close runnable, so
                // hidden buttons do not react to touches.
                cloudFilesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent launchIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        launchIntent.addCategory(Intent.CATEGORY_OPENABLE);

                        // Multiple selection is requested when either flag is set, but the
                        // wildcard type is used only with all-format support.
                        if (settings.allowsMultipleFiles() || settings.supportsAllFormats()) {
                            launchIntent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        if (settings.supportsAllFormats()) {
                            launchIntent.setType("*/*");
                        } else {
                            launchIntent.setType("application/pdf");
                        }

                        // Starting the picker only when an activity resolves avoids an
                        // ActivityNotFoundException. Without a handler the user gets a toast
                        // instead.
                        PackageManager manager = getPackageManager();
                        List<ResolveInfo> infos = manager.queryIntentActivities(launchIntent, 0);
                        if (infos.size() > 0) {
                            startActivityForResult(launchIntent, 101);
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }

                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Cloud files"));

                        analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Cloud files", null, null));
                    }
                });

                if (openCvLoaded) {
                    fabRow3Container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Camera permission must be granted at runtime only from API 23 on.
                            // Older versions grant it at install, so they start the scanner
                            // directly.
                            if (Build.VERSION.SDK_INT >= 23) {

                                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                    Intent scannerIntent = new Intent(MainActivity.this, ScannerActivity.class);
                                    startActivity(scannerIntent);

                                    Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                            .putCustomAttribute("Doc input", "Scanner"));

                                    analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Scanner", null, null));

                                } else {

                                    View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.camera_dialog_info, null);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setView(dialogView);
                                    builder.setPositiveButton(getString(R.string.ok_i_understand), null);
                                    final AlertDialog dialog = builder.create();
                                    // The dialog cannot be dismissed by back or by an outside tap,
                                    // so the permission request is reached only through its
                                    // button.
                                    dialog.setCancelable(false);
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.show();

                                    // getButton returns the button only after show(), so this
                                    // listener replaces the null one given to the builder.
                                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Request code 206 tags the camera permission result.
                                            // This path requests the permission only and does not
                                            // start the scanner.
                                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 206);
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            } else {

                                Intent scannerIntent = new Intent(MainActivity.this, ScannerActivity.class);
                                startActivity(scannerIntent);

                                Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                        .putCustomAttribute("Doc input", "Scanner"));

                                analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Scanner", null, null));
                            }
                        }
                    });
                }

                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (settings.supportsAllFormats()) {
                            Intent launchIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            launchIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Unlike the cloud button, this picker is limited to content stored on
                            // the device.
                            launchIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                            if (settings.allowsMultipleFiles() || settings.supportsAllFormats()) {
                                launchIntent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }

                            if (settings.supportsAllFormats()) {
                                launchIntent.setType("*/*");
                            } else {
                                launchIntent.setType("application/pdf");
                            }

                            PackageManager manager = MainActivity.this.getPackageManager();
                            List<ResolveInfo> infos = manager.queryIntentActivities(launchIntent, 0);
                            if (infos.size() > 0) {
                                startActivityForResult(launchIntent, 101);
                            } else {
                                Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                            }

                        } else {

                            // Without all-format support, device files go through
                            // FileChooserListActivity, and its result comes back under request
                            // code 104 instead of 101.
                            final Intent filesIntent = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(filesIntent, 104);

                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Device files"));

                            analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Device files", null, null));
                        }
                    }
                });

                // These zero-duration animators snap each view to scale 0, so the staggered grow
                // that follows starts from nothing. The same holders are shared by every view.
                PropertyValuesHolder scaleXHolder1 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
                PropertyValuesHolder scaleYHolder1 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);

                ObjectAnimator adCardButtonsAnimator = ObjectAnimator.ofPropertyValuesHolder(adContainer, scaleXHolder1, scaleYHolder1);
                adCardButtonsAnimator.setDuration(0);
                adCardButtonsAnimator.setStartDelay(0);
                adCardButtonsAnimator.start();

                ObjectAnimator descAnimator = ObjectAnimator.ofPropertyValuesHolder(desriptionText, scaleXHolder1, scaleYHolder1);
                descAnimator.setDuration(0);
                descAnimator.setStartDelay(0);
                descAnimator.start();

                ObjectAnimator cloudButtonsAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesButton, scaleXHolder1, scaleYHolder1);
                cloudButtonsAnimator.setDuration(0);
                cloudButtonsAnimator.setStartDelay(0);
                cloudButtonsAnimator.start();

                ObjectAnimator cloudLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesLabel, scaleXHolder1, scaleYHolder1);
                cloudLabelAnimator.setDuration(0);
                cloudLabelAnimator.setStartDelay(0);
                cloudLabelAnimator.start();

                if (openCvLoaded) {
                    ObjectAnimator scannerButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(fabRow3Container, scaleXHolder1, scaleYHolder1);
                    scannerButtonAnimator.setDuration(0);
                    scannerButtonAnimator.setStartDelay(0);
                    scannerButtonAnimator.start();

                    ObjectAnimator scannerLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(fabLabel3, scaleXHolder1, scaleYHolder1);
                    scannerLabelAnimator.setDuration(0);
                    scannerLabelAnimator.setStartDelay(0);
                    scannerLabelAnimator.start();
                }

                // Each grow takes 200 ms. Cloud row and label start at 80 ms, the device row and
                // description at 140 ms, and the scanner row at 200 ms.
                PropertyValuesHolder scaleXHolder2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f);
                PropertyValuesHolder scaleYHolder2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f);

                ObjectAnimator cloudButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesButton, scaleXHolder2, scaleYHolder2);
                cloudButtonAnimator.setDuration(200);
                cloudButtonAnimator.setStartDelay(80);
                cloudButtonAnimator.start();

                ObjectAnimator cloudLabelAnimator1 = ObjectAnimator.ofPropertyValuesHolder(cloudFilesLabel, scaleXHolder2, scaleYHolder2);
                cloudLabelAnimator1.setDuration(200);
                cloudLabelAnimator1.setStartDelay(80);
                cloudLabelAnimator1.start();

                ObjectAnimator adCardButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(adContainer, scaleXHolder2, scaleYHolder2);
                adCardButtonAnimator.setDuration(200);
                adCardButtonAnimator.setStartDelay(140);
                adCardButtonAnimator.start();

                ObjectAnimator descAnimator1 = ObjectAnimator.ofPropertyValuesHolder(desriptionText, scaleXHolder2, scaleYHolder2);
                descAnimator1.setDuration(200);
                descAnimator1.setStartDelay(140);
                descAnimator1.start();

                if (openCvLoaded) {
                    ObjectAnimator scannerButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(fabRow3Container, scaleXHolder2, scaleYHolder2);
                    scannerButtonAnimator.setDuration(200);
                    scannerButtonAnimator.setStartDelay(200);
                    scannerButtonAnimator.start();

                    ObjectAnimator scannerLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(fabLabel3, scaleXHolder2, scaleYHolder2);
                    scannerLabelAnimator.setDuration(200);
                    scannerLabelAnimator.setStartDelay(200);
                    scannerLabelAnimator.start();
                }

                final Handler toggleHandler = new Handler(this.getMainLooper());

                final Runnable toggleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                    }
                };

                // Wait for the staggered open animations to finish
                if (openCvLoaded) {
                    if (settings.supportsAllFormats()) {
                        // With the scanner row, the last grow ends at 200 + 200 = 400 ms, so a 440
                        // ms release leaves 40 ms of slack. Without it, the device row ends at 140
                        // + 200 = 340 ms.
                        toggleHandler.postDelayed(toggleRunnable, 440);
                    } else {
                        toggleHandler.postDelayed(toggleRunnable, 380);
                    }
                } else {
                    if (settings.supportsAllFormats()) {
                        toggleHandler.postDelayed(toggleRunnable, 380);
                    } else {
                        toggleHandler.postDelayed(toggleRunnable, 320);
                    }
                }

            } else {
                // Rotates the logo back from 135 to 0 degrees over the same 150 ms used to open.
                ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(logoView, "rotation", 135, 0);
                rotateAnimation.setDuration(150);
                rotateAnimation.start();

                animating = true;

                // Rows close in the reverse order of opening. With the scanner, the order is
                // scanner at 60 ms, device at 120 ms and cloud at 180 ms. Without it, the order is
                // device at 60 ms and cloud at 120 ms.
                PropertyValuesHolder scaleXHolder2 = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
                PropertyValuesHolder scaleYHolder2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);

                if (openCvLoaded) {
                    ObjectAnimator scannerButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(fabRow3Container, scaleXHolder2, scaleYHolder2);
                    scannerButtonAnimator.setDuration(200);
                    scannerButtonAnimator.setStartDelay(60);
                    scannerButtonAnimator.start();

                    ObjectAnimator scannerLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(fabLabel3, scaleXHolder2, scaleYHolder2);
                    scannerLabelAnimator.setDuration(200);
                    scannerLabelAnimator.setStartDelay(60);
                    scannerLabelAnimator.start();

                    ObjectAnimator adCardButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(adContainer, scaleXHolder2, scaleYHolder2);
                    adCardButtonAnimator.setDuration(200);
                    adCardButtonAnimator.setStartDelay(120);
                    adCardButtonAnimator.start();

                    ObjectAnimator descAnimator = ObjectAnimator.ofPropertyValuesHolder(desriptionText, scaleXHolder2, scaleYHolder2);
                    descAnimator.setDuration(200);
                    descAnimator.setStartDelay(120);
                    descAnimator.start();

                    ObjectAnimator cloudButtonsAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesButton, scaleXHolder2, scaleYHolder2);
                    cloudButtonsAnimator.setDuration(200);
                    cloudButtonsAnimator.setStartDelay(180);
                    cloudButtonsAnimator.start();

                    ObjectAnimator cloudLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesLabel, scaleXHolder2, scaleYHolder2);
                    cloudLabelAnimator.setDuration(200);
                    cloudLabelAnimator.setStartDelay(180);
                    cloudLabelAnimator.start();

                } else {
                    ObjectAnimator adCardButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(adContainer, scaleXHolder2, scaleYHolder2);
                    adCardButtonAnimator.setDuration(200);
                    adCardButtonAnimator.setStartDelay(60);
                    adCardButtonAnimator.start();

                    ObjectAnimator descAnimator = ObjectAnimator.ofPropertyValuesHolder(desriptionText, scaleXHolder2, scaleYHolder2);
                    descAnimator.setDuration(200);
                    descAnimator.setStartDelay(60);
                    descAnimator.start();

                    ObjectAnimator cloudButtonsAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesButton, scaleXHolder2, scaleYHolder2);
                    cloudButtonsAnimator.setDuration(200);
                    cloudButtonsAnimator.setStartDelay(120);
                    cloudButtonsAnimator.start();

                    ObjectAnimator cloudLabelAnimator = ObjectAnimator.ofPropertyValuesHolder(cloudFilesLabel, scaleXHolder2, scaleYHolder2);
                    cloudLabelAnimator.setDuration(200);
                    cloudLabelAnimator.setStartDelay(120);
                    cloudLabelAnimator.start();
                }

                final Handler toggleHandler = new Handler(this.getMainLooper());

                final Runnable toggleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the shrink animations have finished. It hides the rows, drops
                        // their listeners and clears animating and fabOpen so the menu can be
                        // toggled again.
                        adContainer.setOnClickListener(null);
                        cloudFilesButton.setOnClickListener(null);
                        fabLabel3.setOnClickListener(null);

                        adContainer.setVisibility(View.GONE);
                        cloudFilesButton.setVisibility(View.GONE);

                        fabRow3Container.setVisibility(View.GONE);

                        animating = false;
                        fabOpen = false;

                        // A null list counts the same as an empty one. Only then are the banner,
                        // add button and header shown and made clickable. Otherwise all three lose
                        // their listeners and the banner is hidden.
                        if (ConversionStore.getInstance(MainActivity.this).getConversions() == null || ConversionStore.getInstance(MainActivity.this).getConversions().size() == 0) {

                            bannerLayout.setVisibility(View.VISIBLE);
                            bannerLayout.setAlpha(1.0f);
                            bannerLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    collapseMenu();
                                }
                            });

                            addButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    toggleAddMenu();
                                }
                            });

                            // The header leads to SupportedConversions, so it is shown only with
                            // all-format support.
                            if (settings.supportsAllFormats()) {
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
                        } else {
                            bannerLayout.setVisibility(View.GONE);
                            addButton.setOnClickListener(null);
                            headerLayout.setOnClickListener(null);
                        }
                    }
                };

                // Wait for the staggered close animations to finish
                if (settings.supportsAllFormats()) {
                    if (openCvLoaded) {
                        // With the scanner, the last shrink ends at 180 + 200 = 380 ms. Without
                        // it, the last shrink ends at 120 + 200 = 320 ms.
                        toggleHandler.postDelayed(toggleRunnable, 440);
                    } else {
                        toggleHandler.postDelayed(toggleRunnable, 380);
                    }
                } else {
                    if (openCvLoaded) {
                        toggleHandler.postDelayed(toggleRunnable, 380);
                    } else {
                        toggleHandler.postDelayed(toggleRunnable, 320);
                    }
                }
            }

            // fabShowing flips at once, but fabOpen is cleared only when the close runnable runs.
            // The two flags disagree for up to 440 ms after a close.
            fabShowing = !fabShowing;
        }
    }

    public void confirmSettings() {
        settings.setConfirmed(true);
    }

    // Routes the selected files to the conversion flow that fits their extension
    public void routeByExtension(String extension) {

        if (settings.supportsAllFormats()) {
            // Matches only fully lowercase or fully uppercase extensions, so a value like "Jpg"
            // falls through to isSupportedExtension. An extension matched by no branch leaves the
            // call with no effect.
            if (extension.equals("jpg") || extension.equals("jpg".toUpperCase())
                    || extension.equals("png") || extension.equals("png".toUpperCase())
                    || extension.equals("jpeg") || extension.equals("jpeg".toUpperCase())
                    || extension.equals("gif") || extension.equals("gif".toUpperCase())
                    || extension.equals("tiff") || extension.equals("tiff".toUpperCase())
                    || extension.equals("tif") || extension.equals("tif".toUpperCase())) {
                showImageConversionDialog();
            } else if (extension.equals("pdf") || extension.equals("pdf".toUpperCase())) {
                showConversionTypeDialog();
            } else if (extension.equals("pub") || extension.equals("pub".toUpperCase())) {
                showPubConversionDialog();
            } else if (extension.equals("xps") || extension.equals("xps".toUpperCase())) {
                showXpsConversionDialog();
            } else if (isSupportedExtension(extension, false)) {
                showConversionTypeDialog2();
            }
        } else {
            // Without all-format support, every selected file is set to PDF2TXT whatever its
            // extension. Processing starts only when the purchase is recorded, and otherwise the
            // purchase dialog is shown.
            for (int i = 0; i < selectedFiles.size(); i++) {
                selectedFiles.get(i).setConversionType("PDF2TXT");
                selectedFiles.get(i).setSelectedConversionType("PDF2TXT");
            }

            if (settings.isPurchased()) {
                processSelectedFiles();
            } else {
                showPurchaseDialog();
            }
        }
    }


    /**
     * Builds selectedFiles from a picker result and routes them by extension. A null intent leaves
     * the list empty and shows nothing.
     */
    public void handleSelection(Intent intent) {

        // Cleared first so files from an earlier pick never mix with this one, even when the new
        // intent is null.
        selectedFiles.clear();

        if (intent != null) {

            ClipData clip = intent.getClipData();

            if (clip != null) {

                // Pickers that allow multiple selection return their URIs in ClipData. File info
                // is loaded only when exactly one item came back.
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (clip.getItemCount() == 1) {
                        loadFileInfo(uri);
                        fileUri = uri;
                    }
                    // createConversion can return null, and such items are skipped. The list can
                    // therefore be shorter than the number of picked items.
                    ConversionJob conversion = createConversion(uri, false);
                    if (conversion != null) {
                        selectedFiles.add(conversion);
                    }
                    // When allowMultiple is false, only the first item is kept and the rest of the
                    // clip is ignored.
                    if (i == 0 && !allowMultiple) {
                        fileUri = uri;
                        break;
                    }
                }
            } else {

                // A single-item result carries its URI in getData rather than in ClipData.
                fileUri = intent.getData();

                loadFileInfo(fileUri);

                ConversionJob conversion = createConversion(fileUri, false);
                if (conversion != null) {
                    selectedFiles.add(conversion);
                }
            }

            // The limit is inclusive: 100 files proceed, but 101 show the toast and nothing is
            // routed.
            if (selectedFiles.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
            } else if (selectedFiles.size() > 0 && selectedFiles.get(0).getExtension() != null) {
                String extension = selectedFiles.get(0).getExtension();
                for (int i = 1; i < selectedFiles.size(); i++) {
                    // Each file whose extension differs from the first shows a toast, yet routing
                    // still goes ahead with the first file's extension.
                    if (!extension.equals(selectedFiles.get(i).getExtension())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                    }
                }
                routeByExtension(extension);
            } else {
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
            }
        }


    }



}
