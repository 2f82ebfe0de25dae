/*
 * Robolectric tests drive MainActivity and the screens it starts, then check what the shadows
 * recorded: started intents, permission requests, toasts, dialogs, notifications and saved
 * settings. Each test begins from the state TestSupport.setUp prepares and hands it to
 * TestSupport.reset afterwards. The helpers start an activity and drain the main looper, write
 * small PDF files under external storage, send the ordered broadcasts the app listens for, and
 * deliver permission results by hand. Robolectric neither answers permission requests nor returns
 * activity results, so the tests read the recorded request or intent and feed the answer back
 * themselves through onRequestPermissionsResult or receiveResult.
 */
package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionJob;
import com.cyvetix.pdftotext.model.ConversionStore;

import app.conversion.service.ConversionScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add menu, the options menu and its screens, shared files, notifications and network, the update, rate and permission dialogs. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	private static MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// setup() runs the whole create-start-resume sequence; idling afterwards runs work posted
		// during it, such as a dialog shown from a handler, so callers can assert on that work
		// straight away.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static File pdf(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only a header and an end marker are written; the tests check file names and paths,
			// never the content.
			out.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
		return file;
	}

	/** The ordered broadcast the download and network paths send. */
	private static void broadcast(String action) {
		Notification notification = new NotificationCompat.Builder(TestSupport.app(), "Conversions")
				.setSmallIcon(R.drawable.ic_status_bar).setContentTitle("report.txt").build();
		Intent intent = new Intent(action).putExtra("REQUEST_CODE", 7).putExtra("NOTIFICATION", notification);
		// The private permission is passed as receiverPermission, so only receivers holding it get
		// the intent; no result receiver is given, so the final result code is never read. Idling
		// the looper delivers the broadcast before the caller asserts.
		TestSupport.app().sendOrderedBroadcast(intent, "com.cyvetix.pdftotext.PRIVATE", null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Calls the activity's callback directly with a one-element answer, because Robolectric
	 * records a permission request but never answers it. The code passed must match the request
	 * being answered, such as 200 for storage or 206 for the camera.
	 */
	private static void result(MainActivity main, int requestCode, boolean granted, String permission) {
		main.onRequestPermissionsResult(requestCode, new String[]{permission},
				new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	/** Device files (unpaid) open FileChooserListActivity (104); its pick comes back as the selection, PDF2TXT, purchase dialog. */
	@Test
	public void deviceFilesPickComesBackThroughFileChooser() throws Exception {
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The file is placed under external storage so that the chooser lists exactly one entry,
		// which the count check below depends on.
		File file = pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "report.pdf");
		MainActivity main = start(new Intent());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_device_files));
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserListActivity.class.getName(), started.getComponent().getClassName());

		FileChooserListActivity chooser = Robolectric.buildActivity(FileChooserListActivity.class, started).setup().get();
		// The list is found by position (third child of the content root's first child), so
		// reordering the chooser's layout breaks this lookup before it breaks any assertion.
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		assertEquals(1, list.getAdapter().getCount());
		// A Robolectric ListView has no child views until populateItems builds them; without it
		// getChildAt(0) would be null.
		shadowOf(list).populateItems();
		assertEquals("report.pdf", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		// The result is handed back with null data, so the selection checked next must come from
		// state the pick left behind, not from a result Intent.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		ConversionJob job = ConversionStore.getInstance(main).getSelectedFiles().get(0);
		assertEquals(file.getAbsolutePath(), job.getFilePath());
		assertEquals("PDF2TXT", job.getConversionCode());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase));
	}

	/** With storage granted the add button opens the menu (cloud files, device files and, OpenCV loaded, the scanner); a second tap closes it. */
	@Test
	public void addButtonOpensAndClosesMenu() {
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = start(new Intent());
		// All three rows are expected, the scanner row included, so this test relies on the
		// scanner being available in the test environment.
		int[] rows = {R.id.fab_mini_cloud_files, R.id.fab_mini_device_files, R.id.fab_scan_doc};
		// The first pass taps once and expects every row VISIBLE; the second pass taps again and
		// expects GONE.
		for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
			main.findViewById(R.id.fab_animated).performClick();
			// Visibility is read only after 500 ms of idling, so a change the tap posts for later
			// is also counted.
			TestSupport.idle(500);
			for (int row : rows) {
				assertEquals(visibility, main.findViewById(row).getVisibility());
			}
		}
	}

	/** Contact support (toast when no mail app can send, else the mail chooser), recommend (share chooser), supported conversions screen. */
	@Test
	public void optionsMenuContactRecommendAndConversions() {
		MainActivity main = start(new Intent());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact));
		// No app can handle the mail intent yet, so the action ends in a toast and starts nothing.
		assertEquals(main.getString(R.string.no_send_activity), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter compose = new IntentFilter(Intent.ACTION_SENDTO);
		// CATEGORY_DEFAULT is needed because implicit activity resolution only matches filters
		// that declare it.
		compose.addCategory(Intent.CATEGORY_DEFAULT);
		compose.addDataScheme("mailto");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(mail, compose);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact));
		// getNextStartedActivity takes intents from a queue, so each read here returns the intent
		// of the action just performed.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The data string keeps the URI's encoding, so the @ of the address shows as %40.
		assertEquals("mailto:support%40converter.example", send.getDataString());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_recommend_us));
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_conversions));
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals(SupportedConversions.class.getName(), screen.getComponent().getClassName());
		SupportedConversions conversions = Robolectric.buildActivity(SupportedConversions.class, screen).setup().get();
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) conversions.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The container holds one child more than CONVERSIONS; the first conversion is read at
		// index 1, so the extra child comes first.
		assertEquals(SupportedConversions.CONVERSIONS.length + 1, rows.getChildCount());
		assertEquals("PDF to Text (TXT)", ((TextView) rows.getChildAt(1)).getText().toString());
	}

	/** Rating: the stars shake and nothing is saved while no star is chosen in this dialog; a chosen star and review are saved. */
	@Test
	public void rateDialogShakesWithoutStarsAndSavesReview() {
		MainActivity main = start(new Intent());
		AppSettings settings = new AppSettings(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.star_two).performClick();
		// The dialog is cancelled with star two chosen; the zero count asserted later shows that a
		// star from a cancelled dialog is not kept.
		dialog.cancel();

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		dialog = ShadowDialog.getLatestDialog();
		View stars = dialog.findViewById(R.id.review_stars_layout);
		// With the Choreographer paused, animation frames run only as looper time advances, so the
		// 60 ms idle below moves the shake a known distance.
		ShadowChoreographer.setPaused(true);
		dialog.findViewById(R.id.review_button).performClick();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(60));
		// Sixty milliseconds into the shake the row must be turned by more than one degree, and
		// submitting with no star chosen has saved nothing.
		assertTrue(stars.getRotation() > 1f);
		assertEquals(0, settings.getRateStars());

		dialog.findViewById(R.id.star_three).performClick();
		// Choosing the third star also changes the first star's image, to the star_filled_3
		// resource that createdFromResId reports.
		assertEquals(R.drawable.star_filled_3, shadowOf(((ImageView) dialog.findViewById(R.id.star_one)).getDrawable()).getCreatedFromResId());
		((TextView) dialog.findViewById(R.id.review_edit_text)).setText("Fine");
		dialog.findViewById(R.id.review_button).performClick();
		assertEquals(3, settings.getRateStars());
		assertEquals("Fine", settings.getRateComment());
		// Closing happens after a delay: the dialog is checked closed only after 2600 ms of looper
		// time.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertFalse(dialog.isShowing());
	}

	/** Update check: only an app_version_pdf_to_text above 3000005 published at the server shows the update dialog; "Later" is kept. */
	@Test
	public void updateDialogOnlyForNewerRemoteVersion() throws Exception {
		String title = "New version available";
		start(new Intent());
		// The first start's background check has to finish and post its result before the absence
		// of the dialog proves anything.
		TestSupport.awaitTasks();
		ShadowLooper.idleMainLooper();
		assertNull(TestSupport.dialog(title));

		// Publishes the value on the test server found through AppSettings; the 200 checked below
		// confirms the server accepted it.
		HttpURLConnection publish = (HttpURLConnection) new URL(new AppSettings(TestSupport.app()).getServerUrl() + "/remote-config").openConnection();
		publish.setDoOutput(true);
		try (OutputStream out = publish.getOutputStream()) {
			// 3000006 is the smallest value above the 3000005 threshold.
			out.write("app_version_pdf_to_text=3000006".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, publish.getResponseCode());
		MainActivity activity = start(new Intent());
		// The second start reads the published value off the main thread, so the test polls until
		// the dialog appears.
		TestSupport.await(() -> TestSupport.dialog(title) != null);
		AlertDialog dialog = (AlertDialog) TestSupport.dialog(title);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(new AppSettings(activity).isUpdateDismissed());
	}

	/** The download notification's tap (SUCCESSFUL_NOTIFICATION) opens MainActivity with the rate-us dialog. */
	@Test
	public void notificationTapOpensRateDialog() {
		start(new Intent());
		assertNull(TestSupport.dialog("Do you like the app?"));
		// Only this start carries the extra, so comparing it with the bare start above shows that
		// the dialog comes from the extra.
		start(new Intent().putExtra("SUCCESSFUL_NOTIFICATION", true));
		assertNotNull(TestSupport.dialog("Do you like the app?"));
	}

	/** Offline, an open MainActivity cancels the network notification and shows the network dialog (OK clears the pending error); online it only cancels; closed, NetworkNotificationReceiver posts it on "Conversions". */
	@Test
	public void networkNotificationDialogOrReceiverOfLastResort() throws Exception {
		NotificationManager manager = TestSupport.app().getSystemService(NotificationManager.class);
		ConnectivityManager connectivity = TestSupport.app().getSystemService(ConnectivityManager.class);
		AppSettings settings = new AppSettings(TestSupport.app());
		// The controller is kept so the activity can be sent to the background later in the test.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		String title = "No internet connection";
		broadcast("com.cyvetix.pdftotext.ACTION_SHOW_NETWORK_NOTIFICATION");
		assertNull(TestSupport.dialog(title));
		// Neither a dialog nor a notification may come from this broadcast, which is sent while no
		// network error is pending.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// Offline, the upload work marks the network error and sends the network notification.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ConversionScheduler.scheduleUploadWork();
		TestSupport.runWork("upload_worker");
		assertTrue(settings.isNetworkErrorPending());
		AlertDialog dialog = (AlertDialog) TestSupport.dialog(title);
		// While the activity is resumed the dialog replaces the notification, so none is posted.
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(settings.isNetworkErrorPending());

		// With the activity paused and stopped, the same offline run must post notification 2
		// instead of a dialog.
		controller.pause().stop();
		ConversionScheduler.scheduleUploadWork();
		TestSupport.runWork("upload_worker");
		assertEquals(title, shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
		assertNotNull(manager.getNotificationChannel("Conversions"));
	}

	/** Files shared as ClipData are taken as a selection and go on as a pick (unpaid: the first file only); without storage access only after request 200 is granted. */
	@Test
	public void sharedFilesAreTakenAsSelection() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Shared");
		// Two files are shared in one ClipData; the activity has no storage access yet, so it
		// first asks for it with code 200.
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(pdf(dir, "a.pdf")));
		clip.addItem(new ClipData.Item(Uri.fromFile(pdf(dir, "b.pdf"))));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf");
		share.setClipData(clip);
		MainActivity main = start(share);
		assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);

		// The shadow grant and the callback are both given, since the permission state the app can
		// query and the result callback are separate.
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		result(main, 200, true, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ArrayList<ConversionJob> selected = ConversionStore.getInstance(main).getSelectedFiles();
		// Two files were shared but only the first is kept, because the user is unpaid.
		assertEquals(1, selected.size());
		assertEquals("a.pdf", selected.get(0).getFileName());
	}

	/** Storage (200 from the add button) and camera (206) explanation dialogs, and what each permission result does (201: the start's request). */
	@Test
	public void permissionDialogsAndResults() {
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		MainActivity main = start(new Intent());
		AppSettings settings = new AppSettings(main);
		// Code 201 is the start's own storage request; denying it shows a toast and sets the
		// denied-on-create flag.
		result(main, 201, false, storage);
		assertEquals(main.getString(R.string.permission_denied_on_create), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isPermissionDeniedOnCreate());

		main.findViewById(R.id.fab_animated).performClick();
		((AlertDialog) TestSupport.dialog("Storage access")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(200, shadowOf(main).getLastRequestedPermission().requestCode);
		result(main, 200, false, storage);
		assertEquals(main.getString(R.string.tost_permission_denied), ShadowToast.getTextOfLatestToast());
		TestSupport.grant(storage);
		// A granted 200 opens the add menu and clears the denied-on-create flag set above.
		result(main, 200, true, storage);
		assertEquals(View.VISIBLE, main.findViewById(R.id.fab_mini_device_files).getVisibility());
		assertFalse(settings.isPermissionDeniedOnCreate());

		main.findViewById(R.id.fab_scan_doc).performClick();
		((AlertDialog) TestSupport.dialog("Camera access")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(206, shadowOf(main).getLastRequestedPermission().requestCode);
		result(main, 206, false, Manifest.permission.CAMERA);
		assertEquals(main.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());
		// The camera is never granted on the shadow, yet a granted 206 result alone starts
		// ScannerActivity.
		result(main, 206, true, Manifest.permission.CAMERA);
		assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		result(main, 204, true, storage);
		// A granted 204 starts the chooser with request code 104, as in the device-files test.
		assertEquals(104, shadowOf(main).getNextStartedActivityForResult().requestCode);
		result(main, 205, true, storage);
		// A granted 205 leads to the same no-mail toast as contact support, since no mail app is
		// registered in this test.
		assertEquals(main.getString(R.string.no_send_activity), ShadowToast.getTextOfLatestToast());
	}
}
