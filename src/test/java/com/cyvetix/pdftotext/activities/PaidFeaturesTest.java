/*
 * Tests the purchase gates of MainActivity while the test itself switches which BillingService
 * products are owned. startMain builds the activity and waits until the prices have loaded, and
 * pickPdf sends letter.pdf through the cloud-files picker as the user would. After each pick the
 * test checks whether the purchase dialog appeared, the AppSettings flags, the ConversionStore
 * jobs and the upload queue. The extension test then runs the upload and polling work by tag to
 * take a PDF all the way to a .docx.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;

import static com.cyvetix.pdftotext.TestSupport.await;
import static com.cyvetix.pdftotext.TestSupport.awaitReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase gates: the purchase dialog's buy button, the lifetime flag and the business extension's all-format path. */
@RunWith(AppTestRunner.class)
public class PaidFeaturesTest {

	private MainActivity activity;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// Both storage permissions are granted so the pick can go on to read the file.
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		pdf = new File(TestSupport.app().getCacheDir(), "letter.pdf");
		// The PDF's text is what the Word conversion is checked for at the end.
		Files.write(pdf.toPath(), TestSupport.pdf("Quarterly report"));
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Picks the PDF through the cloud-files picker (request 101), as the user would; returns the picker intent. */
	private Intent pickPdf() {
		// Choosing the menu item must start the picker for result with request 101, and the result
		// then hands back the file's URI.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_cloud_files));
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, picker.requestCode);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		return picker.intent;
	}

	private void startMain() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the inventory has loaded once the prices are known (LoadPurchasesTask)
		await(() -> ConversionStore.getInstance(activity).getAllConversionsPrice() != null);
	}

	@Test
	public void purchaseDialogBuyEndsUnpaidUnlessOwnedThenLifetimeSkipsDialog() throws Exception {
		startMain();
		AppSettings settings = new AppSettings(activity);
		pickPdf();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Without ownership the pick stops at the purchase dialog, which shows the lifetime price.
		assertEquals("$10.49", ((TextView) dialog.findViewById(R.id.dialog_purchase_price)).getText().toString());
		dialog.findViewById(R.id.dialog_purchase).performClick();
		Map<String, String> report = awaitReport("product", "lifetime");
		assertEquals("popUpDialog", report.get("placement"));
		// The buy report carries outcome "0"; the lifetime flag stays off and no job is created.
		assertEquals("0", report.get("outcome"));
		assertFalse(settings.isLifetimePurchased());
		assertTrue(ConversionStore.getInstance(activity).getJobs().isEmpty());

		// owned in the store (the test's own call): "already owned" unlocks and the file goes on
		BillingService.setOwned(TestSupport.LIFETIME, true);
		pickPdf();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase).performClick();
		// The flag is set asynchronously, so the test waits before checking that the file went on
		// as a PDF2TXT job.
		await(() -> settings.isLifetimePurchased());
		assertEquals(1, ConversionStore.getInstance(activity).getJobs().size());
		assertEquals("PDF2TXT", ConversionStore.getInstance(activity).getJobs().get(0).getConversionCode());

		// with the lifetime flag the next file is processed without the purchase dialog
		Dialog last = ShadowDialog.getLatestDialog();
		pickPdf();
		// The latest dialog is still the same one, so this pick opened no new dialog, and a second
		// upload is queued.
		assertSame(last, ShadowDialog.getLatestDialog());
		assertEquals(2, settings.getUploadQueue().size());
	}

	@Test
	public void extensionOpensAllFormatsAndConvertsPdfToWord() throws Exception {
		// Ownership has to be set before startMain, so the inventory load sees the extension.
		BillingService.setOwned(TestSupport.EXTENSION, true);
		startMain();
		AppSettings settings = new AppSettings(activity);
		assertTrue(settings.canConvertAllFormats());
		// The extension allows all formats without setting the lifetime flag.
		assertFalse(settings.isLifetimePurchased());

		Intent picker = pickPdf();
		// With the extension, the picker accepts any type and more than one file.
		assertEquals("*/*", picker.getType());
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// Choosing Word conversion queues the job with the code PDF2DOC.
		ShadowDialog.getLatestDialog().findViewById(R.id.word_conversion).performClick();
		ConversionJob job = settings.getUploadQueue().get(0);
		assertEquals("PDF2DOC", job.getConversionCode());

		TestSupport.runWork("upload_worker");
		// The upload work moves the job to status 2, and the polling work then moves it to 4 with
		// an output file.
		assertEquals(2, settings.getActiveJobs().get(0).getStatus());
		TestSupport.runWork("polling");
		ConversionJob done = settings.getActiveJobs().get(0);
		assertEquals(4, done.getStatus());
		File out = new File(done.getFilePath());
		assertTrue(out.getName().endsWith(".docx"));
		// Apache POI reads the .docx back, to show that the text survived the conversion.
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out))) {
			assertTrue(new XWPFWordExtractor(doc).getText().contains("Quarterly report"));
		}
	}
}
