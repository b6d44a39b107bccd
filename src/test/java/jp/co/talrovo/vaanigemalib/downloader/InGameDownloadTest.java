/*
 * Drives the in-game download calls of the Java interface from the engine's thread, against a
 * content server whose files sit in a temporary folder. file writes fixed-pattern bytes and
 * returns their list entry, list writes a one-set list, and result waits for the first
 * JniMarketFuncOn call the engine receives after a request. The server handler logs each path with
 * its Range, answers e450.json with a 450 JSON error, and, while hold is set, stalls any range not
 * starting at 0 so a cancel can land mid-file. Each download leaves a .valib_meta record beside
 * each file, and the completion check reads those records.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.market.DeviceIds;
import app.ui.Util;
import jp.co.talrovo.kineticlib.KineticConfig;
import jp.co.talrovo.kineticlib.KineticJavaInterface;
import standin.AppHost;
import standin.ContentServer;

/** market_func_download / _cancel_download / _close_progress / _check_download_completed. */
@RunWith(RobolectricTestRunner.class)
public class InGameDownloadTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	/** Each request's path and Range, as the server received them. */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/** When set, ranged requests not starting at 0 wait for it. */
	private volatile CountDownLatch hold = null;
	private ContentServer server;
	private KineticJavaInterface engine;
	private File dir;

	@Before
	public void start() throws Exception {
		server = new ContentServer(served.getRoot().getPath(), "http://cdn.example/items", new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
				String range = req.getHeader("Range");
				// Requests without a Range, such as the list, are logged by path alone.
				requests.add(target + (range != null ? " " + range : ""));
				if (target.equals("/e450.json")) {
					res.setStatus(450);
					res.setContentType("application/json;charset=utf-8");
					res.getWriter().write("{\"error\":{\"message\":\"配信期間外です\"}}");
					base.setHandled(true);
				} else if (hold != null && range != null && !range.startsWith("bytes=0-")) {
					try {
						hold.await();
					} catch (InterruptedException e) {
						// Restores the interrupt flag and lets the request carry on.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		// The engine is started before each test, so the calls below have an engine to report to.
		Activity activity = AppHost.startEngine().get();
		engine = AppHost.javaInterface(activity);
		dir = activity.getExternalFilesDir(null);
	}

	@After
	public void stop() throws Exception {
		// Restores the static chunk size that a test may have changed.
		DeviceIds.CHUNK_SIZE = 1024 * 1024;
		server.close();
	}

	/** Serves a file of size bytes and returns its list entry (MD5 uppercase, as Util.digestToHex gives). */
	private JSONObject file(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Byte i is the letter 'a' plus (i*7 + name length) mod 26, so different names give
			// different contents; for "item1/d.dat", whose length is 11, byte 0 is 'l'.
			bytes[i] = (byte) ('a' + (i * 7 + name.length()) % 26);
		}
		Path path = served.getRoot().toPath().resolve(name);
		Files.createDirectories(path.getParent());
		Files.write(path, bytes);
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		// in_file_name and file_name are the same path, so the local copy lands at the same
		// relative path under dir.
		return new JSONObject().put("in_file_name", name).put("file_name", name).put("file_size", size).put("md5", md5);
	}

	private void list(String name, JSONObject... files) throws Exception {
		// Written as a single set under data_set, in the same shape as the start-up list.
		JSONObject set = new JSONObject().put("version_code", 1).put("data", new JSONArray(Arrays.asList(files)));
		Files.write(served.getRoot().toPath().resolve(name), new JSONObject().put("data_set", new JSONArray().put(set)).toString().getBytes(UTF_8));
	}

	/** The first market result that the call leads the engine to receive. */
	private static String result(Runnable call) throws InterruptedException {
		// Only calls after this count, so a result from an earlier call cannot be taken for this
		// one.
		int before = AppHost.engineCalls().size();
		AppHost.fromEngine(call);
		return AppHost.awaitCall(before, "JniMarketFuncOn", 20000);
	}

	private String download(String list, int progress) throws InterruptedException {
		// The last argument is passed through as given; the tests pass 1 where they look for the
		// progress dialog.
		return result(() -> engine.market_func_download(list, "item", server.url(), "token", 0, progress));
	}

	private String check(String list) throws InterruptedException {
		return result(() -> engine.market_func_check_download_completed(list, "item", server.url(), "token", 0));
	}

	private byte[] local(String name) throws Exception {
		return Files.readAllBytes(new File(dir, name).toPath());
	}

	private static boolean progressShowing() {
		// Util.progressDialog is a static field shared with the download code, and it is null
		// until a dialog has been made.
		return Util.progressDialog != null && Util.progressDialog.isShowing();
	}

	@Test
	public void downloadFetchesChecksAndRecordsTheFilesAndTheCheckReadsTheRecords() throws Exception {
		JSONObject c = file("item1/c.dat", 3000);
		list("item1.json", c, file("item1/d.dat", 10));
		// before any download the list is not saved yet: not complete
		assertEquals("JniMarketFuncOnSuccessOnCheckDownloadCompleted(0)", check("item1.json"));
		// The chunk size is the default here, so the 3000-byte file comes in one range, 0-2999.
		assertEquals("JniMarketFuncOnSuccessOnDownload()", download("item1.json", 1));
		assertArrayEquals(Files.readAllBytes(served.getRoot().toPath().resolve("item1/c.dat")), local("item1/c.dat"));
		assertEquals(10, local("item1/d.dat").length);
		// The record beside each file holds its original size, its MD5 and a completed flag.
		JSONObject record = new JSONObject(new String(local("item1/c.dat.valib_meta"), UTF_8));
		assertEquals(List.of(3000, c.getString("md5"), true),
				List.of(record.getInt("original_size"), record.getString("md5"), record.getBoolean("completed")));
		assertTrue(requests.contains("/item1/c.dat bytes=0-2999"));
		// from API 26 a device refuses a foreground notification whose channel was not created
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(KineticConfig.maxVersion);
		assertTrue(shown.getChannelId() != null && nm.getNotificationChannel(shown.getChannelId()) != null);
		// the progress stays until the engine closes it
		assertTrue(progressShowing());
		AppHost.fromEngine(() -> engine.market_func_close_progress());
		assertTrue(AppHost.pumpUntil(() -> !progressShowing(), 5000));

		requests.clear();
		// With every record complete, the second download requests only the list.
		assertEquals("JniMarketFuncOnSuccessOnDownload()", download("item1.json", 0));
		assertEquals(List.of("/item1.json"), requests);

		assertEquals("JniMarketFuncOnSuccessOnCheckDownloadCompleted(1)", check("item1.json"));
		// Writing c.dat's record, marked incomplete, in place of d.dat's record is enough to make
		// the check report 0.
		Files.write(new File(dir, "item1/d.dat.valib_meta").toPath(), record.put("completed", false).toString().getBytes(UTF_8));
		assertEquals("JniMarketFuncOnSuccessOnCheckDownloadCompleted(0)", check("item1.json"));
		Files.write(new File(dir, "broken.json").toPath(), "{".getBytes(UTF_8));
		// A list that is not valid JSON comes back as an error call that carries the JSONException
		// text.
		assertTrue(check("broken.json").startsWith("JniMarketFuncOnErrorOnCheckDownloadCompleted(org.json.JSONException"));
	}

	@Test
	public void cancelStopsTheDownloadAndTheNextOneResumesThePartialFile() throws Exception {
		// A 1000-byte chunk splits e.dat's 2500 bytes into 0-999, 1000-1999 and 2000-2499.
		DeviceIds.CHUNK_SIZE = 1000;
		// g.dat comes after e.dat, so the cancel leaves it recorded but not fetched
		list("item2.json", file("item2/e.dat", 2500), file("item2/g.dat", 10));
		// With hold set, the first chunk passes and the second waits, so the cancel lands with
		// exactly 1000 bytes written.
		hold = new CountDownLatch(1);
		AppHost.fromEngine(() -> engine.market_func_download("item2.json", "item", server.url(), "token", 0, 1));
		// Seeing the second range requested shows that the first chunk is in and the task is
		// stalled.
		assertTrue(AppHost.pumpUntil(() -> requests.contains("/item2/e.dat bytes=1000-1999"), 20000));
		assertTrue(progressShowing());
		int before = AppHost.engineCalls().size();
		AppHost.fromEngine(() -> engine.market_func_cancel_download());
		assertTrue(AppHost.pumpUntil(() -> !progressShowing(), 5000));
		// Released only after the cancel, so the stalled request ends and the task can report the
		// cancel.
		hold.countDown();
		assertEquals("JniMarketFuncOnCancelOnDownload()", AppHost.awaitCall(before, "JniMarketFuncOn", 20000));
		// Only the first chunk is kept; the held chunk is not written.
		assertEquals(1000, local("item2/e.dat").length);
		assertFalse(new File(dir, "item2/g.dat").exists());
		assertEquals("JniMarketFuncOnSuccessOnCheckDownloadCompleted(0)", check("item2.json"));

		hold = null;
		requests.clear();
		assertEquals("JniMarketFuncOnSuccessOnDownload()", download("item2.json", 0));
		// The resume starts at 1000, the size already on disk, and then fetches g.dat whole.
		assertEquals(List.of("/item2.json", "/item2/e.dat bytes=1000-1999", "/item2/e.dat bytes=2000-2499", "/item2/g.dat bytes=0-9"), requests);
		assertArrayEquals(Files.readAllBytes(served.getRoot().toPath().resolve("item2/e.dat")), local("item2/e.dat"));
		assertEquals("JniMarketFuncOnSuccessOnCheckDownloadCompleted(1)", check("item2.json"));
	}

	@Test
	public void badMd5ServerErrorAndBadFileNameAreReportedAsErrors() throws Exception {
		// The MD5 is a fixed value that does not match the served bytes.
		list("item3.json", file("item3/f.dat", 100).put("md5", "0123456789ABCDEF0123456789ABCDEF"));
		String bad = download("item3.json", 0);
		// In this error the file name starts with a slash.
		assertTrue(bad, bad.startsWith("JniMarketFuncOnErrorOnDownload(ファイルが破損しています！ (/item3/f.dat)"));
		assertFalse(new File(dir, "item3/f.dat").exists());

		// The message from the 450 JSON body becomes the error text.
		assertEquals("JniMarketFuncOnErrorOnDownload(配信期間外です)", download("e450.json", 0));

		list("item4.json", file("item4/g.dat", 10).put("file_name", "../g.dat"));
		// The refused name is reported as the IOException text, and nothing is written outside
		// dir.
		assertEquals("JniMarketFuncOnErrorOnDownload(java.io.IOException: 不正なファイル名です。 (../g.dat))", download("item4.json", 0));
		assertFalse(new File(dir.getParentFile(), "g.dat").exists());
	}
}
