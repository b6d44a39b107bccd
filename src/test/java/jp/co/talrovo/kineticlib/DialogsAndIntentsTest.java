/*
 * Drives the engine's dialog and intent calls under Robolectric and checks both the UI they
 * produce and the calls they make back. Each call runs through engine(), a button is clicked on
 * the latest AlertDialog, and lastCall reads the newest entry AppHost recorded, so every assertion
 * looks at the call the click just caused.
 */
package jp.co.talrovo.kineticlib;

import static jp.co.talrovo.kineticlib.ScreenAndEditBoxTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

/** The dialogs, toast and clipboard copy, and the intents out, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndIntentsTest {
	/**
	 * Fails the test unless a dialog is showing, so every helper below checks that too.
	 */
	private static AlertDialog shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private static EditText field() {
		// The dialog's custom view is taken to be the EditText the engine put in it.
		return (EditText) shadowOf(shown()).getView();
	}

	private static void press(int which) {
		shown().getButton(which).performClick();
		// The condition is never true, so this always pumps the full 50 ms, letting the click's
		// posted work reach the engine.
		AppHost.pumpUntil(() -> false, 50);
	}

	private static String lastCall() {
		List<String> calls = AppHost.engineCalls();
		// Throws if no call has been recorded yet.
		return calls.get(calls.size() - 1);
	}

	@Test
	public void nameInputShowsTheDefaultNameAndReturnsAtMost16Characters() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);

		engine(() -> java.start_input_name("なつみ"));
		assertEquals("なつみ", field().getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// OK returns the shown name unchanged.
		assertEquals("JniOnEndInputName(2, なつみ)", lastCall());

		engine(() -> java.start_input_name("うみ"));
		assertEquals("the default is set again on every show", "うみ", field().getText().toString());
		// 20 characters go in, and only the first 16, up to p, come back.
		field().setText("abcdefghijklmnopqrst");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("JniOnEndInputName(2, abcdefghijklmnop)", lastCall());
	}

	@Test
	public void editBoxAndEditMessageReportOkAndCancel() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);

		engine(() -> java.open_edit_box("題", "start", "init", "OK", "取消", "初期"));
		assertEquals("題", shadowOf(shown()).getTitle().toString());
		assertEquals("start", field().getText().toString());
		// The surrogate pair between a and b is dropped, so OK reports ab.
		field().setText("a\uD83D\uDE00b");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("JniOnOkOnEditBox(ab)", lastCall());
		engine(() -> java.open_edit_box("題", "start", "init", "OK", "取消", "初期"));
		field().setText("typed");
		// Cancel reports the starting text, not what was typed.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel gives back the starting text", "JniOnCancelOnEditBox(start)", lastCall());

		engine(() -> java.open_edit_msg("件名", "msg", "init", "OK", "取消", "初期"));
		field().setText("本文");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("JniOnOkOnEditMsg(本文)", lastCall());
		engine(() -> java.open_edit_msg("件名", "msg", "init", "OK", "取消", "初期"));
		// Cancel without typing still reports the starting text msg.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("JniOnCancelOnEditMsg(msg)", lastCall());
	}

	@Test
	public void alertToastAndClipboard() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);

		// All three calls share one engine() run; the alert stays up while the toast and clipboard
		// calls go on.
		engine(() -> {
			java.show_alert_dialog("お知らせ");
			java.disp_toast("トースト");
			java.copy_text_to_clipboard("コピー");
		});
		// The alert's title is always the app title, and the engine's argument becomes its
		// message.
		assertEquals(KineticConfig.appTitle, shadowOf(shown()).getTitle().toString());
		assertEquals("お知らせ", shadowOf(shown()).getMessage().toString());
		AlertDialog alert = shown();
		press(DialogInterface.BUTTON_POSITIVE);
		// OK dismisses the alert.
		assertFalse(alert.isShowing());
		assertEquals("トースト", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("コピー", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void urlTweetAndMailStartTheirIntents() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);

		engine(() -> java.open_url("http://127.0.0.1/news"));
		Intent url = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://127.0.0.1/news", url.getDataString());
		// The space and & must be escaped for the text to come back whole as one query parameter.
		engine(() -> java.open_twitter("夏 & 海"));
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("twitter.com", tweet.getData().getHost());
		assertEquals("夏 & 海", tweet.getData().getQueryParameter("text"));
		// A mailto URI, with subject and body carried as extras.
		engine(() -> java.open_mailer("support@vendor.example", "件名", "本文"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@vendor.example", mail.getDataString());
		assertEquals("件名", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
