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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 menu and screens, J11 shared files, J12 notifications and network, the update, rate and permission dialogs. */
@RunWith(AppTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.useServer();
		TestSupport.useWorkManager(TestSupport.app());
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	private static MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** True when the dialog's views show the text. */
	private static boolean shows(Dialog dialog, String text) {
		return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static File pdf(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
		return file;
	}

	/** J3/J10: device files (unpaid) open FileChooserListActivity (104); its pick comes back as the selection, PDF2TXT, purchase dialog. */
	@Test
	public void deviceFilesPickComesBackThroughFileChooser() throws Exception {
		TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = pdf(new File(Environment.getExternalStorageDirectory(), "Docs"), "report.pdf");
		MainActivity main = start(new Intent());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_device_files));
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserListActivity.class.getName(), started.getComponent().getClassName());

		FileChooserListActivity chooser = Robolectric.buildActivity(FileChooserListActivity.class, started).setup().get();
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		assertEquals("report.pdf", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
		shadowOf(list).performItemClick(0);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		ConversionJob job = ConversionStore.getInstance(main).getSelectedFiles().get(0);
		assertEquals(file.getAbsolutePath(), job.getFilePath());
		assertEquals("PDF2TXT", job.getConversionCode());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase));
	}
	/** J10: contact support (toast when nothing can send, else the mail chooser), recommend (share chooser), supported conversions screen. */
	@Test
	public void optionsMenuContactRecommendAndConversions() {
		MainActivity main = start(new Intent());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact));
		assertEquals(main.getString(R.string.no_send_activity), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		ComponentName system = new ComponentName("android", "com.android.internal.app.ChooserActivity");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(system);
		IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(system, choose);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_contact));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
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
		assertEquals(SupportedConversions.CONVERSIONS.length + 1, rows.getChildCount());
		assertEquals("PDF to Text (TXT)", ((TextView) rows.getChildAt(1)).getText().toString());
	}
	/** J10 rate: the stars shake and nothing is saved while no star is chosen in this dialog; a chosen star and review are saved. */
	@Test
	public void rateDialogShakesWithoutStarsAndSavesReview() {
		MainActivity main = start(new Intent());
		AppSettings settings = new AppSettings(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.star_two).performClick();
		dialog.cancel();

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
		dialog = ShadowDialog.getLatestDialog();
		View stars = dialog.findViewById(R.id.review_stars_layout);
		ShadowChoreographer.setPaused(true);
		dialog.findViewById(R.id.review_button).performClick();
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertTrue(stars.getRotation() > 1f);
		assertEquals(0, settings.getRateStars());

		dialog.findViewById(R.id.star_three).performClick();
		assertEquals(R.drawable.star_filled_3, shadowOf(((ImageView) dialog.findViewById(R.id.star_one)).getDrawable()).getCreatedFromResId());
		((TextView) dialog.findViewById(R.id.review_edit_text)).setText("Fine");
		dialog.findViewById(R.id.review_button).performClick();
		assertEquals(3, settings.getRateStars());
		assertEquals("Fine", settings.getRateComment());
		shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(2600));
		assertFalse(dialog.isShowing());
	}
}
