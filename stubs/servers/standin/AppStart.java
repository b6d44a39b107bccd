/*
 * The README start: runs the real MyApplication and MainActivity in Robolectric against the
 * content server on 127.0.0.1 serving stubs/content (and with DeviceIds and the market's key
 * pointed at the market server stand-in, MarketServer), answers the download confirmation with its
 * start button and the completion with OK, and prints each dialog shown and each call the engine
 * stand-in receives. The second start, with the data in place, goes straight to the engine and
 * ends with it resumed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talrovo.kn.summerpockets.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private int printed = 0;
	private Dialog lastDialog = null;

	@Test
	public void start() throws Exception {
		try (ContentServer server = new ContentServer("stubs/content", jp.co.talrovo.kineticlib.KineticConfig.updateUrl);
				MarketServer market = new MarketServer()) {
			AppHost.useServer(server);
			market.use();
			System.out.println("content server: " + server.url());
			System.out.println("market server: " + app.market.DeviceIds.nonceUrl);
			for (int run = 1; run <= 2; run++) {
				System.out.println("=== start " + run + " ===");
				int before = AppHost.engineCalls().size();
				ActivityController<MainActivity> controller = AppHost.launch();
				while (!AppHost.engineCalls().subList(before, AppHost.engineCalls().size()).contains("JniOnResume()")) {
					if (!AppHost.pumpUntil(() -> printNews(), 30000)) {
						throw new IllegalStateException("the start did not reach the engine");
					}
				}
				printNews();
				ViewGroup content = controller.get().findViewById(android.R.id.content);
				System.out.println("GL view in the content: " + hasGLView(content));
				if (run == 1) {
					// Between the runs the activity is torn down, but the process and its static
					// fields live on, unlike a fresh app start.
					controller.pause().stop().destroy();
					printNews();
				}
			}
		}
	}

	/** Prints what is new; true when something needs the loop to stop and look again. */
	private boolean printNews() {
		List<String> calls = AppHost.engineCalls();
		boolean news = false;
		for (; printed < calls.size(); printed++) {
			System.out.println("engine: " + calls.get(printed));
			news = true;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			lastDialog = dialog;
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
				Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positive != null && positive.getVisibility() == Button.VISIBLE && positive.getText().length() > 0) {
					System.out.println("  pressing \"" + positive.getText() + "\"");
					// Every positive button with text is pressed at once, as a user accepting each
					// dialog would; a negative answer is never tried.
					positive.performClick();
				}
			}
			news = true;
		}
		return news;
	}

	private static boolean hasGLView(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof GLSurfaceView
					|| (group.getChildAt(i) instanceof ViewGroup && hasGLView((ViewGroup) group.getChildAt(i)))) {
				return true;
			}
		}
		return false;
	}
}
