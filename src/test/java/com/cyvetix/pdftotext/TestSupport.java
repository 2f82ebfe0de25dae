/*
 * Shared set-up and helpers for the Robolectric tests. setUp points the app at the local
 * ConversionServer, installs a WorkManager that runs work on the calling thread and clears the
 * server's recorded data, and reset drops what would leak into the next test. The other helpers
 * move the main looper's clock, run enqueued work by tag, wait for conditions and reports, build
 * test PDFs and search view trees and dialogs. Tests call setUp in @Before and reset in @After, as
 * ConversionTest and ImageConversionTest do.
 */
package com.cyvetix.pdftotext;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.vending.billing.BillingService;
import com.cyvetix.pdftotext.activities.MainActivity;
import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.cyvetix.pdftotext.model.JobViewHolder;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import standin.ConversionServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in service on a free port, WorkManager run on the calling thread, a clean state. */
public final class TestSupport {

	/** The billing stand-in's items that tests mark owned. */
	public static final String LIFETIME = "com.cyvetix.pdftotext.lifetime_10";
	public static final String EXTENSION = "com.cyvetix.pdftotext.businessextension";

	/**
	 * Started on first use and kept for the life of this class, so later tests reuse its port.
	 */
	private static HttpServer server;

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in conversion service once and points the app's server setting at it. */
	public static void useServer() throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port, which is read back from the server's
			// address below.
			server = ConversionServer.start(0);
		}
		new AppSettings(app()).setServerUrl("http://localhost:" + server.getAddress().getPort());
	}

	/** The stand-in service, synchronous WorkManager and no purchase reports yet. */
	public static void setUp() throws Exception {
		useServer();
		useWorkManager(app());
		// These collections belong to ConversionServer's class, which the test runner keeps
		// outside the sandboxes, so entries from earlier tests remain until they are cleared here.
		ConversionServer.PURCHASE_REPORTS.clear();
		ConversionServer.REMOTE_CONFIG.clear();
	}

	/** WorkManager with work-testing's synchronous set-up (work-testing 2.7.1 is not served). */
	public static void useWorkManager(Context context) {
		// Runnable::run executes each submitted task on the thread that submits it, so work runs
		// on the thread that triggers it rather than on a pool.
		Executor direct = Runnable::run;
		Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
		// setDelegate makes later WorkManager getInstance calls return this instance.
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
	}

	/** Waits (30 s at most) until the app's background tasks (MainActivity's LoadPurchasesTask, the Remote Config fetch) have ended. */
	public static void awaitTasks() throws InterruptedException {
		java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// Submitted and completed counts are compared on the shared AsyncTask pool. Unlike await,
		// running out of the 30 s ends the wait silently, with no failed assertion.
		for (long end = System.currentTimeMillis() + 30_000; tasks.getCompletedTaskCount() < tasks.getTaskCount() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
	}

	/** Drops the state that outlives one test in a sandbox. */
	public static void reset() throws InterruptedException {
		// A task of this test still running (e.g. MainActivity's LoadPurchasesTask) would bind the next test's store
		// to this test's application.
		awaitTasks();
		WorkManagerImpl.setDelegate(null);
		// Clearing the delegate alone would leave the cached default instance, bound to this
		// test's application, for the next getInstance.
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		ConversionStore.setInstance(null);
		BillingService.setOwned(LIFETIME, false);
		BillingService.setOwned(EXTENSION, false);
	}

	public static void grant(String... permissions) {
		shadowOf(app()).grantPermissions(permissions);
	}

	/** Idles the main looper until the condition holds; fails after 30 s (threads, billing and report callbacks). */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!condition.call()) {
			// The deadline is checked only while the condition still fails, so a condition met on
			// the last round still passes.
			assertTrue("not met within 30 s", System.currentTimeMillis() < deadline);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Lets the main thread's clock move, frame by frame: its frames and messages run. */
	public static void idle(long millis) {
		// Steps are 16 ms, so the total rounds up to a multiple of 16: idle(100) runs seven steps,
		// 112 ms.
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Runs the app's enqueued (delayed) work with this tag now; WorkManager 2.7 starts the worker from the main thread, then 0.1 s passes there. */
	public static void runWork(String tag) throws Exception {
		for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosByTag(tag).get()) {
			// Work that is running, blocked or finished is left alone; startWork runs an enqueued
			// request at once, skipping any initial delay.
			if (info.getState() == WorkInfo.State.ENQUEUED) {
				WorkManagerImpl.getInstance(app()).startWork(info.getId().toString());
			}
		}
		idle(100);
	}

	/** The first purchase report the stand-in service recorded with this field value, once it has come. */
	public static Map<String, String> awaitReport(String field, String value) throws Exception {
		Callable<Map<String, String>> find = () -> {
			List<Map<String, String>> reports;
			// Copied under the list's lock, since the server's threads may add reports while the
			// stream reads.
			synchronized (ConversionServer.PURCHASE_REPORTS) {
				reports = new ArrayList<>(ConversionServer.PURCHASE_REPORTS);
			}
			return reports.stream().filter(r -> value.equals(r.get(field))).findFirst().orElse(null);
		};
		await(() -> find.call() != null);
		return find.call();
	}

	/** A one-page PDF holding the text. */
	public static byte[] pdf(String text) throws Exception {
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				// Helvetica is one of the standard 14 fonts, so no font file is loaded or
				// embedded.
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				// PDF coordinates start at the bottom-left corner: the line begins 72 pt (one
				// inch) from the left and 700 pt up the default page.
				content.newLineAtOffset(72, 700);
				content.showText(text);
				content.endText();
			}
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** The first view under root that matches, or null. */
	public static View find(View root, Predicate<View> match) {
		// Depth first, parent before children, so the first match in layout order wins.
		if (match.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static Predicate<View> text(String text) {
		return view -> view instanceof TextView && text.contentEquals(((TextView) view).getText());
	}

	/** The newest dialog still showing a view that matches, or null. */
	public static Dialog dialog(Predicate<View> match) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the end of the shown list, so the most recently shown dialog is tried first.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && find(dialogs.get(i).getWindow().getDecorView(), match) != null) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	public static Dialog dialog(String text) {
		return dialog(text(text));
	}

	/** The job rows from the top of the screen down (the list is laid out reversed): "name: state". */
	public static List<String> rows(MainActivity activity) {
		// The short idle lets a pending layout pass bind the rows before they are read.
		idle(50);
		RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
		List<String> rows = new ArrayList<>();
		// Each adapter position must have a bound holder on screen; positions are read from last
		// to first because the list is reversed.
		for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
			JobViewHolder row = (JobViewHolder) list.findViewHolderForAdapterPosition(i);
			rows.add(row.nameText.getText() + ": " + row.stateText.getText());
		}
		return rows;
	}
}
