/*
 * Tests the Google Play billing calls of the Java interface against a BillingClient whose products
 * and payments the test controls. Each test starts from a reset client with products a and b and
 * starts the engine. It then runs start-up and an item info query for a, b and x from the engine's
 * thread, waiting for the engine's finish call. reply makes a call from the engine thread and
 * waits up to 10 seconds for the named result. Purchases end unpaid unless payNextFlow was called
 * first, and a bought item stays visible to later checks and receipt queries within the test.
 */
package stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.android.billingclient.api.BillingClient;

import jp.co.talrovo.kineticlib.KineticJavaInterface;
import jp.co.talrovo.kn.summerpockets.MainActivity;
import standin.AppHost;

/** google_play_func_* through GooglePlayBridge and PlayBilling, on a store that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
	private ActivityController<MainActivity> controller;
	private KineticJavaInterface ji;

	@Before
	public void startUp() throws Exception {
		BillingClient.reset();
		BillingClient.addProduct("a", "Aの品", "¥120", "Aの説明");
		BillingClient.addProduct("b", "Bの品", "¥240", "Bの説明");
		controller = AppHost.startEngine();
		ji = AppHost.javaInterface(controller.get());
		// The info query for a, b and x finishes with 1 and an empty message even though x is
		// unknown.
		assertEquals("JniGooglePlayFuncOnFinishOnGetItemInfo(1, )", reply(() -> {
			ji.google_play_func_start_up();
			ji.google_play_func_get_item_info("a,b,x");
		}, "JniGooglePlayFuncOnFinishOnGetItemInfo"));
	}

	/** Makes the call from the engine's own thread and returns the engine's first new call named name. */
	private static String reply(Runnable call, String name) throws InterruptedException {
		int before = AppHost.engineCalls().size();
		AppHost.fromEngine(call);
		// The name is matched together with its opening parenthesis, so a call whose name merely
		// starts with it is not taken.
		return AppHost.awaitCall(before, name + "(", 10000);
	}

	private String purchase(String key) throws InterruptedException {
		return reply(() -> ji.google_play_func_purchase_item(key, 0), "JniGooglePlayFuncOnFinishOnPurchaseItem");
	}

	private String check(String key) throws InterruptedException {
		return reply(() -> ji.google_play_func_check_item_in_hand(key), "JniGooglePlayFuncOnFinishOnCheckItemInHand");
	}

	@Test
	public void itemInfoGivesTheStoresValuesByIndexAndById() {
		// Only the two known products count; x is dropped.
		assertEquals(2, ji.google_play_func_get_item_num());
		assertEquals(List.of("b", "Bの品", "Bの説明", "¥240"), List.of(ji.google_play_func_get_item_id_for_index(1),
				ji.google_play_get_item_title_for_index(1), ji.google_play_get_item_description_for_index(1),
				ji.google_play_get_item_price_for_index(1)));
		assertEquals(List.of("a", "Aの品", "Aの説明", "¥120"), List.of(ji.google_play_func_get_item_id_for_id("a"),
				ji.google_play_get_item_title_for_id("a"), ji.google_play_get_item_description_for_id("a"),
				ji.google_play_get_item_price_for_id("a")));
		// An index past the end or an unknown id gives empty strings instead of failing.
		assertEquals(List.of("", "", ""), List.of(ji.google_play_func_get_item_id_for_index(2),
				ji.google_play_func_get_item_id_for_id("x"), ji.google_play_get_item_price_for_id("x")));
	}

	@Test
	public void purchaseEndsUnpaidUnlessTheTestPaysThenIsSavedWithItsReceipt() throws Exception {
		// Without payNextFlow the purchase ends with -2, and an unknown product gives -4 with the
		// failure message.
		assertEquals("JniGooglePlayFuncOnFinishOnPurchaseItem(-2, )", purchase("a"));
		assertTrue(purchase("x").startsWith("JniGooglePlayFuncOnFinishOnPurchaseItem(-4, アイテムの購入に失敗しました。"));
		// The local check for a changes from 56 to 79 after the paid purchase, while b stays at
		// 56.
		assertEquals(56, ji.google_play_func_check_item_in_hand_local("a"));
		BillingClient.payNextFlow();
		assertEquals("JniGooglePlayFuncOnFinishOnPurchaseItem(1, )", purchase("a"));
		assertEquals(79, ji.google_play_func_check_item_in_hand_local("a"));
		assertEquals(56, ji.google_play_func_check_item_in_hand_local("b"));
		String order = ji.google_play_func_get_purchase_data("a"), token = ji.google_play_func_get_purchase_token("a");
		assertTrue(order.startsWith("order."));
		// The signature this client returns is the app's package name.
		assertEquals("jp.co.talrovo.kn.summerpockets", ji.google_play_func_get_purchase_signature("a"));
		assertTrue(!token.isEmpty() && !token.equals(order));
		assertEquals("", ji.google_play_func_get_purchase_token("b"));
		// owned already: the store refuses a second purchase
		BillingClient.payNextFlow();
		// A repeat purchase of an item already owned is refused with errno=7.
		assertEquals("JniGooglePlayFuncOnFinishOnPurchaseItem(-4, アイテムの購入に失敗しました。\nerrno=7)", purchase("a"));
	}

	@Test
	public void checkItemInHandFollowsPurchaseAcknowledgeAndUse() throws Exception {
		// The second value is 0 before purchase, 1 after it, 2 after acknowledge, and 0 again
		// after use.
		assertEquals("JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 0, )", check("a"));
		BillingClient.payNextFlow();
		purchase("a");
		assertEquals("JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 1, )", check("a"));
		assertEquals("JniGooglePlayFuncOnFinishOnAcknowledgeItem(1, )",
				reply(() -> ji.google_play_func_acknowledge_item("a"), "JniGooglePlayFuncOnFinishOnAcknowledgeItem"));
		assertEquals("JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 2, )", check("a"));
		assertEquals("JniGooglePlayFuncOnFinishOnUseItem(1, )",
				reply(() -> ji.google_play_func_use_item("a"), "JniGooglePlayFuncOnFinishOnUseItem"));
		assertEquals("JniGooglePlayFuncOnFinishOnCheckItemInHand(1, 0, )", check("a"));
		assertEquals(56, ji.google_play_func_check_item_in_hand_local("a"));
	}

	@Test
	public void destroyEndsTheConnectionAndTheNextStartUpConnectsAfresh() throws Exception {
		// Destroying the activity ends the billing connection, so a purchase on the new engine
		// fails until start_up is called again.
		controller.pause().stop().destroy();
		ji = AppHost.javaInterface(AppHost.startEngine().get());
		assertEquals("JniGooglePlayFuncOnFinishOnPurchaseItem(-4, アイテムの購入に失敗しました。認証が通っていません。)", purchase("a"));
		ji.google_play_func_start_up();
		assertEquals("JniGooglePlayFuncOnFinishOnPurchaseItem(-2, )", purchase("a"));
	}
}
