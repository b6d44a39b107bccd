/*
 * A plain stand-in for the market's billing server that BillingApi talks to, on 127.0.0.1 (the
 * JDK's HttpServer), with its own RSA key pair. It issues nonces and answers a request only when
 * its encrypt_nonce decrypts with its private key to a nonce it issued. Its catalogue and
 * purchases are empty, and a purchase answers 402 (not enough points), unless a test's own call
 * adds an item, records a purchase or lets one purchase through.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.market.DeviceIds;
import jp.co.talrovo.kineticlib.MarketPurchaseHelper;

public final class MarketServer implements AutoCloseable {
	private final HttpServer server;
	private final KeyPair keys;
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
	private final Map<String, String> purchases = new ConcurrentHashMap<>();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private final String nonce = path(DeviceIds.nonceUrl), items = path(DeviceIds.itemUrl),
			history = path(DeviceIds.purchaseHistoryUrl), purchase = path(DeviceIds.purchaseItemUrl),
			store = path(DeviceIds.storeUrl);

	public MarketServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// The key pair is new for each instance, so signatures and encrypted nonces only check out
		// after use() has put this public key into the app.
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points DeviceIds' URLs (same paths) and the market's public key setting at this server. */
	public void use() {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		DeviceIds.nonceUrl = base + nonce;
		DeviceIds.itemUrl = base + items;
		DeviceIds.purchaseHistoryUrl = base + history;
		DeviceIds.purchaseItemUrl = base + purchase;
		DeviceIds.storeUrl = base + store;
		MarketPurchaseHelper.keyPrefix = publicKey();
	}

	/** The public key as the app takes it: Base64 of the X.509 encoding. */
	public String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	public void addItem(String id, String name, int price) throws JSONException {
		catalogue.put(id, new JSONObject().put("in_app_item_id", id).put("in_app_item_name", name)
				.put("description", name).put("price", price));
	}

	/** Records the item as bought before. */
	public void addPurchase(String id) throws Exception {
		purchases.put(id, order(id));
	}

	/** Lets the next purchase of the item through instead of answering 402. */
	public void pay(String id) {
		paid.add(id);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		int status = 200;
		JSONObject answer = new JSONObject();
		try {
			if (path.equals(nonce)) {
				String issued = UUID.randomUUID().toString();
				// Nonces are kept for the server's life and never used up, so one nonce passes any
				// number of requests.
				nonces.add(issued);
				answer.put("nonce", issued);
			} else if (!path.equals(items) && !path.equals(history) && !path.equals(purchase)) {
				status = error(answer, 404, "見つかりません。");
			} else if (!nonces.contains(decrypt(params.get("encrypt_nonce")))) {
				status = error(answer, 401, "nonce が不正です。");
			} else if (path.equals(history)) {
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> bought : purchases.entrySet()) {
					list.put(new JSONObject().put("in_app_item_id", bought.getKey())
							.put("purchase_data", bought.getValue()).put("signature", sign(bought.getValue())));
				}
				answer.put("in_app_items", list);
			} else {
				// Only one id is read: with several in_app_item_ids[] given, the map keeps the
				// last, so an item query answers at most one item.
				String id = params.get(path.equals(items) ? "in_app_item_ids[]" : "in_app_item_id");
				if (!catalogue.containsKey(id)) {
					status = error(answer, 404, "アイテムが見つかりません。");
				} else if (path.equals(items)) {
					answer.put("in_app_items", new JSONArray().put(catalogue.get(id)));
				} else if (purchases.containsKey(id)) {
					status = error(answer, 403, "既に所持しています。");
				} else if (!paid.remove(id)) {
					status = error(answer, 402, "ポイントが足りません。");
				} else {
					purchases.put(id, order(id));
					answer.put("inapp_purchase_data", purchases.get(id)).put("inapp_data_signature", sign(purchases.get(id)));
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = new JSONObject();
			try {
				error(answer, 500, e.toString());
			} catch (JSONException ignore) {
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static int error(JSONObject answer, int code, String description) throws JSONException {
		answer.put("error", code).put("error_description", description);
		return code;
	}

	/** The nonce the encrypted value holds, or "" (never issued) when it isn't one encrypted with this key. */
	private String decrypt(String encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			// The MIME decoder also accepts Base64 that is broken over lines.
			return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	private String order(String id) throws JSONException {
		return new JSONObject().put("order_id", UUID.randomUUID().toString()).put("in_app_item_id", id)
				.put("purchase_time", System.currentTimeMillis()).toString();
	}

	private String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate(), new SecureRandom());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static String path(String url) {
		return URI.create(url).getPath();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
