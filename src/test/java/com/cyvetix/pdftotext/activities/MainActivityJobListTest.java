/*
 * Tests MainActivity's job list against job records written through AppSettings and real files
 * written into the ConversionRunner output folder. Each test seeds records with job and files with
 * write, then starts the activity through start or a controller with storage access granted. It
 * drives the row context menus through menu and the sort dialog through sort, then checks the
 * visible rows with TestSupport.rows, the stored records with stored and code, and the files on
 * disk. The seeding has to happen before the activity starts, because the rows asserted right
 * after start already show the seeded jobs.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AnalyticsParams;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.model.JobViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.conversion.core.runner.ConversionRunner;
import app.conversion.service.ConversionScheduler;
import app.conversion.service.DownloadFileService;

import static com.cyvetix.pdftotext.TestSupport.idle;
import static com.cyvetix.pdftotext.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The job list and its actions, and the folder scan: jobs stored as the app stores them, real files in the output folder. */
@RunWith(AppTestRunner.class)
public class MainActivityJobListTest {

	/**
	 * Seeds jobs and reads back what the activity stored, so the test and the app see the same
	 * records.
	 */
	private AppSettings settings;
	/**
	 * The output folder: write puts files here, and rename, delete and the folder scan are checked
	 * against it.
	 */
	private File out;

	@Before
	public void setUp() throws Exception {
		// This runs first because both fields below are built from TestSupport.app().
		TestSupport.setUp();
		settings = new AppSettings(TestSupport.app());
		out = ConversionRunner.getOutputDirectory(TestSupport.app());
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Open, share, rename (name clash), details, remove, delete with undo on a finished job. */
	@Test
	public void finishedJobActions() throws Exception {
		// Its timestamp of 2000 is later than taken.txt's 1000, so it is listed first, and status
		// 4 is shown as Completed.
		ConversionJob report = job("report.pdf", 4, 2000, write("report.txt", "hello"));
		// The job helper has already stored the record, so this change only reaches the store
		// through the updateJob call below.
		report.setConversionCode("PDF2TXT");
		settings.updateJob(report);
		// Its file, taken.txt, is the name the rename below collides with.
		job("taken.txt", 4, 1000, write("taken.txt", "other"));
		MainActivity activity = start();
		assertEquals(Arrays.asList("report.pdf: Completed", "taken.txt: Completed"), rows(activity));
		// Registering a chooser activity lets the open and share chooser intents resolve, so each
		// can be read back with the real intent in EXTRA_INTENT.
		ComponentName chooser = new ComponentName("android", "ChooserActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, new IntentFilter(Intent.ACTION_CHOOSER));

		menu(activity, "report.pdf").findViewById(R.id.action_open).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The content URI serves the job's file rather than its listed name: "report.txt" and 5
		// bytes for "hello", not "report.pdf".
		assertEquals("report.txt 5", query(open.getData()));
		assertFalse(settings.shouldPromptOnOpen());
		menu(activity, "report.pdf").findViewById(R.id.action_share).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

		menu(activity, "report.pdf").findViewById(R.id.action_rename).performClick();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText name = rename.findViewById(R.id.rename_edittext);
		// The edit field holds the file name without its extension, so "report" comes from
		// report.txt.
		assertEquals("report", name.getText().toString());
		name.setText("taken");
		// "taken" plus the kept extension .txt clashes with the existing taken.txt, so a toast
		// appears and the dialog stays open.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.filename_exists), ShadowToast.getTextOfLatestToast());
		assertTrue(rename.isShowing());
		name.setText("summary");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		File summary = new File(out, "summary.txt");
		// The rename moves the file, so the content is now under summary.txt and report.txt is
		// gone.
		assertEquals("hello", new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(out, "report.txt").exists());
		assertEquals(summary.getPath(), stored(report).getFilePath());
		// The row now shows the new file name instead of the job's original name "report.pdf".
		assertEquals(Arrays.asList("summary.txt: Completed", "taken.txt: Completed"), rows(activity));

		menu(activity, "summary.txt").findViewById(R.id.action_details).performClick();
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(summary.getPath(), ((TextView) details.findViewById(R.id.details_file_path)).getText().toString());
		assertEquals("summary.txt", ((TextView) details.findViewById(R.id.details_file_name)).getText().toString());

		// Remove from list drops only the record: the count falls to 1 and taken.txt stays on
		// disk.
		menu(activity, "taken.txt").findViewById(R.id.action_remove_from_list).performClick();
		assertEquals(Arrays.asList("summary.txt: Completed"), rows(activity));
		assertEquals(1, settings.getJobCount());
		assertTrue(new File(out, "taken.txt").exists());

		// Delete: undo brings the job back and keeps the file; without undo the file goes when the snackbar closes.
		menu(activity, "summary.txt").findViewById(R.id.action_delete).performClick();
		// The row goes at once, before the snackbar closes.
		assertEquals(0, rows(activity).size());
		// The snackbar's action is the undo, and idle lets it finish.
		activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		idle(1000);
		assertEquals(Arrays.asList("summary.txt: Completed"), rows(activity));
		assertEquals(1, settings.getJobCount());
		assertTrue(summary.exists());
		// A second delete with no undo: the file stays while the snackbar shows and is gone after
		// idle(4000).
		menu(activity, "summary.txt").findViewById(R.id.action_delete).performClick();
		assertTrue(summary.exists());
		idle(4000);
		assertFalse(summary.exists());
		assertEquals(0, settings.getJobCount());
		assertEquals(0, rows(activity).size());
	}

	/** Remove, retry download (queued for the download work) and retry upload (queued for the upload work) on failed jobs. */
	@Test
	public void failedJobActions() throws Exception {
		// A failed upload needs a real source file, its URI, an extension and conversion settings
		// so that Try again can queue it.
		File source = new File(TestSupport.app().getCacheDir(), "notes.txt");
		Files.write(source.toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
		ConversionJob upload = job("notes.txt", 8, 3000, source);
		upload.setSourceUri(Uri.fromFile(source).toString());
		upload.setExtension("txt");
		upload.setConversionCode("2PDF");
		upload.setConversionType("FILE_TO_PDF");
		settings.updateJob(upload);
		// Status 9 shows as Download failed and status 5 as Conversion failed; neither job has a
		// file.
		job("draft.txt", 9, 2000, null);
		job("broken.pdf", 5, 1000, null);
		MainActivity activity = start();
		assertEquals(Arrays.asList("notes.txt: Upload failed", "draft.txt: Download failed", "broken.pdf: Conversion failed"), rows(activity));

		// Removing one failed job leaves two rows and two stored records.
		menu(activity, "broken.pdf").findViewById(R.id.action_remove_from_list).performClick();
		assertEquals(2, rows(activity).size());
		assertEquals(2, settings.getJobCount());

		menu(activity, "draft.txt").findViewById(R.id.action_try_again).performClick();
		// idle lets the retry reach the list before the rows are read.
		idle(300);
		assertEquals(Arrays.asList("notes.txt: Upload failed", "draft.txt: Downloading"), rows(activity));
		assertEquals(1, settings.getPendingDownloads().size());

		menu(activity, "notes.txt").findViewById(R.id.action_try_again).performClick();
		idle(300);
		assertEquals(Arrays.asList("notes.txt: Uploading", "draft.txt: Downloading"), rows(activity));
		// The retried upload heads the upload queue with its stored status set to 1, shown as
		// Uploading, and the count stays at 2 because the retries change the existing records
		// instead of adding new ones.
		assertEquals(upload.getJobId(), settings.getUploadQueue().get(0).getJobId());
		assertEquals(1, stored(upload).getStatus());
		assertEquals(2, settings.getJobCount());
		// Each retry enqueued work under its tag; the work is not run here.
		for (String tag : new String[]{"download_worker", "upload_worker"}) {
			assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(activity).getWorkInfosByTag(tag).get().get(0).getState());
		}
	}

	/** Cancel stops the upload and download work and sets 8 (upload), 9 (download), 7 (converting). */
	@Test
	public void cancelRunningJobs() throws Exception {
		// Statuses 1, 3 and 2 show as Uploading, Downloading and Converting, and the timestamps
		// 3000, 2000 and 1000 fix the row order.
		ConversionJob up = job("up.txt", 1, 3000, null);
		ConversionJob down = job("down.txt", 3, 2000, null);
		ConversionJob conv = job("conv.txt", 2, 1000, null);
		MainActivity activity = start();
		assertEquals(Arrays.asList("up.txt: Uploading", "down.txt: Downloading", "conv.txt: Converting"), rows(activity));

		// The work is enqueued just before each tap: its 500 ms delay runs on the wall clock.
		AlertDialog menu = menu(activity, "up.txt");
		// This gives the upload_worker tag work for the cancel to stop; without it no work exists
		// and the CANCELLED check below has nothing to read.
		ConversionScheduler.scheduleUploadWork();
		menu.findViewById(R.id.action_cancel).performClick();
		menu = menu(activity, "down.txt");
		// The same for the download_worker tag.
		new DownloadFileService(activity).enqueueWork();
		menu.findViewById(R.id.action_cancel).performClick();
		// The converting job has no work enqueued, only its status changes.
		menu(activity, "conv.txt").findViewById(R.id.action_cancel).performClick();
		assertEquals(Arrays.asList("up.txt: Upload failed", "down.txt: Download failed", "conv.txt: Cancelled"), rows(activity));
		assertEquals(Arrays.asList(8, 9, 7), Arrays.asList(stored(up).getStatus(), stored(down).getStatus(), stored(conv).getStatus()));
		// Cancelling also sets the store's upload and download cancel flags.
		assertTrue(ConversionStore.getInstance(activity).isUploadCancelled());
		assertTrue(ConversionStore.getInstance(activity).isDownloadCancelled());
		for (String tag : new String[]{"upload_worker", "download_worker"}) {
			assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(activity).getWorkInfosByTag(tag).get().get(0).getState());
		}
	}

	/** Sort by name and by date from the options menu; the jobs and the sort survive a restart. */
	@Test
	public void sortAndRestart() throws Exception {
		// The timestamps 3000, 1000 and 2000 give a newest-first date order of beta, gamma, Alpha,
		// which differs from the name order because Alpha is the oldest.
		job("beta.txt", 4, 3000, write("beta.txt", "b"));
		job("Alpha.txt", 4, 1000, write("Alpha.txt", "a"));
		job("gamma.txt", 4, 2000, write("gamma.txt", "g"));
		// The controller is kept so this first activity can be destroyed before the restart.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = controller.setup().get();
		List<String> byDate = Arrays.asList("beta.txt: Completed", "gamma.txt: Completed", "Alpha.txt: Completed");
		List<String> byName = Arrays.asList("Alpha.txt: Completed", "beta.txt: Completed", "gamma.txt: Completed");
		assertEquals(byDate, rows(activity));
		sort(activity, R.id.radio_button_sort_name);
		assertEquals(byName, rows(activity));

		// Setting the ConversionStore instance to null stops the second start from reusing the
		// first one's instance, so the name order seen afterwards comes from what was stored.
		controller.pause().stop().destroy();
		ConversionStore.setInstance(null);
		activity = start();
		assertEquals(byName, rows(activity));
		sort(activity, R.id.radio_button_sort_date);
		assertEquals(byDate, rows(activity));
	}

	/** Folder scan: on a first start, granting storage (request 201) lists the output folder's files once each; folder scanning is on by default. */
	@Test
	public void folderScanListsOutputFiles() throws Exception {
		// The modification times 4000 down to 1000 put the files newest first, and there is one
		// file with no extension, one .txt, one .docx and one .pdf.
		write("README", "r").setLastModified(4000);
		write("a.txt", "a").setLastModified(3000);
		write("b.docx", "b").setLastModified(2000);
		write("c.pdf", "c").setLastModified(1000);
		// Built without storage access, the activity lists nothing until the permission result for
		// request 201 arrives.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, rows(activity).size());
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		List<String> files = Arrays.asList("README: Completed", "a.txt: Completed", "b.docx: Completed", "c.pdf: Completed");
		assertEquals(files, rows(activity));
		// The stored conversion code follows the extension: .docx gets PDF2DOC, .pdf gets 2PDF,
		// and .txt or no extension gets null.
		assertEquals(Arrays.asList(null, null, "PDF2DOC", "2PDF"), Arrays.asList(code("README"), code("a.txt"), code("b.docx"), code("c.pdf")));
		menu(activity, "README").findViewById(R.id.action_rename).performClick();
		// With no extension to strip, the rename field shows the whole name.
		assertEquals("README", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_edittext)).getText().toString());

		ConversionStore.setInstance(null);
		// A restart with a new store still shows each file once and stores four records, so files
		// already listed are not added again.
		assertEquals(files, rows(start()));
		assertEquals(4, settings.getJobCount());
	}

	/** A job record as the app stores it, with its file (or none). */
	private ConversionJob job(String name, int status, long time, File file) {
		// Status 4 is stored with the state COMPLETED and any other status with RUNNING, and every
		// job gets job type 1 and the current date as its last-modified value.
		ConversionJob job = new ConversionJob();
		job.setFileName(name);
		job.setFilePath(file == null ? null : file.getPath());
		job.setStatus(status);
		job.setState(status == 4 ? "COMPLETED" : "RUNNING");
		job.setTimestamp(time);
		job.setLastModified(AnalyticsParams.getCurrentDate());
		job.setJobType(1);
		// addJob stores the record straight away, so later changes to the returned object need
		// settings.updateJob.
		settings.addJob(job);
		return job;
	}

	private File write(String name, String text) throws Exception {
		// Writes UTF-8 text into the output folder and returns the file, so callers can set its
		// time or point a job at it.
		File file = new File(out, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static MainActivity start() {
		// The grant comes before the build, so the activity is created with storage access.
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ConversionJob stored(ConversionJob job) {
		// Looks the record up again by id among the active jobs, so the check sees what the
		// activity stored rather than the test's own object.
		return AnalyticsParams.findJobById(job.getJobId(), settings.getActiveJobs());
	}

	/** The stored conversion code of the job listing this file. */
	private String code(String name) {
		// Returns the code of the first active job whose file name matches.
		for (ConversionJob job : settings.getActiveJobs()) {
			if (name.equals(job.getFileName())) {
				return job.getConversionCode();
			}
		}
		// Fails the test when no job has that name.
		throw new AssertionError("no job " + name);
	}

	/** Taps the row showing name and returns the context menu it opens. */
	private static AlertDialog menu(MainActivity activity, String name) {
		RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
		// Called only for its effect on the list before the loop; its result is dropped.
		rows(activity);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			JobViewHolder row = (JobViewHolder) list.findViewHolderForAdapterPosition(i);
			// Rows are matched on their shown name, so after a rename the caller must pass the new
			// name.
			if (row.nameText.getText().toString().equals(name)) {
				row.itemView.performClick();
				return (AlertDialog) ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void sort(MainActivity activity, int option) {
		// Opens the sort dialog from the options menu, checks the wanted radio button and
		// confirms.
		shadowOf(activity).clickMenuItem(R.id.action_sort);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(option)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The name and size the app's FileProvider gives for uri: the file it serves. */
	private static String query(Uri uri) {
		try (Cursor cursor = TestSupport.app().getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			// Joins the display name and the size with a space: for a 5-byte report.txt this gives
			// "report.txt 5".
			return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
		}
	}
}
