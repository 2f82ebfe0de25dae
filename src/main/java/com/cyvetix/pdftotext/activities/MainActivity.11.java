package com.cyvetix.pdftotext.activities;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.d_2;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.Inventory;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.model.Utils;
import com.cyvetix.pdftotext.scanner.ImageHolder;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import tracking.purchase.remote.client.ConversionRunner;

/**
 * Main activity: lets the user pick an image from the camera or the gallery
 * and sends it to the crop screen.
 */
public class MainActivity extends AppCompatActivity {

    private CoordinatorLayout coordinatorLayout;
    private AppSettings settings;
    private FirebaseAnalytics analytics;
    private BillingManager  billingHelper;
    private BillingManager businessProduct;
    private String imageUriString;
    private TextView descriptionText, cloudFilesLabel;
    private d_2 firstDialog, progressDialog;
    private FrameLayout fabRow3Container;
    private ImageView addButton;
    private boolean fabShowing;
    private ImageView logoView;

    /**
     * Called when taking a picture has finished, and responds to the request
     * by opening the CropImage activity.
     *  @param data is the Intent returned with the result
     */
    public void handleCameraResult(Intent data) {

        collapseMenu();
        descriptionText.setVisibility(View.GONE);
        cloudFilesLabel.setVisibility(View.GONE);
        fabShowing = false;
        final ObjectAnimator anim;
        // A 1 ms duration makes this an instant reset of the logo rotation from 135 to 0 degrees,
        // so it matches fabShowing being false.
        anim = ObjectAnimator.ofFloat(logoView, "rotation", 135f, 0f);
        anim.setDuration(1);
        anim.start();


        Uri imageUri = null;

        // A null imageUriString leaves imageUri null, which sends the flow to the failure branch
        // below.
        if (imageUriString != null) {
            imageUri = Uri.parse(imageUriString);
        }

        if (imageUri != null) {

            if (Utils.isNetworkAvailable(this)) {

                //hand the image bytes to the scanner
                try {
                    // The bytes are stored before the crop screen starts. If opening or reading
                    // fails, the exception is only printed, setImageData is not called, and the
                    // crop screen still opens. Here the bytes are read only when the network is
                    // available.
                    ImageHolder.setImageData(readAllBytes(getContentResolver().openInputStream(imageUri)));

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //start the crop activity
                CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(this, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(this, R.color.gray_border))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.gray_border)).start(this);

            } else {
                Toast.makeText(this, getString(R.string.no_connection),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            // URI is not found!
            Toast.makeText(this, getString(R.string.cannot_get_file_info),
                    Toast.LENGTH_LONG).show();

            //log the failure
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", Utils.buildBundle("Output",
                    "Fail", "Failure_reason", "URI null"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Uri null", "After Camera"));
            analytics.logEvent("A_Conversions", Utils.buildBundle("URI_null", "After camera", null,
                    null));

            // Paid users also get a separate paid failure event, on top of the general one.
            if (settings.isPaid()) {

                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", Utils.buildBundle("Output",
                        "Fail", "Failure_reason", "URI null"));

            }

        }
    }


    /**
     * Called when picking an image from the gallery has finished, and responds
     * to the request by opening the CropImage activity.
     *
     * @param filePath is the URI returned from the gallery intent
     */
    public void handleGalleryResult(Uri filePath) {

        collapseMenu();
        descriptionText.setVisibility(View.GONE);
        cloudFilesLabel.setVisibility(View.GONE);
        fabShowing = false;
        final ObjectAnimator anim;
        anim = ObjectAnimator.ofFloat(logoView, "rotation", 135f, 0f);
        anim.setDuration(1);
        anim.start();


        if (filePath != null) {

            //hand the image bytes to the scanner
            try {
                // Unlike the camera path, the bytes are read whether or not the network is
                // available. Read failures are logged to Crashlytics, and the crop screen can
                // still open.
                ImageHolder.setImageData(readAllBytes(getContentResolver()
                        .openInputStream(filePath)));

            } catch (FileNotFoundException e) {
                Crashlytics.logException(e);

            } catch (IOException e) {
                Crashlytics.logException(e);
            }

            if (Utils.isNetworkAvailable(this)) {

                //start the crop activity
                CropImage.activity(filePath).setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true).setAllowCounterRotation(true).setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(this, R.color.gray_border))
                        .setBorderCornerColor(ContextCompat.getColor(this, R.color.gray_border))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.gray_border)).start(this);

            } else {
                Toast.makeText(this, getString(R.string.no_connection),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            // URI is not found!
            Toast.makeText(this, getString(R.string.cannot_get_file_info),
                    Toast.LENGTH_LONG).show();

            //log the failure
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            analytics.logEvent("A_Conversions", Utils.buildBundle("Output",
                    "Fail", "Failure_reason", "URI null"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Uri null", "After Gallery"));
            analytics.logEvent("A_Conversions", Utils.buildBundle("URI_null", "After gallery", null,
                    null));

            if (settings.isPaid()) {

                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                analytics.logEvent("A_Conversions_Paid", Utils.buildBundle("Output",
                        "Fail", "Failure_reason", "URI null"));

            }

        }
    }


    /**
     * Read all bytes from an input stream.
     */
    public byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readLen;

        // read returns -1 only at end of stream. Only readLen bytes are written because the last
        // chunk may be partial: 2500 bytes arrive as 1024, 1024 and 452. An empty stream yields an
        // empty array.
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);

        return outputStream.toByteArray();
    }


    /**
     * Loads the product details in the background and stores their prices.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadPurchasesTask extends AsyncTask<Inventory, Void, Void> {

        @Override
        protected void onPreExecute() {

        }


        /**
         * Runs on a worker thread. It assigns billingHelper and businessProduct, which
         * onPostExecute does not read.
         */
        @Override
        protected Void doInBackground(Inventory... inventory) {

            // The purchase report is sent at most once per set flag. The flag is cleared after the
            // attempt, even when the product ID is unusable and nothing is registered.
            if (settings.shouldReportPurchase()) {

                final String code = Utils.getUniqueId();
                final String api = String.valueOf(Build.VERSION.SDK_INT);
                String productId = inventory[0].getDetails("com.cyvetix.pdftotext.lifetime").getProductId();
                // Null, empty and single-space product IDs are not registered.
                if (productId != null && !productId.equals("") && !productId.equals(" ")) {

                    ConversionRunner cr = new ConversionRunner(MainActivity.this);
                    cr.register("PDFtoText", Utils.encode(code, MainActivity.this),
                            Utils.encode(api, MainActivity.this),
                            Utils.encode(productId, MainActivity.this));

                }

                settings.setReportPurchase(false);

            }

            // Any exception here, including a NumberFormatException from a non-numeric tier, is
            // logged. The stored prices are then left as they were.
            try {

                if (settings.hasPriceTiers()) {

                    // Tier values are stored as strings and must parse as integers to select the
                    // SKU.
                    String sku = Utils.getLifetimeSku(Integer.parseInt(settings.getLifetimePriceTier()));
                    billingHelper = inventory[0].getDetails(sku);

                    String sku2 = Utils.getBusinessSku(Integer.parseInt(settings.getBusinessPriceTier()));
                    businessProduct = inventory[0].getDetails(sku2);


                } else {

                    // Without price tiers, fixed SKUs are looked up instead.
                    billingHelper = inventory[0].getDetails("com.cyvetix.pdftotext.lifetime_10");
                    businessProduct = inventory[0].getDetails("com.cyvetix.pdftotext.businessextension_10");

                }

                // The lifetime price is stored first, so if the business lookup fails only the
                // lifetime price is updated.
                ConversionStore.getInstance(MainActivity.this).setLifetimePrice(billingHelper.getPrice());
                ConversionStore.getInstance(MainActivity.this).setBusinessPrice(businessProduct.getPrice());

            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void s) {
            // The task can finish after the activity is gone. Checking isDestroyed keeps the offer
            // from being shown on a destroyed activity. The offer goes only to users who are
            // neither premium nor business.
            if (settings.isOfferEnabled() && !settings.isPremium() &&
                    !settings.isBusiness() && !isDestroyed()) {
                showPurchaseOffer();
            }
        }

    }

}
