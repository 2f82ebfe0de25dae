package com.cyvetix.pdftotext.activities;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.IabHelper;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.pdfCreation.PDFCreationJob;
import com.cyvetix.pdftotext.scanner.ImageScanner;
import com.crashlytics.android.Crashlytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import common.base.analytics.events.EventTracker;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Main screen that hosts the purchase, update, PDF settings and conversion-type dialogs. Each
 * conversion dialog stamps a conversion code and type on every entry of selectedFiles before
 * anything is processed.
 */
public class MainActivity extends AppCompatActivity {
    private TextView descriptionText;
    private LinearLayout headerLayout;
    private ArrayList<ConversionJob> selectedFiles;
    private Uri fileUri;
    private boolean imageToPdf;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    private BillingManager billing;
    private BillingManager secondaryBilling;
    public IabHelper.OnPurchaseFinishedListener consumeFinishedListener;
    private CoordinatorLayout coordinatorLayout;
    private AlertDialog firstDialog;
    private AppSettings settings;
    private AlertDialog secondDialog;
    private LinearLayout bannerLayout;
    private ImageView headerImage;
    private IabHelper billingHelper2;
    private boolean trialMode;
    private IabHelper.QueryInventoryListener iabListener;
    private FrameLayout adContainer;
    private ImageView fabIcon;
    private FrameLayout fabAnimated;
    private TextView cloudFilesLabel;
    private TextView fabLabel;
    /**
     * The defaults of 1 and 1 match what the settings dialog stores for "medium" quality and
     * "letter" page size.
     */
    private int qualityLevel = 1;
    private int pageLimit = 1;

    public void showPurchaseDialog() {
        View purchaseLayout = LayoutInflater.from(this).inflate(R.layout.free_conversion_layout3, null);
        LinearLayout purchaseBtn = (LinearLayout) purchaseLayout.findViewById(R.id.dialog_purchase);
        TextView price = (TextView) purchaseLayout.findViewById(R.id.dialog_purchase_price);
        LinearLayout freeBtn = (LinearLayout) purchaseLayout.findViewById(R.id.dialog_free_conversion);

        if (ConversionStore.getInstance(this).getPrice() != null) {
            price.setText(ConversionStore.getInstance(this).getPrice());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setView(purchaseLayout);
        firstDialog = builder.create();
        // The window background is made transparent so only the inflated layout's own background
        // shows. requireNonNull fails fast if the dialog has no window.
        Objects.requireNonNull(firstDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is shown before the click listeners are attached. Both are set on the main
        // thread, so no click can arrive in between.
        firstDialog.show();

        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The purchase flow is launched only once the helper has finished setup.
                    // Otherwise the inventory query is retried so a later tap can succeed, and the
                    // user is told the service is unavailable.
                    if (billingHelper2 != null && billingHelper2.isSetupDone) {
                        billingHelper2.launchPurchaseFlow(MainActivity.this, billing.getProductId(), 202,
                                consumeFinishedListener, null);
                    } else {
                        if (billingHelper2 != null)
                        billingHelper2.queryInventoryAsync(iabListener);
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed on every path, whether the purchase started or not.
                firstDialog.dismiss();
            }
        });

        freeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventTracker b = new EventTracker(MainActivity.this);
                // The count is read before processSelectedFiles runs, so the event reports the
                // store size at the moment of the choice.
                String count = String.valueOf(ConversionStore.getInstance(MainActivity.this).getItems().size());
                b.track("PDFtoText", settings.getAppVersion(), settings.getDeviceId(), settings.getOsVersion(),
                        "lifetime", settings.getEdition(),"popUpDialog", count, "0", settings.getSource(),
                        settings.getCampaign(), settings.getInstallId());
                // Choosing the free option continues with the selected files as they are.
                processSelectedFiles();
                firstDialog.dismiss();
            }
        });
    }

    public void showImageConversionDialog() {
        View conversion_layout = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_image,null);
        LinearLayout pdfButton = (LinearLayout) conversion_layout.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout wordButton = (LinearLayout) conversion_layout.findViewById(R.id.pub_to_word_conversion);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(conversion_layout);
        final AlertDialog dialog = builder.create();

        dialog.show();

        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code and type are set on all files before the path is chosen, so both the
                // direct path and the crop path see them.
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("2PDF");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_PDF");
                }
                // A single image with a known Uri goes through the crop screen. Several files, or
                // no Uri, are processed directly without cropping.
                if (selectedFiles.size() > 1 || fileUri == null) {
                    processSelectedFiles();
                } else {
                    try {
                        ContentResolver cr = getContentResolver();
                        // A missing or unreadable file is only logged. The crop screen is still
                        // started with the same Uri.
                        InputStream in = cr.openInputStream(fileUri);
                        ImageScanner.process(readAllBytes(in));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    // CropImage starts a separate activity and its result comes back later, so
                    // this flag records which conversion the cropped image belongs to.
                    imageToPdf = true;
                    // The crop output is JPEG at quality 90, and the initial crop window is inset
                    // by 5% of the image on each side.
                    CropImage.activity(fileUri)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .start(MainActivity.this);
                }
                dialog.dismiss();
            }
        });
        wordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("CC-IMG2TXT");
                    selectedFiles.get(i).setConversionType("IMAGE_TO_TEXT");
                }
                if (selectedFiles.size() > 1 || fileUri == null) {
                    processSelectedFiles();
                } else {
                    try {
                        ContentResolver cr = getContentResolver();
                        InputStream in = cr.openInputStream(fileUri);
                        ImageScanner.process(readAllBytes(in));
                    } catch (FileNotFoundException e) {
                        Crashlytics.logException(e);
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                    // Same flow as the PDF button, except the flag records a text conversion. This
                    // dialog does not call updateUI2 on either button.
                    imageToPdf = false;
                    CropImage.activity(fileUri)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .setGuidelinesColor(ContextCompat.getColor(MainActivity.this, R.color.gray_border))
                        .start(MainActivity.this);
                }
                dialog.dismiss();
            }
        });
    }

    public void showNewVersionDialog() {
        View new_version_dialog = LayoutInflater.from(this).inflate(R.layout.new_version_available, null);
        AlertDialog.Builder new_version_dialog_builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
        new_version_dialog_builder.setView(new_version_dialog);
        // "Later" is remembered in settings before the dialog closes.
        new_version_dialog_builder.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, final int i) {
                settings.setUpdateDismissed(true);
                // firstDialog is assigned at creation below, before any button can be pressed, so
                // these handlers close this dialog.
                firstDialog.dismiss();
            }
        });
        new_version_dialog_builder.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                String url = "https://play.google.com/store/apps/details?id=com.cyvetix.pdftotext";
                Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), getString(R.string.complete_action_using));
                // The check runs before starting so that a device with nothing able to open the
                // link gets a message instead of a failed start.
                if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                }
                firstDialog.dismiss();
            }
        });
        firstDialog = new_version_dialog_builder.create();
        firstDialog.show();
    }

    public void showPdfSettingsDialog() {
        View pdf_settings = LayoutInflater.from(this).inflate(R.layout.pdf_settings, null);
        final RadioGroup qualityRadioGroup = (RadioGroup) pdf_settings.findViewById(R.id.radio_group_quality);
        final RadioGroup pageSizeRadioGroup = (RadioGroup) pdf_settings.findViewById(R.id.radio_group_page_size);

        AlertDialog.Builder pdf_settings_builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
        pdf_settings_builder.setView(pdf_settings);
        pdf_settings_builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedId = qualityRadioGroup.getCheckedRadioButtonId();

                // Quality runs opposite to its label: low is 2, medium is 1, and anything else is
                // 0. That includes no checked button, since getCheckedRadioButtonId returns -1 in
                // that case.
                if (selectedId == R.id.radio_button_low)
                    qualityLevel = 2;
                else if (selectedId == R.id.radio_button_medium)
                    qualityLevel = 1;
                else
                    qualityLevel = 0;

                // Page size: cropped part is 0, letter is 1, and anything else, including no
                // checked button, is 2.
                selectedId = pageSizeRadioGroup.getCheckedRadioButtonId();

                if (selectedId == R.id.radio_button_cropped_part)
                    pageLimit = 0;
                else if (selectedId == R.id.radio_button_letter)
                    pageLimit = 1;
                else
                    pageLimit = 2;

                // The chosen values are kept in the fields as well as passed here. Each new dialog
                // is freshly inflated, though, so its radio buttons do not show the stored choice.
                PDFCreationJob.schedule(MainActivity.this, qualityLevel, pageLimit, 1);
            }
        });
        // Cancel leaves qualityLevel and pageLimit unchanged and schedules nothing.
        pdf_settings_builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        firstDialog = pdf_settings_builder.create();
        firstDialog.show();
    }

    public void showConversionTypeDialog() {
        View conversion_layout = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog, null);
        LinearLayout wordButton = (LinearLayout) conversion_layout.findViewById(R.id.word_conversion);
        LinearLayout excelButton = (LinearLayout) conversion_layout.findViewById(R.id.excel_conversion);
        LinearLayout powerPointButton = (LinearLayout) conversion_layout.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageButton = (LinearLayout) conversion_layout.findViewById(R.id.image_conversion);
        LinearLayout autoCadButton = (LinearLayout) conversion_layout.findViewById(R.id.autocad_conversion);
        LinearLayout textButton = (LinearLayout) conversion_layout.findViewById(R.id.text_conversion);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(conversion_layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        wordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For PDF sources the conversion code and type are the same string.
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2DOC");
                    selectedFiles.get(i).setConversionType("PDF2DOC");
                }
                // Order matters: the codes are set, the files are processed, and only then is the
                // dialog closed and the UI refreshed.
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        excelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2XLS");
                    selectedFiles.get(i).setConversionType("PDF2XLS");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        powerPointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2PPTX");
                    selectedFiles.get(i).setConversionType("PDF2PPTX");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2JPEG");
                    selectedFiles.get(i).setConversionType("PDF2JPEG");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        autoCadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2DWG");
                    selectedFiles.get(i).setConversionType("PDF2DWG");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("PDF2TXT");
                    selectedFiles.get(i).setConversionType("PDF2TXT");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
    }

    public void showPubConversionDialog() {
        View conversion_layout = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_pub, null);
        LinearLayout pdfButton = (LinearLayout) conversion_layout.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout wordButton = (LinearLayout) conversion_layout.findViewById(R.id.pub_to_word_conversion);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setView(conversion_layout);
        final AlertDialog dialog = builder.create();
        dialog.show();
        pdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    // "2PDF" is also the code used for image-to-PDF. Only the type ("PUB2PDF"
                    // here, "IMAGE_TO_PDF" there) tells the two apart.
                    selectedFiles.get(i).setConversionCode("2PDF");
                    selectedFiles.get(i).setConversionType("PUB2PDF");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
        wordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < selectedFiles.size(); i++) {
                    selectedFiles.get(i).setConversionCode("CC-PUB2DOC");
                    selectedFiles.get(i).setConversionType("CC-PUB2DOC");
                }
                processSelectedFiles();
                dialog.dismiss();
                updateUI2();
            }
        });
    }
}
