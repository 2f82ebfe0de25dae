// Stand-in for Fabric Crashlytics (com.crashlytics:crashlytics, not on Maven Central): logs to logcat instead of reporting.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void log(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void logException(Throwable throwable) {
		Log.w(TAG, "non-fatal", throwable);
	}
}
