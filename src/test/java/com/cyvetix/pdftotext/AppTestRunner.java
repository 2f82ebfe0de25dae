/*
 * Gives every Robolectric test a class loader configuration that leaves the listed library
 * packages to the parent loader, so every sandbox shares one copy of those classes.
 */
package com.cyvetix.pdftotext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The one runner of every Robolectric test: OpenCV's JVM classes and natives stay outside the sandboxes,
 * since a native library binds to one class loader.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// Each prefix ends in a dot, so only that package and those below it are excluded; other
		// org.opencv packages are still loaded inside the sandbox.
		for (String pkg : new String[]{"org.bytedeco.", "org.opencv.core.", "org.opencv.imgproc.", "org.opencv.imgcodecs.", "org.opencv.utils.", "standin.", "org.apache.pdfbox.", "org.apache.poi."}) {
			builder.doNotAcquirePackage(pkg);
		}
		return builder.build();
	}
}
