package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.android.vending.billing.BillingService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.conversion.core.runner.ConversionRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3 pick and J4 conversion: MainActivity with a picked document, the stand-in service and the app's own work. */
@RunWith(AppTestRunner.class)
public class ConversionTest {

	static final String SENTENCE = "Invoices are converted to plain text here.";
	static final String BUSINESS = "com.cyvetix.pdftotext.businessextension";
	static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	/** Documents as a picker hands them over: content URIs with a display name, size and type (contents: doc()). */
	public static class Docs extends ContentProvider {
		static final List<String> NAMES = new ArrayList<>();
		static final List<byte[]> DATA = new ArrayList<>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			int i = Integer.parseInt(uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			cursor.addRow(new Object[]{NAMES.get(i), DATA.get(i).length});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return NAMES.get(Integer.parseInt(uri.getLastPathSegment())).endsWith(".pdf") ? "application/pdf" : DOCX;
		}

		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.useServer();
		TestSupport.useWorkManager(TestSupport.app());
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Docs.class, "com.cyvetix.pdftotext.test.docs");
		Docs.NAMES.clear();
		Docs.DATA.clear();
		// frames only as the clock moves (idle()): the converting row and the slow-conversion dialog animate endlessly
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		BillingService.setOwned(BUSINESS, false);
		TestSupport.reset();
	}

	/** J3 + J4: picked PDF, free conversion, upload, poll an hour later, download, completion dialog. */
	@Test
	public void convertsPickedPdfToText() throws Exception {
		start();
		pick(doc("Invoice.pdf", pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		assertEquals("Uploading", shownState());

		run("upload_worker");
		assertEquals(2, job().getStatus());
		assertEquals("Converting", shownState());

		// the free version's limit while the conversion runs: the snackbar leads to the purchases screen
		activity.findViewById(R.id.fab_animated).performClick();
		idle();
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals(activity.getString(R.string.one_conversion_at_a_time), text.getText().toString());
		TextView upgrade = activity.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(activity.getString(R.string.upgrade), upgrade.getText().toString());
		upgrade.performClick();
		assertEquals(PurchasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		run("polling");
		assertEquals(4, job().getStatus());
		assertEquals("Completed", shownState());
		File output = new File(ConversionRunner.getOutputDirectory(activity), "Invoice.txt");
		assertTrue(new String(Files.readAllBytes(output.toPath()), "UTF-8").contains(SENTENCE));
		Dialog completion = ShadowDialog.getLatestDialog();
		assertTrue(completion.isShowing());
		assertNotNull(completion.findViewById(R.id.rate_able2doc));
	}

	/** A failed upload ends in 8, a conversion the service answers "failed" in 5 with its notification, a failed download in 9. */
	@Test
	public void failuresEndInTheirStatuses() throws Exception {
		start();
		AppSettings settings = new AppSettings(activity);
		String server = settings.getServerUrl();
		settings.setServerUrl("http://localhost:1");
		pick(doc("Offline.pdf", pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		run("upload_worker");
		assertEquals(8, job().getStatus());
		settings.setServerUrl(server);

		// not a PDF inside: the service answers "failed"; the app is closed when the poll comes
		pick(doc("Broken.pdf", "no pdf here".getBytes("UTF-8")));
		click(R.id.dialog_free_conversion);
		run("upload_worker");
		controller.pause().stop();
		run("polling");
		assertEquals(5, job().getStatus());
		List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(activity.getString(R.string.conversion_failed_c), shadowOf(shown.get(0)).getContentTitle().toString());

		// the result cannot be saved: the download fails and leaves no file
		controller.start().resume();
		pick(doc("Locked.pdf", pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		run("upload_worker");
		assertTrue(new File(ConversionRunner.getOutputDirectory(activity), "Locked.txt.part").mkdir());
		run("polling");
		assertEquals(9, job().getStatus());
		assertFalse(new File(ConversionRunner.getOutputDirectory(activity), "Locked.txt").exists());
	}

	/** The picks J3 turns down, each with its message. */
	@Test
	public void checksKeepTheirMessages() throws Exception {
		start();
		pick(doc("Letter.docx", new byte[]{1}));
		assertEquals(activity.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		pick(doc("Offline.pdf", pdf(SENTENCE)));
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(new AppSettings(activity).getActiveJobs().isEmpty());
	}

	/** Several files need the business extension: owned in the billing stand-in by this test's own call. */
	@Test
	public void selectionChecksKeepTheirMessages() throws Exception {
		BillingService.setOwned(BUSINESS, true);
		new AppSettings(TestSupport.app()).setBusinessExtensionPurchased(true);
		start();
		Uri pdf = doc("One.pdf", pdf(SENTENCE));
		ClipData many = ClipData.newRawUri("", pdf);
		for (int i = 0; i < 100; i++) {
			many.addItem(new ClipData.Item(pdf));
		}
		pickClip(many);
		assertEquals(activity.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());

		ClipData mixed = ClipData.newRawUri("", pdf);
		mixed.addItem(new ClipData.Item(doc("Two.docx", new byte[]{1})));
		pickClip(mixed);
		assertEquals(activity.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static Uri doc(String name, byte[] data) {
		Docs.NAMES.add(name);
		Docs.DATA.add(data);
		Uri uri = Uri.parse("content://com.cyvetix.pdftotext.test.docs/document/" + (Docs.NAMES.size() - 1));
		shadowOf(TestSupport.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		return uri;
	}

	private static byte[] pdf(String text) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(72, 700);
				content.showText(text);
				content.endText();
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The picker's answer to request 101. */
	private void pick(Uri uri) {
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	private void pickClip(ClipData clip) {
		Intent data = new Intent();
		data.setClipData(clip);
		activity.onActivityResult(101, Activity.RESULT_OK, data);
		idle();
	}

	/** Clicks the view with this id in the newest dialog showing it. */
	private void click(int id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
				dialogs.get(i).findViewById(id).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no dialog shows " + id);
	}

	/** Runs the app's enqueued work with this tag now, as WorkManager would once its delay is over. */
	private void run(String tag) throws Exception {
		for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosByTag(tag).get()) {
			if (info.getState() == WorkInfo.State.ENQUEUED) {
				WorkManagerImpl.getInstance(activity).startWork(info.getId().toString());
			}
		}
		idle(1000);
	}

	/** Lets 0.1 s pass on the main thread: its frames and messages run. */
	private static void idle() {
		idle(100);
	}

	/** Frame by frame, as the clock moves. */
	private static void idle(long millis) {
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** The newest job's stored record. */
	private ConversionJob job() {
		ArrayList<ConversionJob> jobs = new AppSettings(activity).getActiveJobs();
		return jobs.get(jobs.size() - 1);
	}

	/** The state text of the newest job's row. */
	private String shownState() {
		RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		TextView state = list.getChildAt(0).findViewById(R.id.job_row_state);
		return state.getText().toString();
	}
}
