// Stand-in for Fabric (io.fabric.sdk.android, not on Maven Central): remembers and logs the first initialisation.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
	private static Fabric instance;

	/**
	 * The kits are only counted for the log and never started, unlike Fabric, which initialises
	 * each kit it is given.
	 */
	public static synchronized Fabric with(Context context, Crashlytics... kits) {
		if (instance == null) {
			instance = new Fabric();
			Log.i("Fabric", "initialised for " + context.getPackageName() + " with " + kits.length + " kit(s)");
		}
		return instance;
	}
}
