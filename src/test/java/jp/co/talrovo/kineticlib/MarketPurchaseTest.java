/*
 * Drives the engine's purchase calls against a local market server that holds two catalogue items.
 * The test plays the user by pressing dialog buttons and checks the callbacks the engine receives.
 * Each purchase call runs on its own thread, while next and press pump the UI loop on the test
 * thread until the expected callback or dialog appears. Callbacks are consumed in order: seen
 * moves past each match, so a later next never matches an earlier callback.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.market.DeviceIds;
import jp.co.talrovo.kn.summerpockets.MainActivity;
import standin.AppHost;
import standin.MarketServer;

/** Market purchases through MarketPurchaseHelper and BillingApi against the market stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarketPurchaseTest {
	/**
	 * The server's catalogue, purchases and payments decide every answer below; use points the
	 * app's market URLs at it.
	 */
	private MarketServer market;
	private ActivityController<MainActivity> controller;
	private KineticJavaInterface engine;
	/**
	 * Index into AppHost.engineCalls() of the first callback not yet consumed. start sets it past
	 * the calls made during launch, so only this test's callbacks are matched.
	 */
	private int seen;

	@Before
	public void start() throws Exception {
		market = new MarketServer();
		market.use();
		// Prices show up in the confirmation text, e.g. item b at 240 gives アイテムB（￥240）.
		market.addItem("a", "アイテムA", 120);
		market.addItem("b", "アイテムB", 240);
		controller = AppHost.startEngine();
		engine = AppHost.javaInterface(controller.get());
		seen = AppHost.engineCalls().size();
	}

	@After
	public void stop() {
		// Each test starts its own server in start, so it is closed after every test.
		market.close();
	}

	/** Calls the interface from a thread of its own, as the native engine does. */
	private static void fromEngine(Runnable call) {
		// The call runs apart from the test thread, which must stay free to pump the UI loop and
		// answer the dialogs the call brings up.
		new Thread(call).start();
	}

	/** The next call the engine receives (after those already seen) that starts with prefix. */
	private String next(String prefix) {
		// A one-element array lets the lambda hand the matched call back out.
		String[] found = new String[1];
		assertTrue("engine call " + prefix, AppHost.pumpUntil(() -> {
			List<String> calls = AppHost.engineCalls();
			// The scan starts at seen, not 0. With seen 4 and a match at 6, seen becomes 7, and
			// calls 4 and 5 are passed over for good.
			for (int i = seen; i < calls.size(); i++) {
				if (calls.get(i).startsWith(prefix)) {
					found[0] = calls.get(i);
					seen = i + 1;
					return true;
				}
			}
			return false;
		}, 20000));
		return found[0];
	}

	/** Presses the button of the showing dialog that reads text; returns the dialog's message. */
	private static String press(String text) {
		Button[] button = new Button[1];
		assertTrue("dialog with " + text, AppHost.pumpUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded by name; otherwise a progress
			// spinner could be taken for the question.
			if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
				return false;
			}
			// Only the positive and negative buttons are searched, so a neutral button is never
			// pressed.
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button b = ((AlertDialog) dialog).getButton(which);
				if (b != null && text.contentEquals(b.getText())) {
					button[0] = b;
					return true;
				}
			}
			return false;
		}, 20000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Read before the click, while this dialog is still the latest one.
		String message = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
		button[0].performClick();
		// Waiting for dismissal keeps the next press from finding this same dialog still showing.
		assertTrue(AppHost.pumpUntil(() -> !dialog.isShowing(), 20000));
		return message;
	}

	@Test
	public void startPurchaseChecksOwnershipConfirmsAndPays() throws Exception {
		assertEquals(56, engine.check_purchase("a"));
		// Item a is already held on the server, so start_purchase ends with 10 without asking, and
		// check_purchase turns from 56 to 79.
		market.addPurchase("a");
		fromEngine(() -> engine.start_purchase(1, "a", "A"));
		assertEquals("JniOnEndPurchase(10)", next("JniOnEndPurchase"));
		assertEquals(79, engine.check_purchase("a"));

		fromEngine(() -> engine.start_purchase(2, "b", "B"));
		// Cancelling the confirmation question ends the purchase with 12.
		assertEquals("アイテムB（￥240）を購入しますか？", press("キャンセル"));
		assertEquals("JniOnEndPurchase(12)", next("JniOnEndPurchase"));

		// Unpaid: 402 asks to charge; both answers end in 12, the charge opens the store.
		for (String answer : new String[] {"チャージ画面へ", "キャンセル"}) {
			fromEngine(() -> engine.start_purchase(2, "b", "B"));
			press("はい");
			assertEquals("ポイントが足りません！チャージを行いますか？", press(answer));
			assertEquals("JniOnEndPurchase(12)", next("JniOnEndPurchase"));
		}
		// Only the charge answer starts an activity, so the next started one is the store, opened
		// on DeviceIds.storeUrl.
		assertEquals(DeviceIds.storeUrl, shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertEquals(56, engine.check_purchase("b"));

		// Once paid, the confirmation alone ends with 10.
		market.pay("b");
		fromEngine(() -> engine.start_purchase(2, "b", "B"));
		press("はい");
		assertEquals("JniOnEndPurchase(10)", next("JniOnEndPurchase"));
		assertEquals(79, engine.check_purchase("b"));

		// Deleting the held record for b resets only b; a keeps its 79.
		engine.market_func_delete_save_item_in_hand("b");
		assertEquals(56, engine.check_purchase("b"));
		assertEquals(79, engine.check_purchase("a"));
	}

	@Test
	public void startPurchaseErrorsShowTheServersMessageAndOkSends11() throws Exception {
		// Not in the catalogue: the item query's error.
		fromEngine(() -> engine.start_purchase(3, "c", "C"));
		// The server's own error text is shown with an OK button, and pressing OK ends with 11.
		assertEquals("アイテムが見つかりません。", press("OK"));
		assertEquals("JniOnEndPurchase(11)", next("JniOnEndPurchase"));

		// A nonce that another server issued, encrypted with that server's key, is refused: the
		// ownership check's error, and no ownership.
		market.addPurchase("a");
		try (MarketServer other = new MarketServer()) {
			// other.use() points every market URL at the second server, and the history URL is
			// then put back to the first. The nonce therefore comes from one server while the
			// ownership check goes to the other, which refuses it.
			String history = DeviceIds.purchaseHistoryUrl;
			other.use();
			DeviceIds.purchaseHistoryUrl = history;
			fromEngine(() -> engine.start_purchase(1, "a", "A"));
			assertEquals("nonce が不正です。", press("OK"));
			assertEquals("JniOnEndPurchase(11)", next("JniOnEndPurchase"));
		}
		// The refused check leaves a reported as not held, even though the first server has the
		// purchase.
		assertEquals(56, engine.check_purchase("a"));
	}

	@Test
	public void marketFuncsReportThroughTheirNatives() {
		// The check shows a progress dialog, and by the time the callback arrives that dialog is
		// hidden again.
		fromEngine(() -> engine.market_func_check_item_in_hand("a", 0));
		assertEquals("JniMarketFuncOnSuccessOnCheckItemInHand(0)", next("JniMarketFunc"));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().orElse(null);
		assertNotNull("progress shown", progress);
		assertFalse("progress hidden", progress.isShowing());

		fromEngine(() -> engine.market_func_purchase_item("a", 0));
		press("はい");
		// Cancelling at the charge question, with a still unpaid, reports OnCancel and not an
		// error.
		press("キャンセル");
		assertEquals("JniMarketFuncOnCancelOnPurchaseItem()", next("JniMarketFunc"));

		market.pay("a");
		fromEngine(() -> engine.market_func_purchase_item("a", 0));
		press("はい");
		assertEquals("JniMarketFuncOnSuccessOnPurchaseItem()", next("JniMarketFunc"));
		fromEngine(() -> engine.market_func_check_item_in_hand("a", 0));
		assertEquals("JniMarketFuncOnSuccessOnCheckItemInHand(1)", next("JniMarketFunc"));
		fromEngine(() -> engine.market_func_check_game_purchased("a", 0));
		assertEquals("JniMarketFuncOnSuccessOnCheckGamePurchased(1)", next("JniMarketFunc"));
		fromEngine(() -> engine.market_func_check_game_purchased("b", 0));
		assertEquals("JniMarketFuncOnSuccessOnCheckGamePurchased(0)", next("JniMarketFunc"));

		// Bought already: the server's 403 becomes the app's own message.
		fromEngine(() -> engine.market_func_purchase_item("a", 0));
		press("はい");
		assertEquals("JniMarketFuncOnErrorOnPurchaseItem(既に所持しているアイテムです。)", next("JniMarketFunc"));

		// The request itself fails: the requester's message.
		DeviceIds.nonceUrl = "http://127.0.0.1:1/api/nonce";
		fromEngine(() -> engine.market_func_check_game_purchased("a", 0));
		assertTrue(next("JniMarketFunc").startsWith("JniMarketFuncOnErrorOnCheckGamePurchased(通信エラーが発生しました。java.net.ConnectException"));
	}
}
