/*
 * Checks the screen, window and edit-box calls as the engine makes them. engine runs each group of
 * calls on a thread named "engine", waits for it and rethrows any exception. It then idles the UI
 * loop so that whatever the calls posted has already run before the view state is asserted.
 * MovieAndSurfaceTest uses the same helper.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

/** Screen and window, and the edit box overlay (chatbox_*), called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenAndEditBoxTest {
	/**
	 * Like Runnable, but allowed to throw checked exceptions, which engine passes on.
	 */
	interface Call {
		void run() throws Exception;
	}

	/** Makes the calls on an engine thread, then idles the UI thread until it has run what they posted. */
	static void engine(Call call) throws Exception {
		// The exception is caught on the engine thread and rethrown on the test thread, so a
		// failing call fails the test.
		Exception[] error = new Exception[1];
		Thread thread = new Thread(() -> {
			try {
				call.run();
			} catch (Exception e) {
				error[0] = e;
			}
		}, "engine");
		thread.start();
		// After the join every call has returned, so anything they posted to the UI thread is
		// queued.
		thread.join();
		if (error[0] != null) {
			throw error[0];
		}
		// The condition is never true, so this just runs the UI loop for 50 ms.
		AppHost.pumpUntil(() -> false, 50);
	}

	@Test
	public void screenAndWindowFollowTheEngine() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);

		// 0 fixes landscape and 1 portrait. 2 leaves the previous setting as it was, and -1 clears
		// it to UNSPECIFIED.
		engine(() -> java.set_orientation_fix(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		engine(() -> java.set_orientation_fix(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		engine(() -> java.set_orientation_fix(2));
		assertEquals("other values are ignored", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		engine(() -> java.set_orientation_fix(-1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// 0 keeps the screen on, and 1 clears FLAG_KEEP_SCREEN_ON again.
		engine(() -> java.set_auto_power_off(0));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		engine(() -> java.set_auto_power_off(1));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 0 hides the system bars, and 1 asks for all of them to be visible.
		engine(() -> java.set_status_bar_disp(0));
		assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
		engine(() -> java.set_status_bar_disp(1));
		assertEquals(WindowInsets.Type.systemBars(), activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Doubles hold every getter's result, whatever its numeric type, for comparison with zero
		// tolerance.
		double[] got = new double[6];
		engine(() -> {
			got[0] = java.get_display_width();
			got[1] = java.get_display_height();
			got[2] = java.get_display_scale();
			got[3] = java.get_display_dpi();
			got[4] = java.get_status_bar_height();
			got[5] = java.get_display_orientation();
		});
		assertEquals(metrics.widthPixels, got[0], 0);
		assertEquals(metrics.heightPixels, got[1], 0);
		// get_display_scale matches densityDpi and get_display_dpi matches xdpi.
		assertEquals(metrics.densityDpi, got[2], 0);
		assertEquals(metrics.xdpi, got[3], 0);
		// The status bar height is density × 25, rounded up; density 2.0 gives 50.
		assertEquals(Math.ceil(metrics.density * 25), got[4], 0);
		assertEquals(android.view.Surface.ROTATION_0, got[5], 0);
	}

	@Test
	public void editBoxIsCreatedSetReadAndDeleted() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);
		KineticEngine core = AppHost.engine(activity);
		int[] exists = new int[2];
		String[] value = new String[1];

		engine(() -> {
			exists[0] = java.chatbox_check_exist();
			java.chatbox_create("名前", 10, 20, 300, 50, 1);
			java.chatbox_set_background_color(1, 2, 3, 128);
			java.chatbox_set_moji_color(4, 5, 6, 255);
		});
		assertEquals(0, exists[0]);
		assertEquals(core.rootLayout, core.editText.getParent());
		assertEquals(View.VISIBLE, core.editText.getVisibility());
		assertEquals("名前", core.editText.getText().toString());
		// The engine passes red, green, blue and then alpha, whereas Color.argb takes alpha first.
		assertEquals("alpha last from the engine", Color.argb(128, 1, 2, 3), ((ColorDrawable) core.editText.getBackground()).getColor());
		assertEquals(Color.argb(255, 4, 5, 6), core.editText.getCurrentTextColor());

		engine(() -> {
			java.chatbox_set_pos(30, 40);
			java.chatbox_set_size(200, 60);
			// The value holds an emoji written as a surrogate pair between a and b.
			java.chatbox_set_value("a\uD83D\uDE00b");
			java.chatbox_set_disp(0);
		});
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) core.editText.getLayoutParams();
		assertEquals(30, params.leftMargin);
		assertEquals(40, params.topMargin);
		// The width set through chatbox_set_size shows up as the max width.
		assertEquals(200, core.editText.getMaxWidth());
		// chatbox_set_disp(0) leaves the box INVISIBLE, still laid out, not GONE.
		assertEquals(View.INVISIBLE, core.editText.getVisibility());

		engine(() -> {
			exists[1] = java.chatbox_check_exist();
			value[0] = java.chatbox_get_value();
			java.chatbox_delete();
		});
		assertEquals(1, exists[1]);
		// The surrogate pair is gone when the value is read back.
		assertEquals("surrogate pairs are stripped", "ab", value[0]);
		assertNull(core.editText);
		// After delete, no EditText is left among rootLayout's children.
		for (int i = 0; i < core.rootLayout.getChildCount(); i++) {
			assertFalse(core.rootLayout.getChildAt(i) instanceof android.widget.EditText);
		}
		// After delete, get_value gives nothing and check_exist gives 0, so the concatenation
		// reads just "0".
		engine(() -> value[0] = java.chatbox_get_value() + java.chatbox_check_exist());
		assertEquals("0", value[0]);
	}
}
