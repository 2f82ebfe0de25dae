// Stand-in for Firebase Remote Config (old API; not on Maven Central). A fetch asks the stand-in server
// (GET <server_url>/remote-config) for its published values, laid over the defaults read from the app's XML
// defaults resource; activateFetched makes them active. When the server doesn't answer, the fetch fails.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvetix.pdftotext.model.AppSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;

	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
	private final Map<String, String> defaults = new HashMap<>();
	private Map<String, String> fetched;
	private final Map<String, String> active = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		this.settings = settings;
	}

	public synchronized FirebaseRemoteConfigInfo getInfo() {
		return new FirebaseRemoteConfigInfo(settings);
	}

	/** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap> from an XML resource. */
	public synchronized void setDefaults(int xmlResId) {
		try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(xmlResId)) {
			String tag = null, key = null, value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
					key = parser.getText().trim();
				} else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
					value = parser.getText().trim();
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null) {
						defaults.put(key, value == null ? "" : value);
						key = null;
						value = null;
					}
					tag = null;
				}
			}
		} catch (Exception e) {
			Log.w("FirebaseRemoteConfig", "cannot read defaults resource " + xmlResId, e);
		}
	}

	/** Off the main thread: the published values over the defaults, or a failed Task when the server doesn't answer. */
	public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
		// The cacheExpirationSeconds argument is ignored, so every call goes to the server;
		// Firebase instead answers from its cache while the last fetch is younger than that many
		// seconds.
		final String url = new AppSettings(ActivityThread.currentApplication()).getServerUrl() + "/remote-config";
		// Defaults are copied into the fetched values here, so after activation a key the server
		// lacks keeps its default from fetch time; Firebase keeps defaults apart from active
		// values, so a later setDefaults still takes effect.
		final Map<String, String> values = new HashMap<>(defaults);
		final TaskCompletionSource<Void> result = new TaskCompletionSource<>();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					try (InputStream in = connection.getInputStream()) {
						JSONObject published = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
						for (Iterator<String> keys = published.keys(); keys.hasNext(); ) {
							String key = keys.next();
							values.put(key, published.getString(key));
						}
					}
					synchronized (FirebaseRemoteConfig.this) {
						fetched = values;
					}
					result.setResult(null);
				} catch (Exception e) {
					Log.w("FirebaseRemoteConfig", "fetch from " + url + " failed", e);
					result.setException(e);
				}
			}
		});
		return result.getTask();
	}

	public synchronized boolean activateFetched() {
		if (fetched == null) {
			return false;
		}
		active.clear();
		active.putAll(fetched);
		fetched = null;
		return true;
	}

	public synchronized long getLong(String key) {
		String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
