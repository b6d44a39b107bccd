package jp.co.talrovo.kineticlib;

import static jp.co.talrovo.kineticlib.ScreenAndEditBoxTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

/** The web view overlay, its native:// links, and the cookies it shares with HTTP. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	@Test
	public void webViewOpensIsCheckedForwardsNativeLinksAndCloses() throws Exception {
		Activity activity = AppHost.startEngine().get();
		KineticJavaInterface java = AppHost.javaInterface(activity);
		KineticEngine core = AppHost.engine(activity);
		// check[0] holds check_web_view right after opening and check[1] after closing; it is an
		// array so the lambdas can write to it.
		int[] check = new int[2];

		engine(() -> {
			java.open_web_view("http://127.0.0.1:9/info.html", "閉じる");
			check[0] = java.check_web_view();
		});
		// The result is already 1 although the call ran on the engine thread before the panel
		// existed, so the check cannot depend on the UI having built the view.
		assertEquals("active before the UI thread has built it", 1, check[0]);
		WebPanel panel = core.webViewOverlay;
		// The panel's own layout is attached to the engine's root layout, beside the GL view.
		assertEquals(core.rootLayout, panel.rootLayout.getParent());
		assertEquals("http://127.0.0.1:9/info.html", shadowOf(panel.webView).getLastLoadedUrl());
		assertEquals("閉じる", panel.closeButton.getText().toString());

		WebViewClient client = shadowOf(panel.webView).getWebViewClient();
		// Returning true means the web view does not load the link itself; instead the engine gets
		// it as its latest recorded call.
		assertTrue(client.shouldOverrideUrlLoading(panel.webView, "native://buy?id=3"));
		List<String> calls = AppHost.engineCalls();
		assertEquals("JniWebViewOnUrlLoading(native://buy?id=3)", calls.get(calls.size() - 1));
		// A plain http URL is left to the web view, and the unchanged call count shows that
		// nothing reached the engine.
		assertFalse(client.shouldOverrideUrlLoading(panel.webView, "http://127.0.0.1:9/next.html"));
		assertEquals(calls.size(), AppHost.engineCalls().size());

		engine(() -> java.close_web_view());
		assertNull(core.webViewOverlay);
		// Closing drops both the engine's reference and the panel's own layout, which leaves the
		// root with a single child.
		assertNull(panel.rootLayout);
		assertEquals(1, core.rootLayout.getChildCount());  // the GL view alone
		engine(() -> check[1] = java.check_web_view());
		assertEquals(0, check[1]);
	}

	@Test
	public void cookiesComeBackFromTheWebViewAndDeleteCookieRemovesThem() throws Exception {
		List<String> cookies = new CopyOnWriteArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
			if (exchange.getRequestURI().getPath().equals("/login")) {
				exchange.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
			}
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			Activity activity = AppHost.startEngine().get();
			KineticJavaInterface java = AppHost.javaInterface(activity);
			KineticEngine core = AppHost.engine(activity);
			int[] id = {0};
			// Each run takes a fresh ack number, so the wait below matches this request's finish
			// call and not an earlier one; it pumps for up to 10 seconds.
			Runnable request = () -> {
				int ack = ++id[0];
				try {
					engine(() -> java.start_connect(ack, new HttpGet(base + "/page")));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				assertTrue(AppHost.pumpUntil(() -> AppHost.engineReceived("JniOnFinishConnect(" + ack + ")"), 10000));
			};

			// The login response sets sid=1, and the HTTP side must keep it for later requests.
			engine(() -> java.start_connect(0, new HttpGet(base + "/login")));
			assertTrue(AppHost.pumpUntil(() -> AppHost.engineReceived("JniOnFinishConnect(0)"), 10000));
			engine(() -> java.open_web_view(base + "/page", "閉じる"));
			// The value keeps its trailing '=' padding, which must survive the round trip into the
			// Cookie header.
			CookieManager.getInstance().setCookie(base, "web=Mg==");  // set by the page, base64 with its padding
			// Closing with the button, rather than with close_web_view, must also clear the
			// overlay.
			core.webViewOverlay.closeButton.performClick();
			assertNull(core.webViewOverlay);
			request.run();
			// The next HTTP request carries both the login cookie and the web view cookie, so the
			// two sides share one cookie store.
			assertEquals("sid=1; web=Mg==", cookies.get(cookies.size() - 1));

			// With a name, only that cookie is removed; the call without a name removes all
			// cookies for the URL, and the server then logs the literal "null" because no Cookie
			// header was sent.
			engine(() -> java.delete_cookie(base + "/", "web"));
			request.run();
			assertEquals("sid=1", cookies.get(cookies.size() - 1));
			engine(() -> java.delete_cookie(base + "/"));
			request.run();
			assertEquals("null", cookies.get(cookies.size() - 1));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			http.stop(0);
		}
	}
}
