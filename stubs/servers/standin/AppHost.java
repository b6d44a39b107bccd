/*
 * What the Android host does for the app and Robolectric doesn't: it creates the download
 * services and hands their binders to bindService, and it runs the main looper while the app's
 * background threads work. Used by the README start and the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import app.ui.Util;
import jp.co.talrovo.kineticlib.KineticActivity;
import jp.co.talrovo.kineticlib.KineticActivityDelegate;
import jp.co.talrovo.kineticlib.KineticConfig;
import jp.co.talrovo.kineticlib.KineticEngine;
import jp.co.talrovo.kineticlib.KineticJavaInterface;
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
		// Both services are created up front and bound to every matching intent, whereas Android
		// creates a service only when a bindService call first needs it.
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

	/**
	 * Launches MainActivity with the content server serving stubs/content, answers the download's
	 * confirmation and completion, and returns once the engine has resumed.
	 */
	public static ActivityController<MainActivity> startEngine() throws Exception {
		if (server == null) {
			server = new ContentServer("stubs/content", KineticConfig.updateUrl);
		}
		useServer(server);
		int before = engineCalls().size();
		ActivityController<MainActivity> controller = launch();
		for (String button : new String[] {"ダウンロード開始", "OK"}) {
			if (!pumpUntil(() -> engineCalls().size() > before || positiveButton(button) != null, 20000)) {
				throw new IllegalStateException("no dialog with " + button);
			}
			if (engineCalls().size() > before) {
				break;  // the data were in place
			}
			positiveButton(button).performClick();
		}
		if (!pumpUntil(() -> engineCalls().subList(before, engineCalls().size()).contains("JniOnResume()"), 20000)) {
			throw new IllegalStateException("the engine did not start");
		}
		return controller;
	}

	private static ContentServer server = null;

	/** The positive button of the dialog showing now, when it reads text. */
	public static Button positiveButton(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return null;
		}
		Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		return button != null && text.contentEquals(button.getText()) ? button : null;
	}

	/** The engine of the activity, reached as the native engine reaches it. */
	public static KineticEngine engine(Activity activity) throws ReflectiveOperationException {
		Field delegate = KineticActivity.class.getDeclaredField("delegate");
		delegate.setAccessible(true);
		Field core = KineticActivityDelegate.class.getDeclaredField("kineticCore");
		core.setAccessible(true);
		return (KineticEngine) core.get(delegate.get(activity));
	}

	/** The KineticJavaInterface that the native engine calls. */
	public static KineticJavaInterface javaInterface(Activity activity) throws ReflectiveOperationException {
		return engine(activity).nativeInterface.m_java_interface;
	}

	/** Runs the main looper in 16 ms steps until the condition holds or the time is up. */
	public static boolean pumpUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The main looper advances only here, where on a device it runs by itself, so posted
			// work and dialogs wait until a test pumps it.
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

	/** Makes the calls on a thread of their own, as the native engine's thread makes them, and waits for it. */
	public static void fromEngine(Runnable calls) throws InterruptedException {
		// The thread is joined at once, so unlike the native engine's thread it never runs
		// alongside the test.
		Thread thread = new Thread(calls);
		thread.start();
		thread.join();
	}

	/**
	 * The first call after the first `before` ones that starts with prefix, once the engine
	 * stand-in has received it; an AssertionError when it has not within the time.
	 */
	public static String awaitCall(int before, String prefix, long timeoutMs) {
		String[] found = new String[1];
		pumpUntil(() -> {
			List<String> calls = engineCalls();
			for (String call : calls.subList(before, calls.size())) {
				if (call.startsWith(prefix)) {
					found[0] = call;
					return true;
				}
			}
			return false;
		}, timeoutMs);
		if (found[0] == null) {
			throw new AssertionError("no engine call " + prefix);
		}
		return found[0];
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
