/*
 * What the Android host does for the app and Robolectric doesn't: it creates the download
 * services and hands their binders to bindService, and it runs the main looper while the app's
 * background threads work. Used by the README start and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import app.ui.Util;
import jp.co.talrovo.kineticlib.KineticConfig;
import jp.co.talrovo.kn.summerpockets.MainActivity;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService4;

public final class AppHost {
	/** The tag under which KineticJavaInterface.LOG writes what the engine stand-in receives. */
	public static final String ENGINE_TAG = "[KineticJavaInterface]";

	private AppHost() {
	}

	/** Points the configured base URL's host at the server, keeping its path. */
	public static void useServer(ContentServer server) {
		KineticConfig.updateUrl = server.url();
	}

	/** Creates the download services as the system would when the app binds them. */
	public static void createServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> cls : List.of(VAAnigemaLibDownloadService3.class, VAAnigemaLibDownloadService4.class)) {
			Service service = Robolectric.setupService(cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(app, cls), new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		}
	}

	/** Creates, starts and resumes MainActivity, with the engine's calls logged. */
	public static ActivityController<MainActivity> launch() {
		Util.debug = true;
		createServices();
		// a storage with 1 GiB free, where Robolectric's StatFs would report none
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1 << 20, 1 << 18, 1 << 18);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper in 16 ms steps until the condition holds or the time is up. */
	public static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** Every call the engine stand-in has received so far, as "Name(args)". */
	public static List<String> engineCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE_TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** True once the engine stand-in has received a call that starts with prefix. */
	public static boolean engineReceived(String prefix) {
		for (String call : engineCalls()) {
			if (call.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
