/*
 * Covers the image path of MainActivity: a JPEG page is drawn and picked, one of the image
 * dialog's buttons is chosen, and the real crop screen is run and its result handed back. Image to
 * PDF then runs the creation and delivery JobScheduler jobs by hand, and image to text goes on
 * through the upload and polling work like a picked PDF. setUp gives the app the business
 * extension and checks that the all-formats flag is set before any test runs.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.android.vending.billing.BillingService;
import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.pdfCreation.PDFCreationJob;
import com.cyvetix.pdftotext.pdfCreation.PDFDeliveryJob;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import app.conversion.core.runner.ConversionRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images: a picked JPEG of a page → image dialog → crop → image to PDF (settings) or image to text. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageConversionTest {

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		TestSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The all-formats flag comes from the app's own inventory query against the billing stand-in.
		BillingService.setOwned(TestSupport.EXTENSION, true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(new AppSettings(activity).canConvertAllFormats());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void imageToPdfHonoursSettingsAndLandsInOutputFolder() throws Exception {
		pickAndCrop(R.id.pub_to_pdf_conversion);
		// The newest dialog after cropping is the image-to-PDF settings dialog.
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) settings.findViewById(R.id.radio_button_a4)).setChecked(true);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Creation runs first, then delivery; each must already be pending under its id.
		runJob(3, PDFCreationJob.class);
		runJob(4, PDFDeliveryJob.class);

		File pdf = new File(ConversionRunner.getOutputDirectory(activity), "page.pdf");
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			assertEquals(1, doc.getNumberOfPages());
			// 595 by 842 points is A4, the chosen size; the delta allows for rounding.
			assertEquals(595, doc.getPage(0).getMediaBox().getWidth(), 1);
			assertEquals(842, doc.getPage(0).getMediaBox().getHeight(), 1);
			// The crop (5% padding on each side of 900 x 500) as a decodable image
			PDResources resources = doc.getPage(0).getResources();
			PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
			// 5% off each side leaves 90% of each dimension: 900 × 0.9 = 810 and 500 × 0.9 = 450.
			assertEquals(810, image.getImage().getWidth());
			assertEquals(450, image.getImage().getHeight());
		}
		ConversionJob job = onlyJob();
		assertEquals(4, job.getStatus());
		assertEquals(pdf.getPath(), job.getFilePath());
		// A successful job's notification broadcast carries no intent_status, while a failure
		// carries "failed".
		assertNull(lastNotification().getStringExtra("intent_status"));
	}

	@Test
	public void unreadableImageFailsWithItsNotification() throws Exception {
		File cropped = pickAndCrop(R.id.pub_to_pdf_conversion);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Deleting the crop before the creation job runs leaves that job nothing to read.
		assertTrue(cropped.delete());
		runJob(3, PDFCreationJob.class);

		assertEquals(5, onlyJob().getStatus());
		assertEquals("failed", lastNotification().getStringExtra("intent_status"));
		// The failed image job is also dropped from the stored image conversions.
		assertTrue(new AppSettings(activity).getImageConversions().isEmpty());
	}

	@Test
	public void imageToTextGivesTheTextOfThePage() throws Exception {
		pickAndCrop(R.id.pub_to_word_conversion);
		runJob(3, PDFCreationJob.class);
		runJob(4, PDFDeliveryJob.class);
		// The image-to-text path makes a PDF first and then queues it as a PDF to text conversion.
		assertEquals("PDF2TXT", onlyJob().getConversionCode());
		TestSupport.runWork("upload_worker");
		// Upload then polling, as for a picked PDF, bring page.txt into the output folder.
		TestSupport.runWork("polling");

		File txt = new File(ConversionRunner.getOutputDirectory(activity), "page.txt");
		String text = new String(Files.readAllBytes(txt.toPath()), "UTF-8");
		// Compared upper-cased, and the text itself is the failure message, so a misread shows
		// what came back.
		assertTrue(text, text.toUpperCase().contains("INVOICE"));
		assertEquals(4, onlyJob().getStatus());
	}

	/** Picks page.jpg (request 101), taps the image dialog's button and crops it with the crop screen's Crop button. */
	private File pickAndCrop(int button) throws Exception {
		File jpg = new File(activity.getCacheDir(), "page.jpg");
		// A white 900 × 500 page with large black text at baseline 280, big enough to be read back
		// after the 5% crop.
		Bitmap page = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(90);
		canvas.drawText("INVOICE 42", 80, 280, paint);
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			page.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// A file URI, unlike the content URIs that the Docs provider hands out in ConversionTest.
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		ShadowDialog.getLatestDialog().findViewById(button).performClick();

		// The crop screen was started for a result; its intent is taken and the screen is built
		// from it.
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		clickCrop(cropScreen);
		Intent result = shadowOf(cropScreen).getResultIntent();
		// The crop screen's result is fed back under the cropper's request code, as the system
		// would on return.
		activity.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, shadowOf(cropScreen).getResultCode(), result);
		// The cropped image's file, which a test may delete to make the creation job fail.
		return new File(CropImage.getActivityResult(result).getUri().getPath());
	}

	/** Taps the crop screen's Crop button. */
	static void clickCrop(CropImageActivity cropScreen) {
		// Found by its visible label, so the button's text must stay "Crop".
		TestSupport.find(cropScreen.getWindow().getDecorView(), TestSupport.text("Crop")).performClick();
	}

	/** Runs the pending JobScheduler job as the system would and waits until it has finished. */
	private void runJob(int id, Class<? extends JobService> service) throws Exception {
		JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo info = shadowOf(scheduler).getPendingJob(id);
		assertNotNull("job " + id, info);
		// Cancelled first, so the job is no longer pending once it is run by hand.
		scheduler.cancel(id);
		JobService job = Robolectric.buildService(service).create().get();
		job.onStartJob(new JobParameters(null, null, id, info.getExtras(), info.getTransientExtras(), null, 0, false, false, false, null, null, null));
		// The job may finish later; the wait idles the main looper until the shadow records it as
		// finished.
		TestSupport.await(() -> shadowOf(job).getIsJobFinished());
		ShadowLooper.idleMainLooper();
	}

	private ConversionJob onlyJob() {
		ArrayList<ConversionJob> jobs = new AppSettings(activity).getActiveJobs();
		assertEquals(1, jobs.size());
		return jobs.get(0);
	}

	private Intent lastNotification() {
		Intent last = null;
		for (Intent intent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
			// Every broadcast is scanned and the last ACTION_SHOW_NOTIFICATION one is kept, so the
			// newest notification decides.
			last = "com.cyvetix.pdftotext.ACTION_SHOW_NOTIFICATION".equals(intent.getAction()) ? intent : last;
		}
		assertNotNull(last);
		return last;
	}
}
