/*
 * Launches MainActivity in Robolectric against a conversion service, then reports what came up: a
 * PNG of the window, the toolbar's menu titles, every visible text and the text of each dialog
 * still showing. A service already answering at the stored server URL is used as it is. Otherwise
 * TestSupport starts the local ConversionServer and repoints the setting.
 */
package com.cyvetix.pdftotext;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.startup.InitializationProvider;

import com.cyvetix.pdftotext.activities.MainActivity;
import com.cyvetix.pdftotext.model.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the stand-in service (the one already running at the default server_url, else its own), then
 * MainActivity launched as Android launches it, a screenshot in target/screen.png and what the screen and its dialogs
 * show. Run with -Dtest=StartApp; the test suite leaves it out.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// A 200 from "/remote-config" counts as a running service; anything else, including a
		// refused connection, falls back to the local one.
		if (!answers(new AppSettings(TestSupport.app()).getServerUrl() + "/remote-config")) {
			TestSupport.useServer();
		}
		// Registering androidx.startup's provider under the app's authority lets its initializers
		// run as they do when the app process starts.
		Robolectric.setupContentProvider(InitializationProvider.class, "com.cyvetix.pdftotext.androidx-startup");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Background tasks post their results to the main looper, so the looper is idled only
		// after they have ended, and the screen then shows those results.
		TestSupport.awaitTasks();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getMenu().size(); i++) {
			System.out.println("Menu: " + toolbar.getMenu().getItem(i).getTitle());
		}
		for (String words : words(root, new ArrayList<>())) {
			System.out.println("Shows: " + words);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + String.join(" ", words(dialog.getWindow().getDecorView(), new ArrayList<>())));
			}
		}
	}

	/** Whether a service answers at the URL (a stand-in service run alone). */
	private static boolean answers(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(1000);
			// Only the connect step has the 1 s limit; no read timeout is set.
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}

	/** The texts that the view and those under it show, top down. */
	private static List<String> words(View view, List<String> words) {
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return words;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			words.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			words(((ViewGroup) view).getChildAt(i), words);
		}
		return words;
	}
}
