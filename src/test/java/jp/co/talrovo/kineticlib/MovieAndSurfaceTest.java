/*
 * Checks movie playback and the GL view as the engine drives them. play_movie replaces the GL view
 * with a video view. A tap ends the movie only after 3 s, and a touch beside the video, completion
 * and stop_movie also end it, each putting the GL view back under rootLayout. The second test
 * takes the private renderer out of the GL view and plays the GL thread by hand to see which
 * surface and frame callbacks reach the engine and how the render sleep interval paces frames.
 * Calls go through ScreenAndEditBoxTest.engine, which runs them on a separate thread and then
 * idles the UI loop.
 */
package jp.co.talrovo.kineticlib;

import static jp.co.talrovo.kineticlib.ScreenAndEditBoxTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import standin.AppHost;

/** The movie and its skipping touches; the GL view's touches, surface and frames. */
@RunWith(RobolectricTestRunner.class)
public class MovieAndSurfaceTest {
	private static MotionEvent down() {
		// A press at (10, 20) at time 0; tap adds the matching release 10 ms later at the same
		// point.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
	}

	private static void tap(View view) {
		view.dispatchTouchEvent(down());
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 20, 0));
	}

	private static List<String> callsSince(int from) {
		List<String> calls = AppHost.engineCalls();
		calls = calls.subList(from, calls.size());
		// Sound-only frames keep arriving while a movie plays; dropping them leaves only the touch
		// calls to check.
		calls.removeIf(call -> call.equals("JniOnDrawFrameSoundOnly()"));
		return calls;
	}

	private static int alive(KineticJavaInterface java) throws Exception {
		int[] alive = new int[1];
		// A one-element array carries the answer out of the engine-thread lambda.
		engine(() -> alive[0] = java.check_movie_is_alive());
		return alive[0];
	}

	@Test
	public void movieIsSkippedByATouchAfter3sAndGivesTheGLViewBack() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);
		KineticEngine core = AppHost.engine(activity);

		engine(() -> java.play_movie("/sdcard/op.mp4", 0xFF000000, 128, 1, 1));
		assertEquals(1, alive(java));
		assertNull("the video replaces the GL view", core.glView);
		ShadowVideoView video = shadowOf(core.videoView);
		assertEquals("/sdcard/op.mp4", video.getVideoPath());
		// The prepared callback is fired by hand, after which the video view reports START.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Sound-only frames start flowing once the movie plays; this waits up to 2 s for the
		// first.
		assertTrue(AppHost.pumpUntil(() -> AppHost.engineReceived("JniOnDrawFrameSoundOnly()"), 2000));

		int before = AppHost.engineCalls().size();
		tap(core.rootLayout);
		assertEquals("too early to skip", 1, alive(java));
		// Sleeps past the 3 s threshold, so the next tap skips the movie.
		Thread.sleep(3100);
		tap(core.rootLayout);  // lands on the MovieView
		assertEquals(0, alive(java));
		assertTrue(core.glView.getParent() == core.rootLayout);
		// Touches made while the movie plays still reach the engine. The list since before opens
		// with a press and ends with the release that finishes the gesture.
		List<String> calls = callsSince(before);
		assertTrue(calls.get(0).startsWith("JniOnTouchEvent(MotionEvent { action=ACTION_DOWN"));
		assertTrue("the rest of the gesture follows", calls.get(calls.size() - 1).startsWith("JniOnTouchEvent(MotionEvent { action=ACTION_UP"));

		engine(() -> java.play_movie("/sdcard/ed.mp4", 0xFF000000, 255, 1, 1));
		Thread.sleep(3100);
		// The touch goes straight to the container, beside the video view, and still ends the
		// movie.
		core.videoContainer.onTouchEvent(down());  // a touch beside the video
		assertEquals(0, alive(java));
		assertTrue(core.glView.getParent() == core.rootLayout);

		engine(() -> java.play_movie("/sdcard/ed.mp4", 0xFF000000, 255, 1, 1));
		// Completion ends the movie without any touch or wait; the listener is called with a null
		// player.
		shadowOf(core.videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(0, alive(java));
		assertTrue(core.glView.getParent() == core.rootLayout);

		engine(() -> java.play_movie("/sdcard/ed.mp4", 0xFF000000, 255, 1, 1));
		// The shadow is taken before stop_movie so that its state can still be read after the
		// movie ends.
		video = shadowOf(core.videoView);
		engine(() -> java.stop_movie());
		assertEquals(0, alive(java));
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
		assertTrue(core.glView.getParent() == core.rootLayout);
	}

	/** What the GL thread does: creates and sizes the surface, then draws two frames; returns their time in ms. */
	private static long onGLThread(KineticRenderer renderer) throws InterruptedException {
		long[] took = new long[1];
		// The renderer's callbacks run on a new thread, apart from both the test thread and the
		// engine thread.
		Thread gl = new Thread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 320, 480);
			long start = System.nanoTime();
			renderer.onDrawFrame(null);
			renderer.onDrawFrame(null);
			// The two frames are timed together, in ms, from just before the first draw to just
			// after the second.
			took[0] = (System.nanoTime() - start) / 1000000;
		}, "GLThread");
		gl.start();
		// Joining before returning makes took[0] hold the finished measurement.
		gl.join();
		return took[0];
	}

	@Test
	public void glViewForwardsTouchesSurfaceAndFramesWhileResumed() throws Exception {
		ActivityController<?> controller = AppHost.startEngine();
		KineticJavaInterface java = AppHost.javaInterface(controller.get());
		KineticEngine core = AppHost.engine(controller.get());
		// The renderer is a private field, so it is read by reflection.
		Field field = KineticGLView.class.getDeclaredField("renderer");
		field.setAccessible(true);
		KineticRenderer renderer = (KineticRenderer) field.get(core.glView);

		int before = AppHost.engineCalls().size();
		tap(core.rootLayout);
		assertTrue(callsSince(before).get(0).startsWith("JniOnTouchEvent(MotionEvent { action=ACTION_DOWN"));
		before = AppHost.engineCalls().size();
		// With a 300 ms interval, two frames take at least 300 ms in total.
		engine(() -> java.set_render_sleep_time_mills(300));
		long took = onGLThread(renderer);
		assertEquals(List.of("JniOnSurfaceCreated()", "JniOnSurfaceChanged(320, 480)", "JniOnDrawFrame()", "JniOnDrawFrame()"), callsSince(before));
		assertTrue("frames wait the engine's interval: " + took, took >= 300);
		engine(() -> java.init_render_sleep_time_mills());
		took = onGLThread(renderer);
		// After init_render_sleep_time_mills the same two frames take under 250 ms.
		assertTrue("back to the default interval: " + took, took < 250);

		// Once paused, surface and frame calls run but none reaches the engine.
		controller.pause();
		before = AppHost.engineCalls().size();
		onGLThread(renderer);
		assertEquals("nothing reaches the engine while paused", List.of(), callsSince(before));
	}
}
