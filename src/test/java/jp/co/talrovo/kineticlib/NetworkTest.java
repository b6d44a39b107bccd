/*
 * Tests the interface's networking with every peer on the loopback address. A MockWebServer
 * answers HTTP and WebSocket, and a Socket.IO server is started when a test needs one. Engine
 * calls are made on separate threads through AppHost.fromEngine. Results come back as engine
 * callbacks, which await finds by prefix among all calls since launch. The received list records
 * what the Socket.IO server saw, so that the test can check the order of events.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppHost;

/** HTTP requests, Socket.IO and WebSocket through KineticJavaInterface, peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private final MockWebServer web = new MockWebServer();
	private SocketIOServer io;
	private KineticJavaInterface ji;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through web.getPort().
		web.start(InetAddress.getByName("127.0.0.1"), 0);
		ji = AppHost.javaInterface(AppHost.startEngine().get());
	}

	@After
	public void stop() throws Exception {
		web.shutdown();
		if (io != null) {
			io.stop();
		}
	}

	private static String await(String prefix) {
		// The search starts at call 0, so a prefix must pick out one call among all calls since
		// launch. The search waits up to 10 s.
		return AppHost.awaitCall(0, prefix, 10000);
	}

	private static int freePort() throws Exception {
		// The socket binds a free port and is closed at once, so nothing listens there afterwards.
		// Tests use the port either to get a refusal or to start a server of their own.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	private String webUrl() {
		return "http://127.0.0.1:" + web.getPort() + "/";
	}

	@Test
	public void httpStreamsHeaderThenDecodedDataThenFinishAndSendsItsCookiesNextTime() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("こんにちは".getBytes(StandardCharsets.UTF_8));
		}
		// Two responses are queued in order: the gzipped one with a cookie for the GET, then "ok"
		// for the POST.
		web.enqueue(new MockResponse().setHeader("Set-Cookie", "sid=abc; Path=/").setHeader("Content-Encoding", "gzip")
				.setBody(new Buffer().write(gzip.toByteArray())));
		web.enqueue(new MockResponse().setBody("ok"));
		HttpGet get = new HttpGet(webUrl() + "data");
		get.setHeader("Accept-Encoding", "gzip");
		AppHost.fromEngine(() -> ji.start_connect(7, get));
		await("JniOnFinishConnect(7)");
		List<String> calls = AppHost.engineCalls();
		// The header callback carries the id, the compressed length (gzip.size()), the status and
		// the headers.
		int header = calls.indexOf(await("JniOnReceiveHeader(7, " + gzip.size() + ", 200, ["));
		assertTrue(calls.get(header).contains("Content-Encoding: gzip"));
		String data = calls.get(header + 1);
		// The body arrives decoded, followed by a NUL and its byte length: the five kana take
		// three UTF-8 bytes each, giving 15.
		assertTrue(data.substring(0, 30), data.startsWith("JniOnReceiveData(7, こんにちは\0") && data.endsWith(", 15)"));
		// The order is always header, then data, then finish.
		assertEquals("JniOnFinishConnect(7)", calls.get(header + 2));

		HttpPost post = new HttpPost(webUrl() + "post");
		post.setEntity(new StringEntity("a=1"));
		AppHost.fromEngine(() -> ji.start_connect(8, post));
		await("JniOnFinishConnect(8)");
		// The first recorded request is the GET. The POST is second and sends back the cookie from
		// the first response.
		web.takeRequest();
		RecordedRequest second = web.takeRequest();
		assertEquals("sid=abc", second.getHeader("Cookie"));
		assertEquals("a=1", second.getBody().readUtf8());
	}

	@Test
	public void refusedPortGivesConnectErrorAndWebSocketOpenError() throws Exception {
		int port = freePort();
		AppHost.fromEngine(() -> {
			ji.start_connect(9, new HttpGet("http://127.0.0.1:" + port + "/"));
			ji.websocket_open(6, "ws://127.0.0.1:" + port + "/");
		});
		// A refused HTTP connection gives status 0 and a fixed Japanese message.
		assertEquals("JniOnConnectError(9, 0, ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。)",
				await("JniOnConnectError(9"));
		// The WebSocket error carries the exception text instead.
		assertTrue(await("JniWebSocketOnOpenError(6, 0, ").contains("ConnectException"));
		assertFalse(AppHost.engineReceived("JniOnReceiveHeader(9"));
	}

	@Test
	public void stopConnectEndsTheRequestWithNeitherFinishNorError() throws Exception {
		// The server sends 5 bytes a second, so the 20-byte body needs four chunks and the stop
		// lands after the first.
		web.enqueue(new MockResponse().setBody("0123456789abcdefghij").throttleBody(5, 1, TimeUnit.SECONDS));
		web.enqueue(new MockResponse().setBody("next"));
		AppHost.fromEngine(() -> ji.start_connect(10, new HttpGet(webUrl())));
		await("JniOnReceiveData(10, 01234");
		AppHost.fromEngine(() -> {
			ji.stop_connect(10);
			ji.start_connect(11, new HttpGet(webUrl()));
		});
		// Requests run one after another: the next one finishes only once the stopped one has ended.
		await("JniOnFinishConnect(11)");
		// The stopped request gets no finish and no error. Its fourth chunk (fghij, bytes 15 to
		// 19) never reaches the engine either.
		assertFalse(AppHost.engineReceived("JniOnFinishConnect(10)"));
		assertFalse(AppHost.engineReceived("JniOnConnectError(10"));
		assertFalse(AppHost.engineReceived("JniOnReceiveData(10, fghij"));
	}

	/**
	 * Socket.IO server threads add to the list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<Object> received = new CopyOnWriteArrayList<>();

	/** A Socket.IO server that asks an ack with an "any" event on each connect and answers "ask". */
	private String startSocketIO() throws Exception {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.1");
		config.setPort(freePort());
		io = new SocketIOServer(config);
		io.addConnectListener(client -> {
			received.add("cookie " + client.getHandshakeData().getHttpHeaders().get("Cookie"));
			// The engine sees the first argument as the event name, e.g. JniSocketIOOnReceive(3,
			// news, [hello, 3], id), with the ack id last.
			client.sendEvent("any", new AckCallback<String>(String.class) {
				@Override
				public void onSuccess(String result) {
					received.add("ack " + result);
				}
			}, "news", "hello", 3);
		});
		io.addDisconnectListener(client -> received.add("gone"));
		io.addEventListener("chat", String.class, (client, data, ack) -> received.add("chat " + data));
		// The server acks an ask event by sending back "answer:" followed by its data.
		io.addEventListener("ask", String.class, (client, data, ack) -> ack.sendAckData("answer:" + data));
		io.start();
		return "http://127.0.0.1:" + config.getPort();
	}

	private static int ackId(String receive) {
		// Parses the number between the last ", " and the closing bracket, e.g. "…, [hello, 3],
		// 7)" gives 7.
		return Integer.parseInt(receive.substring(receive.lastIndexOf(", ") + 2, receive.length() - 1));
	}

	@Test
	public void socketIOConnectsWithCookiesReceivesAnswersSendsAndDisconnects() throws Exception {
		web.enqueue(new MockResponse().setHeader("Set-Cookie", "sid=abc; Path=/"));
		AppHost.fromEngine(() -> ji.start_connect(1, new HttpGet(webUrl())));
		await("JniOnFinishConnect(1)");
		String url = startSocketIO();

		// The second argument is the URL whose cookies are sent in the handshake; the server sees
		// them as "sid=abc;".
		AppHost.fromEngine(() -> ji.socketio_connect(3, url, webUrl(), ""));
		await("JniSocketIOOnConnect(3)");
		int ack = ackId(await("JniSocketIOOnReceive(3, news, [hello, 3], "));
		assertTrue(ack != 0);
		AppHost.fromEngine(() -> {
			ji.socketio_send_callback(3, new Object[] {"ok"}, ack);
			// A second answer to the same ack id is never delivered; the exact list below has "ack
			// ok" only once.
			ji.socketio_send_callback(3, new Object[] {"twice"}, ack);
			ji.socketio_send(3, "chat", new Object[] {"hi"});
			ji.socketio_send_with_ack(3, "ask", new int[] {1}, new String[] {"k"}, new Object[] {"q"});
		});
		// The ack params [1] and [k] come back with the server's answer; the call ends in 0.
		assertEquals("JniSocketIOOnReceiveWithAckParams(3, ask, [1], [k], [answer:q], 0)",
				await("JniSocketIOOnReceiveWithAckParams(3"));
		assertTrue(AppHost.pumpUntil(() -> received.contains("chat hi"), 5000));
		// The exact list also fixes the order: cookie at connect, then the ack, then the chat.
		assertEquals(List.of("cookie sid=abc;", "ack ok", "chat hi"), received);

		AppHost.fromEngine(() -> ji.socketio_disconnect(3));
		await("JniSocketIOOnDisconnect(3)");
		assertTrue(AppHost.pumpUntil(() -> received.contains("gone"), 5000));
	}

	@Test
	public void socketIOFreeDropsTheStashedAcks() throws Exception {
		String url = startSocketIO();
		AppHost.fromEngine(() -> ji.socketio_connect(4, url, url, ""));
		// Ack ids are kept per connection, and socketio_free drops those of connection 4. The
		// stale id sent through connection 5 is therefore never answered.
		int stale = ackId(await("JniSocketIOOnReceive(4, news"));
		AppHost.fromEngine(() -> {
			ji.socketio_free(4);
			ji.socketio_connect(5, url, url, "");
		});
		int fresh = ackId(await("JniSocketIOOnReceive(5, news"));
		AppHost.fromEngine(() -> {
			ji.socketio_send_callback(5, new Object[] {"stale"}, stale);
			ji.socketio_send_callback(5, new Object[] {"fresh"}, fresh);
		});
		assertTrue(AppHost.pumpUntil(() -> received.contains("ack fresh"), 5000));
		// Gives the stale ack 300 ms to arrive before its absence is checked.
		AppHost.pumpUntil(() -> false, 300);
		assertFalse(received.contains("ack stale"));
	}

	@Test
	public void webSocketOpensSendsReceivesTextAndBinaryAndCloses() throws Exception {
		// On open, the server sends one text and one binary message. It echoes each text it gets
		// and answers a close with code 1000.
		web.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override
			public void onOpen(WebSocket socket, Response response) {
				socket.send("welcome");
				socket.send(ByteString.encodeUtf8("bin"));
			}

			@Override
			public void onMessage(WebSocket socket, String text) {
				socket.send("echo:" + text);
			}

			@Override
			public void onClosing(WebSocket socket, int code, String reason) {
				socket.close(1000, null);
			}
		}));
		AppHost.fromEngine(() -> {
			ji.websocket_open(5, "ws://127.0.0.1:" + web.getPort() + "/");
			// The send directly follows the open, and the echo proves that it got through.
			ji.websocket_send(5, "hi");
		});
		await("JniWebSocketOnReceiveMessageForText(5, echo:hi)");
		List<String> calls = AppHost.engineCalls();
		int open = calls.indexOf("JniWebSocketOnOpen(5)");
		assertEquals(List.of("JniWebSocketOnOpen(5)", "JniWebSocketOnReceiveMessageForText(5, welcome)",
				"JniWebSocketOnReceiveMessageForBinary(5, bin, 3)"), calls.subList(open, open + 3));
		AppHost.fromEngine(() -> ji.websocket_close(5));
		await("JniWebSocketOnClose(5)");
	}
}
