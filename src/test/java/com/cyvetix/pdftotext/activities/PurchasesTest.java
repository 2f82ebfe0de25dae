/*
 * Tests the offers shown to a user who owns nothing: the PurchasesActivity screen and the
 * extension offer dialog that MainActivity shows after its inventory loads. Each click on an offer
 * is followed through awaitReport, keyed by product, and the report must show the placement and
 * outcome "0" and unlock nothing. Restore from the options menu starts PurchasesActivity.
 */
package com.cyvetix.pdftotext.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvetix.pdftotext.AppTestRunner;
import com.cyvetix.pdftotext.R;
import com.cyvetix.pdftotext.TestSupport;
import com.cyvetix.pdftotext.model.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static com.cyvetix.pdftotext.TestSupport.await;
import static com.cyvetix.pdftotext.TestSupport.awaitReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Purchases: a new (unpaid) user's offers, purchase attempts with their reports, and restore. */
@RunWith(AppTestRunner.class)
public class PurchasesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void purchasesScreenShowsPriceAndPurchaseEndsUnpaid() throws Exception {
		PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
		View offer = activity.findViewById(R.id.pdf_to_word_offer);
		TextView price = activity.findViewById(R.id.pdf_to_word_offer_price);
		// The price only becomes visible once the inventory has loaded, so the test waits for it
		// before reading any text.
		await(() -> price.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, offer.getVisibility());
		assertEquals("$10.49", price.getText().toString());
		// With nothing owned, the no-purchases notice is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_purchases_found).getVisibility());

		offer.performClick();
		Map<String, String> report = awaitReport("product", "lifetime");
		// The purchase report goes to the /purchase-report path and names the screen's placement.
		assertEquals("/purchase-report", report.get("path"));
		assertEquals("3.0.5", report.get("appVersion"));
		assertEquals("optionsMenuOffer", report.get("placement"));
		assertEquals("0", report.get("outcome"));
		assertFalse(new AppSettings(activity).isLifetimePurchased());
		// After a failed purchase the offer stays on screen.
		assertEquals(View.VISIBLE, offer.getVisibility());
	}

	@Test
	public void extensionOfferAfterInventoryAndRestore() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity shows its extension offer dialog only after the inventory loads, so the
		// test waits for a dialog that has the offer view.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.all_conversinos_pack_offer) != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("$10.29", ((TextView) offer.findViewById(R.id.all_conversinos_pack_offer_price)).getText().toString());

		offer.findViewById(R.id.all_conversinos_pack_offer).performClick();
		Map<String, String> report = awaitReport("product", "extension");
		assertEquals("popUpDialog", report.get("placement"));
		assertEquals("0", report.get("outcome"));
		// Clicking the offer closes its dialog even though the purchase fails.
		assertFalse(offer.isShowing());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore));
		// Restore starts PurchasesActivity asynchronously, so the test waits for the launch.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchasesActivity.class.getName(), started.getComponent().getClassName());
	}
}
