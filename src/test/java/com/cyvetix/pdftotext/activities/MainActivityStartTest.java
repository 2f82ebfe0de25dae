/*
 * Checks MainActivity's first start: after setup and idling the main looper, the toolbar has nine
 * menu items, the tap-plus banner is visible, and confirming the storage explanation dialog
 * requests permission with code 201.
 */
package com.cyvetix.pdftotext.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityStartTest {

	@Before
	public void setUp() throws Exception {
		// Without this shared setup, the activity is built with state left over from other tests.
		TestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/** Start: toolbar menu, empty banner, storage explanation (request 201); the update check is in ScreensTest. */
	@Test
	public void startsWithMenuBannerAndStorageDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the work the activity posted during setup, including the storage dialog the
		// test looks up below.
		ShadowLooper.idleMainLooper();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(9, toolbar.getMenu().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tap_plus_info).getVisibility());
		((AlertDialog) TestSupport.dialog("Storage access")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the dialog's positive button makes the request, so it is checked after the click.
		assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
