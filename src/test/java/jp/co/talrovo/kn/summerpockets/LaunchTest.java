/*
 * Runs the whole app start against a content server that serves the stub content: the confirm
 * dialog, the completion dialog, then the engine's first calls. After that, each activity
 * lifecycle event must show up as the engine's latest call. A second launch finds the data already
 * in place and must reach the engine without any confirmation. The server is created before each
 * test and registered with AppHost, so the app's update URL is answered by it, and it is closed
 * afterwards.
 */
package jp.co.talrovo.kn.summerpockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talrovo.kineticlib.KineticConfig;
import standin.AppHost;
import standin.ContentServer;

/** Start → stages → data download → engine, then the lifecycle forwarded to the engine. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = new ContentServer("stubs/content", KineticConfig.updateUrl);
		AppHost.useServer(server);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Pumps for up to 20 seconds until a dialog's positive button has this text, then clicks it;
	 * the assertion names the text if no such dialog appears.
	 */
	private static void press(String text) {
		assertTrue("dialog with " + text, AppHost.pumpUntil(() -> AppHost.positiveButton(text) != null, 20000));
		AppHost.positiveButton(text).performClick();
	}

	/**
	 * Most lifecycle assertions look only at the newest engine call, so each event must be
	 * forwarded before the controller call returns.
	 */
	private static String lastCall() {
		List<String> calls = AppHost.engineCalls();
		return calls.get(calls.size() - 1);
	}

	@Test
	public void launchDownloadsThenRunsTheEngineAndForwardsTheLifecycle() {
		ActivityController<MainActivity> controller = AppHost.launch();
		press("ダウンロード開始");
		press("OK");
		assertTrue(AppHost.pumpUntil(() -> AppHost.engineReceived("JniOnResume"), 20000));
		// The engine sees init with the starter name, then create, start and resume, in that order
		// and before anything else.
		assertEquals(List.of("JniOnInit(agp0154.kn.summerpockets.starter)", "JniOnCreate(1)", "JniOnStart()", "JniOnResume()"),
				AppHost.engineCalls().subList(0, 4));
		// The activity's content holds one root layout, and the GL surface is its first child.
		ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root.getChildAt(0) instanceof GLSurfaceView);

		controller.pause();
		assertEquals("JniOnPause()", lastCall());
		controller.resume();
		assertEquals("JniOnResume()", lastCall());
		controller.get().onBackPressed();
		assertEquals("JniOnBackPressed()", lastCall());
		controller.get().onLowMemory();
		assertEquals("JniOnLowMemory()", lastCall());
		// The intent's URI is checked with contains, because other calls may follow it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sample://open?id=3")));
		assertTrue(AppHost.engineCalls().contains("JniOnNewIntentUri(sample://open?id=3)"));
		controller.get().onCreateOptionsMenu(shadowOf(controller.get()).getOptionsMenu());
		assertEquals("JniOnCreateOptionsMenu()", lastCall());
		controller.pause().stop().destroy();
		assertTrue(AppHost.engineCalls().containsAll(List.of("JniOnStop()", "JniOnDestroy()")));

		// The second start finds the data in place: no dialog, straight to the engine.
		ShadowDialog.reset();
		// Counting from here, the second launch must add init, create, start and resume, so the
		// fourth new call is resume.
		int before = AppHost.engineCalls().size();
		AppHost.launch();
		assertTrue(AppHost.pumpUntil(() -> AppHost.engineCalls().size() >= before + 4, 20000));
		assertEquals("JniOnResume()", AppHost.engineCalls().get(before + 3));
		// Progress dialogs are allowed; a dialog of any other class would be a confirmation.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertEquals("no confirmation", ProgressDialog.class, dialog.getClass());
		}
	}
}
