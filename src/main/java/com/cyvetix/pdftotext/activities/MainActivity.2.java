package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.iab.BillingManager;
import com.cyvetix.pdftotext.iab.IabHelper;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen. Only its options-menu handling appears here.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set true once a star is tapped in the rating dialog. It gates saving a review.
     */
    private boolean cameraAllowed = false;
    private ArrayList<String> pendingPaths;
    /**
     * sortByDate mirrors the stored sort setting. conversionLimitReached and hasActiveConversion
     * are refreshed from settings when a file action is chosen and allowMultiple is false.
     */
    private boolean sortByDate, conversionLimitReached, hasActiveConversion, billingReady, animating;
    /**
     * Star count chosen in the rating dialog, from 0 to 5. It is written to settings when a review
     * is submitted.
     */
    private int retryCount = 0;
    private String itemProcessing=null;
    private AlertDialog currentDialog, firstDialog, secondDialog;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout contentFrame;
    public IabHelper.QueryInventoryFinishedListener purchaseFinishedListener;
    private BillingManager billingHelper;
    private IabHelper billingHelper2;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    private FirebaseAnalytics analytics;
    private boolean allowMultiple;
    private AppSettings settings;
    private RecyclerView recyclerView;
    private ImageView logoView;

    /**
     * Handles every options-menu action. File pickers check the conversion limit and, on M and
     * above, storage permission first. Other items open support mail, purchase, restore, rating,
     * sharing, conversions or sorting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_cloud_files:
                // When allowMultiple is true, the flags are not refreshed and the limit snackbar
                // below never appears. Otherwise both are read fresh from settings on every tap.
                if(!allowMultiple) {
                    hasActiveConversion = settings.isConversionActive();
                    conversionLimitReached = settings.isConversionLimitReached();
                }
                // The block applies only when the limit is reached and no conversion is active.
                // With an active conversion, the picker still opens.
                if (!allowMultiple && conversionLimitReached && !hasActiveConversion) {
                    Snackbar s = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    s.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    s.show();
                }
                else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            final View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            alertDialogBuilder.setView(dialogView);
                            alertDialogBuilder.setPositiveButton(getString(R.string.ok_i_understand), null);
                            final AlertDialog d = alertDialogBuilder.create();
                            // The dialog cannot be cancelled by back or an outside tap. The only
                            // way out is the button that triggers the permission request.
                            d.setCancelable(false);
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                            // getButton returns the button only after show(). Setting our own
                            // click listener replaces the default auto-dismiss. The dialog closes
                            // only through the explicit dismiss after the permission request.
                            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 205 marks a permission request from the cloud-files action,
                                    // and 204 marks one from the device-files action. The result
                                    // handler can then tell which action asked.
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 205);
                                    d.dismiss();
                                }
                            });
                        }
                        else {
                            Intent chooseFile;
                            chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                            // Multi-select is offered to business users and to any settings that
                            // allow multiple selection. Business users may pick any MIME type.
                            // Everyone else is limited to application/pdf.
                            if (settings.allowsMultipleSelection() || settings.isBusiness()) {
                                chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            if (settings.isBusiness()) {
                                chooseFile.setType("*/*");
                            } else {
                                chooseFile.setType("application/pdf");
                            }
                            // Results come back under request code 101. The device-files action
                            // also uses 101 for business users, so both pickers share one result
                            // path.
                            startActivityForResult(chooseFile, 101);
                            // Every use-case event is logged twice, to Answers and to Firebase
                            // Analytics, with matching labels. Keep the two in step when renaming.
                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Cloud files"));
                            analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Cloud files", null, null));
                        }
                    } else {
                        Intent chooseFile;
                        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                        if (settings.allowsMultipleSelection() || settings.isBusiness()) {
                            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        if (settings.isBusiness()) {
                            chooseFile.setType("*/*");
                        } else {
                            chooseFile.setType("application/pdf");
                        }
                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> listCam = packageManager.queryIntentActivities(chooseFile, 0);
                        boolean isIntentSafeCam = listCam.size() > 0;
                        if (isIntentSafeCam) {
                            startActivityForResult(chooseFile, 101);
                        }
                        else {
                            Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }
                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Cloud files"));
                        analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Cloud files", null, null));
                    }
                }
                break;
            case R.id.action_device_files:
                if(!allowMultiple) {
                    hasActiveConversion = settings.isConversionActive();
                    conversionLimitReached = settings.isConversionLimitReached();
                }
                if (!allowMultiple && conversionLimitReached && !hasActiveConversion) {
                    Snackbar s = Snackbar.make(coordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT);
                    s.setAction(getString(R.string.upgrade), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                        }
                    });
                    s.show();
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            final View dialogView = LayoutInflater.from(this).inflate(R.layout.storage_dialog_info, null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            alertDialogBuilder.setView(dialogView);
                            alertDialogBuilder.setPositiveButton(getString(R.string.ok_i_understand), null);
                            final AlertDialog d = alertDialogBuilder.create();
                            d.setCancelable(false);
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 204);
                                    d.dismiss();
                                }
                            });
                        }
                        else {
                            // Business users get the system picker limited to local content, any
                            // type, multi-select, under code 101. Others get
                            // FileChooserListActivity under code 104.
                            if (settings.isBusiness()) {
                                Intent chooseFile;
                                chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                                chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                                chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                chooseFile.setType("*/*");
                                startActivityForResult(chooseFile, 101);
                            } else {
                                Intent chooseFile;
                                chooseFile = new Intent(this, FileChooserListActivity.class);
                                startActivityForResult(chooseFile, 104);
                            }
                            Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                    .putCustomAttribute("Doc input", "Device files"));
                            analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Device files", null, null));
                        }
                    } else {
                        if (settings.isBusiness()) {
                            Intent chooseFile;
                            chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                            chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                            chooseFile.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            chooseFile.setType("*/*");
                            startActivityForResult(chooseFile, 101);
                        } else {
                            Intent chooseFile;
                            chooseFile = new Intent(this, FileChooserListActivity.class);
                            startActivityForResult(chooseFile, 104);
                        }
                        Answers.getInstance().logCustom(new CustomEvent("Use cases")
                                .putCustomAttribute("Doc input", "Device files"));
                        analytics.logEvent("A_Use_Cases", AnalyticsParams.create("Document_input", "Device files", null, null));
                    }
                }
                break;
            case R.id.action_contact:
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("support@converter.example")));
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@converter.example"});
                // The three subjects differ only in their ending: "..." for business, "." for pro
                // and nothing otherwise. Business is checked first, so a business user who is also
                // pro gets "...".
                if(settings.isBusiness()){
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android...");
                }
                else if(settings.isPro()){
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android.");
                }
                else{
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");
                }
                // The chooser is launched only if queryIntentActivities finds at least one match.
                // Otherwise a toast is shown instead.
                Intent openInChooser = Intent.createChooser(sendIntent, getString(R.string.contact_us_via));
                PackageManager packageManager = getPackageManager();
                List<ResolveInfo> resInfo = packageManager.queryIntentActivities(openInChooser, 0);
                boolean isIntentSafeCam = resInfo.size() > 0;
                if (isIntentSafeCam) {
                    startActivity(openInChooser);
                }
                else {
                    Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_purchace:
                    startActivity(new Intent(this,PurchasesActivity.class));
                break;
            case R.id.action_restore:
                    // Restore does nothing when billingHelper2 is null. billingReady is set before
                    // the query. Any exception thrown by the query call is reported as a
                    // service-unavailable toast rather than propagated.
                    if (billingHelper2 != null) {
                        billingReady = true;

                        try {
                            billingHelper2.queryInventoryAsync(true, pendingPaths, purchaseFinishedListener);
                        }
                        catch(Exception e){
                            Toast.makeText(this,getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    }
                break;
            case R.id.action_rate:
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.review_us_dialog, null);
                final ImageView starOne = (ImageView) dialogView.findViewById(R.id.star_one);
                final ImageView starTwo = (ImageView) dialogView.findViewById(R.id.star_two);
                final ImageView starThree = (ImageView) dialogView.findViewById(R.id.star_three);
                final ImageView starFour = (ImageView) dialogView.findViewById(R.id.star_four);
                final ImageView starFive = (ImageView) dialogView.findViewById(R.id.star_five);
                final TextView infoText = (TextView) dialogView.findViewById(R.id.review_info_line);
                final TextView thankYouText = (TextView) dialogView.findViewById(R.id.review_thank_you);
                final EditText reviewEditText = (EditText) dialogView.findViewById(R.id.review_edit_text);
                Button reviewButton = (Button) dialogView.findViewById(R.id.review_button);
                final LinearLayout progressLayout = (LinearLayout) dialogView.findViewById(R.id.review_progress);
                final LinearLayout starsLayout = (LinearLayout) dialogView.findViewById(R.id.review_stars_layout);
                final LinearLayout infoLayout = (LinearLayout) dialogView.findViewById(R.id.review_info);
                final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.review_bar);

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Rate (UI)", "Options menu"));
                analytics.logEvent("A_Rate_and_recommend_app", AnalyticsParams.create("Rate_UI", "Options menu", null, null));

                // A non-empty saved comment is put back into the review box so it can be edited
                // rather than retyped.
                if(!settings.getRateComment().equals("")){
                    reviewEditText.setText(settings.getRateComment());
                }
                // Raw drawable ids: 2131165317 is the empty star, 2131165442 to 2131165446 are the filled stars
                switch (settings.getRateStars()) {
                    case 1:
                        starOne.setImageResource(2131165444);
                        starTwo.setImageResource(2131165317);
                        starThree.setImageResource(2131165317);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        retryCount = 1;
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.one_star));
                        break;
                    case 2:
                        starOne.setImageResource(2131165446);
                        starTwo.setImageResource(2131165446);
                        starThree.setImageResource(2131165317);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        retryCount = 2;
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.two_star));
                        break;
                    case 3:
                        starOne.setImageResource(2131165445);
                        starTwo.setImageResource(2131165445);
                        starThree.setImageResource(2131165445);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        retryCount = 3;
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.three_star));
                        break;
                    case 4:
                        starOne.setImageResource(2131165443);
                        starTwo.setImageResource(2131165443);
                        starThree.setImageResource(2131165443);
                        starFour.setImageResource(2131165443);
                        starFive.setImageResource(2131165317);
                        retryCount = 4;
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.four_star));
                        break;
                    case 5:
                        starOne.setImageResource(2131165442);
                        starTwo.setImageResource(2131165442);
                        starThree.setImageResource(2131165442);
                        starFour.setImageResource(2131165442);
                        starFive.setImageResource(2131165442);
                        retryCount = 5;
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.five_star));
                        break;
                    default:
                        starOne.setImageResource(2131165317);
                        starTwo.setImageResource(2131165317);
                        starThree.setImageResource(2131165317);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        retryCount = 0;
                        break;
                }

                // This dialog has no buttons of its own. It closes through a four or five star
                // tap, or through the delayed dismiss after a review is submitted.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
                dialog.setView(dialogView);
                final Dialog d = dialog.create();
                d.show();
                final ImageView view = starFour;
                starOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starOne.setImageResource(2131165444);
                        starTwo.setImageResource(2131165317);
                        starThree.setImageResource(2131165317);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.one_star));
                        // Any star tap marks that a rating was chosen. This unlocks the review
                        // button's save path.
                        cameraAllowed = true;
                        retryCount = 1;
                    }
                });
                starTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starOne.setImageResource(2131165446);
                        starTwo.setImageResource(2131165446);
                        starThree.setImageResource(2131165317);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.two_star));
                        cameraAllowed = true;
                        retryCount = 2;
                    }
                });
                starThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starOne.setImageResource(2131165445);
                        starTwo.setImageResource(2131165445);
                        starThree.setImageResource(2131165445);
                        starFour.setImageResource(2131165317);
                        starFive.setImageResource(2131165317);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.three_star));
                        cameraAllowed = true;
                        retryCount = 3;
                    }
                });
                starFour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starOne.setImageResource(2131165443);
                        starTwo.setImageResource(2131165443);
                        starThree.setImageResource(2131165443);
                        starFour.setImageResource(2131165443);
                        starFive.setImageResource(2131165317);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.four_star));
                        cameraAllowed = true;
                        // Four and five stars differ from one to three. They save the rating at
                        // once and leave for the store. They do not wait for the review button,
                        // and they do not set retryCount.
                        settings.setRateStars(4);

                        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                .putCustomAttribute("Rate (Stars)", "4"));
                        Bundle bundle = new Bundle();
                        bundle.putInt("Rate_Stars", 4);
                        analytics.logEvent("A_Rate_and_recommend_app", bundle);

                        String appPackageName = getPackageName();
                        // The market: URI needs a store app to handle it.
                        // ActivityNotFoundException falls back to the web store page. The dialog
                        // is dismissed before either launch so it is not left behind the store.
                        try {
                            d.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            d.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
                starFive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starOne.setImageResource(2131165442);
                        starTwo.setImageResource(2131165442);
                        starThree.setImageResource(2131165442);
                        // view is the same ImageView as starFour.
                        view.setImageResource(2131165442);
                        starFive.setImageResource(2131165442);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(getString(R.string.five_star));
                        cameraAllowed = true;
                        settings.setRateStars(5);

                        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                .putCustomAttribute("Rate (Stars)", "5"));
                        Bundle bundle = new Bundle();
                        bundle.putInt("Rate_Stars", 5);
                        analytics.logEvent("A_Rate_and_recommend_app", bundle);

                        String appPackageName = getPackageName();
                        try {
                            d.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                        catch (android.content.ActivityNotFoundException anfe) {
                            d.dismiss();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

                reviewEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reviewEditText.setCursorVisible(true);
                    }
                });
                reviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only a star tap during this dialog sets cameraAllowed. Prefilling from
                        // saved stars sets retryCount but not cameraAllowed. Without a tap,
                        // pressing the button only shakes the stars and saves nothing.
                        if(cameraAllowed){
                            settings.setRateComment(reviewEditText.getText().toString());
                            // retryCount holds the star count chosen in the dialog, or the
                            // prefilled saved count. That count is what gets persisted and logged
                            // here.
                            settings.setRateStars(retryCount);
                            progressLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            infoLayout.setVisibility(View.INVISIBLE);
                            // The thank-you text appears at 1350 ms and fades in over 450 ms,
                            // finishing at 1800 ms. The dialog closes at 2550 ms, so the fully
                            // shown message stays up for about 750 ms. Changing either delay
                            // changes that gap.
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    final AlphaAnimation fade = new AlphaAnimation(0f, 1f);
                                    fade.setDuration(450);
                                    thankYouText.setVisibility(View.VISIBLE);
                                    thankYouText.startAnimation(fade);
                                }
                            }, 1350);
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                }
                            }, 2550);

                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                    .putCustomAttribute("Rate (Stars)", String.valueOf(retryCount)));
                            Bundle bundle = new Bundle();
                            bundle.putInt("Rate_Stars", retryCount);
                            analytics.logEvent("A_Rate_and_recommend_app", bundle);
                        }
                        else{
                            // The shake runs as three 100 ms steps started at 0, 100 and 200 ms: 0
                            // to 5 degrees, 5 to -5, then -5 back to 0. It lasts 300 ms and ends
                            // upright. The start delays must stay in step with the durations or
                            // the steps overlap.
                            ObjectAnimator oa1 = ObjectAnimator.ofFloat(starsLayout, "rotation", 0, 5);
                            oa1.setDuration(100);
                            oa1.setInterpolator(new AccelerateDecelerateInterpolator());
                            oa1.start();
                            ObjectAnimator oa2 = ObjectAnimator.ofFloat(starsLayout, "rotation", 5, -5);
                            oa2.setDuration(100);
                            oa2.setStartDelay(100);
                            oa2.setInterpolator(new AccelerateDecelerateInterpolator());
                            oa2.start();
                            ObjectAnimator oa4 = ObjectAnimator.ofFloat(starsLayout, "rotation", -5, 0);
                            oa4.setDuration(100);
                            oa4.setStartDelay(200);
                            oa4.setInterpolator(new AccelerateDecelerateInterpolator());
                            oa4.start();
                        }
                    }
                });
                break;
            case R.id.action_recommend_us:
                Intent sendIntent2 = new Intent();
                // Shares a plain-text link through a chooser. No check is made that any app can
                // receive it.
                sendIntent2.setAction(Intent.ACTION_SEND);
                sendIntent2.putExtra(Intent.EXTRA_SUBJECT,"Example conversion apps");
                sendIntent2.putExtra(Intent.EXTRA_TEXT, "http://www.converter.example/mobileApps");
                sendIntent2.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent2, getString(R.string.recommend_us)));

                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Recommend app", "Share link"));
                analytics.logEvent("A_Rate_and_recommend_app", AnalyticsParams.create("Recommend_App", "Share link", null, null));
                break;
            case R.id.action_conversions:
                startActivity(new Intent(this, SupportedConversions.class));
                break;
            case R.id.action_sort:
                // updateUI2 runs both before the sort dialog opens and after a choice is
                // confirmed.
                updateUI2();
                final View sortDialogView = LayoutInflater.from(this).inflate(R.layout.sort_dialog, null);
                final RadioButton radioButtonDate = (RadioButton) sortDialogView.findViewById(R.id.radio_button_sort_date);
                final RadioButton radioButtonName = (RadioButton) sortDialogView.findViewById(R.id.radio_button_sort_name);
                // The radio button shown reflects the sortByDate field, not a fresh read from
                // settings.
                if(sortByDate){
                    radioButtonDate.setChecked(true);
                }
                else{
                    radioButtonName.setChecked(true);
                }

                AlertDialog.Builder dialog2 = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
                dialog2.setView(sortDialogView);
                dialog2.setNegativeButton(getString(R.string.cancel), null);
                dialog2.setPositiveButton(getString(R.string.ok), null);

                final AlertDialog d2 = dialog2.create();
                d2.show();

                // The positive button is wired after show() so its listener replaces auto-dismiss.
                // The field and settings are both written before the dismiss. Cancel leaves both
                // unchanged.
                Button button = d2.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field and the stored setting are always set to the same value, so
                        // the next dialog opens on the chosen option.
                        if(radioButtonDate.isChecked()){
                            settings.setSortByDate(true);
                            sortByDate = true;
                        }
                        else{
                            sortByDate = false;
                            settings.setSortByDate(false);
                        }
                        updateUI2();
                        d2.dismiss();
                    }
                });
                break;
            default:
                break;
        }
        // Every handled item still falls through to the superclass. The result is whatever the
        // superclass returns, not a fixed true.
        return super.onOptionsItemSelected(item);
    }

}
