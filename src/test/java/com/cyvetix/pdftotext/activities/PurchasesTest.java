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
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.Callable;

import standin.ConversionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: a new (unpaid) user's offers, purchase attempts with their reports, and restore. */
@RunWith(AppTestRunner.class)
public class PurchasesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.useServer();
		TestSupport.useWorkManager(TestSupport.app());
		ConversionServer.PURCHASE_REPORTS.clear();
	}

	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/** Runs the main looper until cond holds (billing callbacks, AsyncTask and report threads). */
	static void await(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 400 && !cond.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(cond.call());
	}

	static Map<String, String> awaitReport(String product) throws Exception {
		await(() -> ConversionServer.PURCHASE_REPORTS.stream().anyMatch(r -> product.equals(r.get("product"))));
		return ConversionServer.PURCHASE_REPORTS.stream().filter(r -> product.equals(r.get("product"))).findFirst().get();
	}

	@Test
	public void purchasesScreenShowsPriceAndPurchaseEndsUnpaid() throws Exception {
		PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
		View offer = activity.findViewById(R.id.pdf_to_word_offer);
		TextView price = activity.findViewById(R.id.pdf_to_word_offer_price);
		await(() -> price.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, offer.getVisibility());
		assertEquals("$10.49", price.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_purchases_found).getVisibility());

		offer.performClick();
		Map<String, String> report = awaitReport("lifetime");
		assertEquals("/purchase-report", report.get("path"));
		assertEquals("optionsMenuOffer", report.get("placement"));
		assertEquals("0", report.get("outcome"));
		assertFalse(new AppSettings(activity).isLifetimePurchased());
		assertEquals(View.VISIBLE, offer.getVisibility());
	}

	@Test
	public void extensionOfferAfterInventoryAndRestoreKeepUnpaid() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.all_conversinos_pack_offer) != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("$10.29", ((TextView) offer.findViewById(R.id.all_conversinos_pack_offer_price)).getText().toString());
		assertEquals("/register", awaitReportPath("/register").get("path"));

		offer.findViewById(R.id.all_conversinos_pack_offer).performClick();
		Map<String, String> report = awaitReport("extension");
		assertEquals("popUpDialog", report.get("placement"));
		assertEquals("0", report.get("outcome"));
		assertFalse(offer.isShowing());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_restore));
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PurchasesActivity.class.getName(), started.getComponent().getClassName());
		AppSettings settings = new AppSettings(activity);
		assertFalse(settings.isLifetimePurchased());
		assertFalse(settings.canConvertAllFormats());
	}

	static Map<String, String> awaitReportPath(String path) throws Exception {
		await(() -> ConversionServer.PURCHASE_REPORTS.stream().anyMatch(r -> path.equals(r.get("path"))));
		return ConversionServer.PURCHASE_REPORTS.stream().filter(r -> path.equals(r.get("path"))).findFirst().get();
	}
}
