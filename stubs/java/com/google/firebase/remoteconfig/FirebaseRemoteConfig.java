// Stand-in for Firebase Remote Config (old API; not on Maven Central). There is no server: a fetch
// yields the defaults read from the app's XML defaults resource, and activateFetched makes them active.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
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

	public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
		fetched = new HashMap<>(defaults);
		return Tasks.forResult(null);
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
