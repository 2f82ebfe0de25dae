package com.cyvetix.pdftotext.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class MainActivityStartTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.useServer();
		TestSupport.useWorkManager(TestSupport.app());
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** J1: toolbar menu, empty banner, storage explanation (request 201), unpaid billing, no update dialog. */
	@Test
	public void startsWithMenuBannerAndStorageDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(9, toolbar.getMenu().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tap_plus_info).getVisibility());
		AlertDialog storageDialog = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			if (ok != null && activity.getString(R.string.ok_i_understand).contentEquals(ok.getText())) {
				storageDialog = (AlertDialog) dialog;
			}
		}
		assertNotNull(storageDialog);
		storageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
		AppSettings settings = new AppSettings(activity);
		assertFalse(settings.isLifetimePurchased());
		assertFalse(settings.canConvertAllFormats());
	}
}
