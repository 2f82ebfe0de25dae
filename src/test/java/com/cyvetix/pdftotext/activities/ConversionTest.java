/*
 * Drives MainActivity end to end: a test ContentProvider serves the picked documents, the local
 * ConversionServer converts them, and the app's upload and polling work is run by tag on the test
 * thread. Each test follows one path, either a successful conversion, the failure statuses or the
 * picks that are turned down, and checks job statuses, list rows, output files, dialogs, toasts
 * and notifications along it. Docs must be registered and cleared in setUp, since doc() hands out
 * URIs whose last segment indexes its static lists.
 */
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
import android.provider.OpenableColumns;
import android.widget.TextView;


import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.workers.PollingWorker;
import com.android.vending.billing.BillingService;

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
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.conversion.core.runner.ConversionRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking and converting: MainActivity with a picked document, the stand-in service and the app's own work. */
@RunWith(AppTestRunner.class)
public class ConversionTest {

	static final String SENTENCE = "Invoices are converted to plain text here.";
	static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

	/** Documents as a picker hands them over: content URIs with a display name, size and type (contents: doc()). */
	public static class Docs extends ContentProvider {
		static final List<String> NAMES = new ArrayList<>();
		static final List<byte[]> DATA = new ArrayList<>();

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The last path segment is the index doc() gave the document in NAMES and DATA.
			int i = Integer.parseInt(uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			// SIZE is the byte length of the content that doc() registered for the URI.
			cursor.addRow(new Object[]{NAMES.get(i), DATA.get(i).length});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Any name not ending in ".pdf" is reported as a .docx document, which is how the
			// .docx picks are typed.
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
		TestSupport.setUp();
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The authority matches the URIs doc() builds, so queries on them reach Docs.
		Robolectric.setupContentProvider(Docs.class, "com.cyvetix.pdftotext.test.docs");
		// The static lists survive between tests, and the indices doc() hands out must start at 0
		// again.
		Docs.NAMES.clear();
		Docs.DATA.clear();
		// frames only as the clock moves (idle()): the converting row and the slow-conversion dialog animate endlessly
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** A picked PDF, free conversion, upload, the delayed polling work run at once, download, completion dialog instead of a notification. */
	@Test
	public void convertsPickedPdfToText() throws Exception {
		start();
		pick(doc("Invoice.pdf", TestSupport.pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		// The row shows Uploading before any work has run, since the upload work only runs when
		// runWork starts it.
		assertEquals(Arrays.asList("Invoice.pdf: Uploading"), TestSupport.rows(activity));

		// Runs the upload pass that sends the PDF and starts its conversion.
		TestSupport.runWork("upload_worker");
		// Status 2 is the one the row shows as Converting.
		assertEquals(2, job().getStatus());
		assertEquals(Arrays.asList("Invoice.pdf: Converting"), TestSupport.rows(activity));

		// the free version's limit while the conversion runs: the snackbar leads to the purchases screen
		activity.findViewById(R.id.fab_animated).performClick();
		idle();
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals(activity.getString(R.string.one_conversion_at_a_time), text.getText().toString());
		TextView upgrade = activity.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(activity.getString(R.string.upgrade), upgrade.getText().toString());
		upgrade.performClick();
		// The upgrade action only starts PurchasesActivity; Robolectric records the intent rather
		// than launching it.
		assertEquals(PurchasesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The polling pass finds the conversion done and brings the text file into the output
		// folder.
		TestSupport.runWork("polling");
		// Status 4 is shown as Completed.
		assertEquals(4, job().getStatus());
		assertEquals(Arrays.asList("Invoice.pdf: Completed"), TestSupport.rows(activity));
		// The output keeps the picked name, with .txt in place of .pdf.
		File output = new File(ConversionRunner.getOutputDirectory(activity), "Invoice.txt");
		assertTrue(new String(Files.readAllBytes(output.toPath()), "UTF-8").contains(SENTENCE));
		Dialog completion = ShadowDialog.getLatestDialog();
		assertTrue(completion.isShowing());
		assertNotNull(completion.findViewById(R.id.rate_able2doc));
		assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
	}

	/** A failed upload or a job with no source ends in 8; a conversion the service answers "failed" in 5, its notification posted on "Conversions" by NotificationReceiver
	 *  (the app closed); one still converting over 2 h after its start in 5; a failed download in 9. */
	@Test
	public void failuresEndInTheirStatuses() throws Exception {
		start();
		AppSettings settings = new AppSettings(activity);
		String server = settings.getServerUrl();
		// Nothing answers at this address in the test, so the upload fails and the job ends in 8.
		settings.setServerUrl("http://localhost:1");
		pick(doc("Offline.pdf", TestSupport.pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		TestSupport.runWork("upload_worker");
		assertEquals(8, job().getStatus());
		// Restored before the next pick, which needs a working service.
		settings.setServerUrl(server);

		// not a PDF inside: the service answers "failed"; the app is closed when the poll comes.
		// A queued job with no source ahead of it fails in 8 and holds up no other.
		ConversionJob noSource = new ConversionJob();
		noSource.setFileName("Gone.pdf");
		// Stored and queued with no URI, so the upload has no source to read.
		settings.addJob(noSource);
		settings.addToUploadQueue(noSource);
		pick(doc("Broken.pdf", "no pdf here".getBytes("UTF-8")));
		click(R.id.dialog_free_conversion);
		TestSupport.runWork("upload_worker");
		// The sourceless job fails on its own while Broken.pdf, queued behind it, still starts
		// converting.
		assertEquals(8, AnalyticsParams.findJobById(noSource.getJobId(), settings.getActiveJobs()).getStatus());
		assertEquals(2, job().getStatus());
		// Pausing and stopping puts the app in the background, so the failure shows as a
		// notification rather than a dialog.
		controller.pause().stop();
		TestSupport.runWork("polling");
		assertEquals(5, job().getStatus());
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		// The first posted notification is the one for Broken.pdf's failure.
		assertEquals(activity.getString(R.string.conversion_failed_c), shadowOf(shown.get(0)).getContentTitle().toString());
		assertNotNull(notifications.getNotificationChannel("Conversions"));

		// the service unreachable, a conversion started 3 h ago is given up as stuck
		ConversionJob stuck = new ConversionJob();
		stuck.setFileName("Stuck.pdf");
		stuck.setStatus(2);
		// Three hours back, past the two-hour limit in PollingWorker.
		stuck.setStartTime(System.currentTimeMillis() - 3 * 60 * 60 * 1000L);
		settings.addJob(stuck);
		settings.addPendingConversion(stuck);
		settings.setServerUrl("http://localhost:1");
		// Called directly: false means no pending conversion is left once the stuck one has been
		// given up.
		assertFalse(PollingWorker.pollOnce(activity));
		assertEquals(5, AnalyticsParams.findJobById(stuck.getJobId(), settings.getActiveJobs()).getStatus());
		settings.setServerUrl(server);

		// the result cannot be saved: the download fails and leaves no file
		controller.start().resume();
		pick(doc("Locked.pdf", TestSupport.pdf(SENTENCE)));
		click(R.id.dialog_free_conversion);
		TestSupport.runWork("upload_worker");
		// A directory at the .part path, made after the upload and before polling, keeps the
		// download from writing its file, so the job ends in 9.
		assertTrue(new File(ConversionRunner.getOutputDirectory(activity), "Locked.txt.part").mkdir());
		TestSupport.runWork("polling");
		assertEquals(9, job().getStatus());
		assertFalse(new File(ConversionRunner.getOutputDirectory(activity), "Locked.txt").exists());
	}

	/** The picks that are turned down, each with its message. */
	@Test
	public void checksKeepTheirMessages() throws Exception {
		start();
		// Without the business extension, a .docx pick is refused with its own toast.
		pick(doc("Letter.docx", new byte[]{1}));
		assertEquals(activity.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, and the pick is refused before
		// any job is stored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		pick(doc("Offline.pdf", TestSupport.pdf(SENTENCE)));
		assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(new AppSettings(activity).getActiveJobs().isEmpty());
	}

	/** Several files need the business extension: owned in the billing stand-in by this test's own call, unlocked by the inventory. */
	@Test
	public void selectionChecksKeepTheirMessages() throws Exception {
		// Marked owned before the activity starts, so the app's inventory query at launch finds
		// it.
		BillingService.setOwned(TestSupport.EXTENSION, true);
		start();
		// The query answers through billing callbacks, hence the wait rather than a single idle.
		TestSupport.await(() -> new AppSettings(activity).canConvertAllFormats());
		// the picker covers the screen: back in front, MainActivity allows the multiple selection now unlocked
		controller.pause().stop().start().resume();
		Uri pdf = doc("One.pdf", TestSupport.pdf(SENTENCE));
		// newRawUri holds one item and the loop adds 100, making 101 URIs: one over the 100-file
		// limit.
		ClipData many = ClipData.newRawUri("", pdf);
		for (int i = 0; i < 100; i++) {
			many.addItem(new ClipData.Item(pdf));
		}
		pickClip(many);
		assertEquals(activity.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());

		// One PDF with two .docx documents mixes types.
		ClipData mixed = ClipData.newRawUri("", pdf);
		mixed.addItem(new ClipData.Item(doc("Two.docx", new byte[]{1})));
		mixed.addItem(new ClipData.Item(doc("Three.docx", new byte[]{1})));
		// The count proves that only one toast was shown, not a second one for the two .docx
		// files.
		int toasts = ShadowToast.shownToastCount();
		pickClip(mixed);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
		// a mixed pick is not routed: no "Convert PDF to" dialog, no job listed
		assertNull(TestSupport.dialog(view -> view.getId() == R.id.word_conversion));
		assertTrue(new AppSettings(activity).getActiveJobs().isEmpty());
	}

	private void start() {
		// setup() creates, starts and resumes the activity and makes it visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
	}

	private static Uri doc(String name, byte[] data) {
		Docs.NAMES.add(name);
		Docs.DATA.add(data);
		Uri uri = Uri.parse("content://com.cyvetix.pdftotext.test.docs/document/" + (Docs.NAMES.size() - 1));
		// Registering the stream lets the content resolver open the URI for its bytes; the
		// provider itself only answers queries and types.
		shadowOf(TestSupport.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
		return uri;
	}

	/** The picker's answer to request 101. */
	private void pick(Uri uri) {
		// A single pick arrives as the intent's data URI.
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	private void pickClip(ClipData clip) {
		Intent data = new Intent();
		// A multiple pick arrives as clip data, with no data URI.
		data.setClipData(clip);
		activity.onActivityResult(101, Activity.RESULT_OK, data);
		idle();
	}

	/** Clicks the view with this id in the newest dialog showing it. */
	private void click(int id) {
		// A dialog showing the id must exist, since dialog() returns null otherwise.
		TestSupport.dialog(view -> view.getId() == id).findViewById(id).performClick();
		idle();
	}

	/** Lets 0.1 s pass on the main thread: its frames and messages run. */
	private static void idle() {
		TestSupport.idle(100);
	}

	/** The newest job's stored record. */
	private ConversionJob job() {
		ArrayList<ConversionJob> jobs = new AppSettings(activity).getActiveJobs();
		return jobs.get(jobs.size() - 1);
	}
}
