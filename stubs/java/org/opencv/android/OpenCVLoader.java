// Stand-in for OpenCV's Android loader (the opencv Android AAR is not used): loads bytedeco's OpenCV natives.
package org.opencv.android;

import android.util.Log;

import org.bytedeco.javacpp.Loader;

public class OpenCVLoader {
	public static boolean initDebug() {
		try {
			Loader.load(org.bytedeco.opencv.opencv_java.class);
			return true;
		} catch (Throwable t) {
			Log.e("OpenCVLoader", "cannot load the OpenCV natives", t);
			return false;
		}
	}
}
