package com.cyvetix.pdftotext;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cyvetix.pdftotext.model.AppSettings;
import com.cyvetix.pdftotext.model.ConversionStore;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

import standin.ConversionServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in service on a free port, WorkManager run on the calling thread, a clean state. */
public final class TestSupport {

	private static HttpServer server;

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the stand-in conversion service once and points the app's server setting at it. */
	public static void useServer() throws Exception {
		if (server == null) {
			server = ConversionServer.start(0);
		}
		new AppSettings(app()).setServerUrl("http://localhost:" + server.getAddress().getPort());
	}

	/** WorkManager with work-testing's synchronous set-up (work-testing 2.7.1 is not served). */
	public static void useWorkManager(Context context) {
		Executor direct = Runnable::run;
		Configuration configuration = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
	}

	/** Drops the state that outlives one test in a sandbox. */
	public static void reset() {
		WorkManagerImpl.setDelegate(null);
		ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
		ConversionStore.setInstance(null);
	}

	public static void grant(String... permissions) {
		shadowOf(app()).grantPermissions(permissions);
	}
}
