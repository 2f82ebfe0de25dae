package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.android.vending.billing.BillingService;
import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import standin.ConversionServer;

import static com.cyvetix.pdftotext.activities.PurchasesTest.await;
import static com.cyvetix.pdftotext.activities.PurchasesTest.awaitReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3/J5/J9 gates: the purchase dialog's buy button, the lifetime flag and the business extension's all-format path. */
@RunWith(AppTestRunner.class)
public class PaidFeaturesTest {

	private static final String LIFETIME = "com.cyvetix.pdftotext.lifetime_10";
	private static final String EXTENSION = "com.cyvetix.pdftotext.businessextension";
	private MainActivity activity;
	private File pdf;

	@Before
	public void setUp() throws Exception {
		TestSupport.useServer();
		TestSupport.useWorkManager(TestSupport.app());
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ConversionServer.PURCHASE_REPORTS.clear();
		pdf = new File(TestSupport.app().getCacheDir(), "letter.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.beginText();
				cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
				cs.newLineAtOffset(72, 700);
				cs.showText("Quarterly report");
				cs.endText();
			}
			doc.save(pdf);
		}
	}

	@After
	public void tearDown() {
		BillingService.setOwned(LIFETIME, false);
		BillingService.setOwned(EXTENSION, false);
		TestSupport.reset();
	}

	/** Picks the PDF through the cloud-files picker (request 101), as the user would; returns the picker intent. */
	private Intent pickPdf() {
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
		assertEquals("$10.49", ((TextView) dialog.findViewById(R.id.dialog_purchase_price)).getText().toString());
		dialog.findViewById(R.id.dialog_purchase).performClick();
		Map<String, String> report = awaitReport("lifetime");
		assertEquals("popUpDialog", report.get("placement"));
		assertEquals("0", report.get("outcome"));
		assertFalse(settings.isLifetimePurchased());
		assertTrue(ConversionStore.getInstance(activity).getJobs().isEmpty());

		// owned in the store (the test's own call): "already owned" unlocks and the file goes on
		BillingService.setOwned(LIFETIME, true);
		pickPdf();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase).performClick();
		await(() -> settings.isLifetimePurchased());
		assertEquals(1, ConversionStore.getInstance(activity).getJobs().size());
		assertEquals("PDF2TXT", ConversionStore.getInstance(activity).getJobs().get(0).getConversionCode());

		// with the lifetime flag the next file is processed without the purchase dialog
		Dialog last = ShadowDialog.getLatestDialog();
		pickPdf();
		assertSame(last, ShadowDialog.getLatestDialog());
		assertEquals(2, settings.getUploadQueue().size());
	}

	@Test
	public void extensionOpensAllFormatsAndConvertsPdfToWord() throws Exception {
		BillingService.setOwned(EXTENSION, true);
		startMain();
		AppSettings settings = new AppSettings(activity);
		assertTrue(settings.canConvertAllFormats());
		assertFalse(settings.isLifetimePurchased());

		Intent picker = pickPdf();
		assertEquals("*/*", picker.getType());
		assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		ShadowDialog.getLatestDialog().findViewById(R.id.word_conversion).performClick();
		ConversionJob job = settings.getUploadQueue().get(0);
		assertEquals("PDF2DOC", job.getConversionCode());

		runWork("upload_worker");
		assertEquals(2, settings.getActiveJobs().get(0).getStatus());
		runWork("polling");
		ConversionJob done = settings.getActiveJobs().get(0);
		assertEquals(4, done.getStatus());
		File out = new File(done.getFilePath());
		assertTrue(out.getName().endsWith(".docx"));
		try (XWPFDocument doc = new XWPFDocument(new FileInputStream(out))) {
			assertTrue(new XWPFWordExtractor(doc).getText().contains("Quarterly report"));
		}
	}

	/** Runs the enqueued (delayed) work with this tag now. */
	private void runWork(String tag) throws Exception {
		for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosByTag(tag).get()) {
			if (info.getState() == WorkInfo.State.ENQUEUED) {
				WorkManagerImpl.getInstance(activity).startWork(info.getId().toString());
			}
		}
		// WorkManager 2.7 starts the worker from the main thread
		ShadowLooper.idleMainLooper();
	}
}
