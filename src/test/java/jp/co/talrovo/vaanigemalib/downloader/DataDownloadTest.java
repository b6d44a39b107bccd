/*
 * Runs the start-up data download from MainActivity against a content server whose files sit in a
 * temporary folder. serve writes the files and a list with two version sets, only one of which
 * matches the configured version code. It also installs a Jetty handler that logs each request
 * with its Range header, can fail one target with a chosen status and JSON error, and can hold one
 * target until release counts down. The tests then walk through the dialogs with AppHost and check
 * the files, the saved ___DL.json record and the logged requests. Every test must call serve,
 * because tearDown closes the server.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.market.DeviceIds;
import app.ui.Util;
import jp.co.talrovo.kineticlib.KineticConfig;
import jp.co.talrovo.kn.summerpockets.MainActivity;
import market.MarketResources;
import standin.AppHost;
import standin.ContentServer;

/** The start-up data download, run from MainActivity against the content server. */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A thread-safe list, because server threads append to it while the test thread reads it.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Holds the holdTarget request until counted down; tearDown also counts it down so that a held
	 * server thread ends before the server closes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Empty strings match no target, so by default nothing fails and nothing is held.
	 */
	private volatile String failTarget = "", holdTarget = "";
	private volatile int failStatus;
	private File root;
	private File data;
	/**
	 * Set only by serve, and tearDown closes it unconditionally.
	 */
	private ContentServer server;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder();
		// The app's external files folder, where downloaded files and the local ___DL.json end up.
		data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	@After
	public void tearDown() throws Exception {
		// Restores the chunk size that a test may have shrunk, since the field is static and
		// shared across tests.
		DeviceIds.CHUNK_SIZE = 1024 * 1024;
		release.countDown();
		server.close();
	}

	/** A file on the server, with its record for the list. */
	private JSONObject file(String name, String content) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(UTF_8));
		// file_size is the character count, which equals the byte count only for ASCII content
		// such as the tests use.
		return new JSONObject().put("in_file_name", name).put("file_name", name).put("file_size", content.length()).put("md5", md5(content));
	}

	private static String md5(String s) throws Exception {
		// Uppercase hex padded to 32 digits; BigInteger with signum 1 keeps a leading zero byte
		// from giving a shorter or negative number.
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
	}

	/**
	 * Serves the files listed for the configured version code (and one for another version); the
	 * server logs each request with its Range, answers failStatus for failTarget and holds
	 * holdTarget until released.
	 */
	private void serve(JSONObject... files) throws Exception {
		// A set for version 2 that the download must ignore; the first test checks that z.dat is
		// never requested.
		JSONObject other = new JSONObject().put("version_code", 2).put("data", new JSONArray().put(file("z.dat", "z")));
		JSONObject mine = new JSONObject().put("version_code", KineticConfig.versionCode).put("data", new JSONArray(List.of(files)));
		// The served list sits at ___DL.json in the root, with both sets under data_set.
		Files.write(new File(root, "___DL.json").toPath(), new JSONObject().put("data_set", new JSONArray().put(other).put(mine)).toString().getBytes(UTF_8));
		server = new ContentServer(root.getPath(), KineticConfig.updateUrl, new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {
				// Logs entries such as "/a.dat bytes=0-7", or "/___DL.json null" when no Range
				// header was sent.
				requests.add(target + " " + req.getHeader("Range"));
				if (target.equals(holdTarget)) {
					try {
						// Waits at most 20 seconds, so a test that never releases cannot stall the
						// server thread forever.
						release.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new java.io.IOException(e);
					}
				}
				if (target.equals(failTarget)) {
					res.setStatus(failStatus);
					res.setCharacterEncoding("UTF-8");
					res.getWriter().write("{\"error\":{\"message\":\"メンテナンス中です。\"}}");
					// Marking the request handled means the error body is the whole answer;
					// requests that are not failed fall through to the content server.
					base.setHandled(true);
				}
			}
		});
		AppHost.useServer(server);
	}

	private static AlertDialog dialog(String button) {
		// Pumps for up to 20 seconds until a positive button with this text appears, then takes
		// the latest dialog as that one.
		assertTrue("dialog with " + button, AppHost.pumpUntil(() -> AppHost.positiveButton(button) != null, 20000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The dialog that ends the start shows message, and its button finishes the activity. */
	private static void endsWith(ActivityController<MainActivity> controller, String message) {
		// Every failure or cancel path ends in a dialog whose button finishes the activity.
		AlertDialog dialog = dialog("アプリを終了する");
		assertEquals(message, message(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> controller.get().isFinishing(), 5000));
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()), UTF_8);
	}

	@Test
	public void firstRunFetchesInRangeChunksThenTheNextStartIsUpToDate() throws Exception {
		// An 8-byte chunk splits the 20-byte a.dat into the ranges 0-7, 8-15 and 16-19, while the
		// 5-byte voice/b.dat fits in one range, 0-4.
		DeviceIds.CHUNK_SIZE = 8;
		// With the resource id at 0, the notification must fall back to the default market icon.
		KineticConfig.downloadIconResourceId = 0;
		serve(file("a.dat", "0123456789abcdefghij"), file("voice/b.dat", "voice"));
		AppHost.launch();
		AlertDialog confirm = dialog("ダウンロード開始");
		// 25 bytes is 20 plus 5; the free space shown comes from the shadowed file system.
		assertTrue(message(confirm), message(confirm).contains("ダウンロード：25 byte\n空き容量:1.00GB"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(MarketResources.defaultIcon, shadowOf(nm).getNotification(Util.notificationId).getSmallIcon().getResId());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog("OK").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> AppHost.engineReceived("JniOnResume"), 20000));
		assertEquals("0123456789abcdefghij", read("a.dat"));
		assertEquals("voice", read("voice/b.dat"));
		assertTrue(requests.containsAll(List.of("/a.dat bytes=0-7", "/a.dat bytes=8-15", "/a.dat bytes=16-19", "/voice/b.dat bytes=0-4")));
		assertFalse(requests.toString(), requests.toString().contains("z.dat"));
		// The local record keeps one entry for each file of the matching set, each marked
		// completed.
		JSONArray list = new JSONObject(read("___DL.json")).getJSONArray("file_list");
		assertEquals(2, list.length());
		assertTrue(list.getJSONObject(0).getBoolean("completed") && list.getJSONObject(1).getBoolean("completed"));

		// Up to date: the list is fetched again, nothing else, no dialog, and the engine starts.
		requests.clear();
		ShadowDialog.reset();
		int before = AppHost.engineCalls().size();
		AppHost.launch();
		// Only calls after before are searched, so the resume from the first run does not count.
		assertTrue(AppHost.pumpUntil(() -> AppHost.engineCalls().subList(before, AppHost.engineCalls().size()).contains("JniOnResume()"), 20000));
		// An up-to-date start asks for the list alone, with no Range header.
		assertEquals(List.of("/___DL.json null"), requests);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertEquals(ProgressDialog.class, dialog.getClass());
		}
	}

	@Test
	public void aPartialFileIsContinuedFromItsSize() throws Exception {
		serve(file("a.dat", "0123456789"));
		// Five of the ten bytes are already on disk, with a record marked incomplete, so the
		// download must carry on from byte 5.
		Files.write(new File(data, "a.dat").toPath(), "01234".getBytes(UTF_8));
		Files.write(new File(data, "___DL.json").toPath(), new JSONObject().put("file_list", new JSONArray().put(new JSONObject()
				.put("file_name", "a.dat").put("original_size", 10).put("md5", md5("0123456789")).put("completed", false))).toString().getBytes(UTF_8));
		AppHost.launch();
		AlertDialog confirm = dialog("ダウンロード開始");
		// The confirm shows the remaining 10 - 5 = 5 bytes, and the only file request is
		// bytes=5-9.
		assertTrue(message(confirm), message(confirm).contains("ダウンロード： 残り 5 byte"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The OK dialog appears only once the download has ended, so waiting for it is enough and
		// it is not clicked.
		dialog("OK");
		assertEquals(List.of("/___DL.json null", "/a.dat bytes=5-9"), requests);
		assertEquals("0123456789", read("a.dat"));
	}

	@Test
	public void aFileWithTheWrongMd5IsDeletedAndTheStartFails() throws Exception {
		// The list claims the MD5 of "xyz" while the server sends "abc".
		serve(file("a.dat", "abc").put("md5", md5("xyz")));
		ActivityController<MainActivity> controller = AppHost.launch();
		dialog("ダウンロード開始").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The message shows the expected digest, then the one computed from the received bytes,
		// and the bad file is removed.
		endsWith(controller, "ファイルが破損しています！ (a.dat)\n正: " + md5("xyz") + "\n現: " + md5("abc"));
		assertFalse(new File(data, "a.dat").exists());
	}

	@Test
	public void serverErrorsReachTheFailureDialog() throws Exception {
		serve(file("a.dat", "abc"));
		failTarget = "/a.dat";
		// The JSON error message from a 450 answer is shown as it is.
		failStatus = 450;
		ActivityController<MainActivity> controller = AppHost.launch();
		dialog("ダウンロード開始").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		endsWith(controller, "メンテナンス中です。");

		// A 503 on the list itself fails before any confirm dialog, with the generic failure text
		// and the status.
		failTarget = "/___DL.json";
		failStatus = 503;
		endsWith(AppHost.launch(), "ダウンロードに失敗しました。(503)");
	}

	@Test
	public void decliningOrCancellingEndsInTheCancelDialog() throws Exception {
		serve(file("a.dat", "abc"));
		ActivityController<MainActivity> controller = AppHost.launch();
		// Declining with the negative button, backing out of the confirm dialog and cancelling the
		// progress dialog all end in the same cancel message.
		dialog("ダウンロード開始").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		endsWith(controller, "ダウンロードをキャンセルしました。");

		controller = AppHost.launch();
		dialog("ダウンロード開始").onBackPressed();
		endsWith(controller, "ダウンロードをキャンセルしました。");

		// Holding a.dat keeps the download running long enough for the progress dialog's cancel
		// button to be pressed.
		holdTarget = "/a.dat";
		controller = AppHost.launch();
		dialog("ダウンロード開始").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && "キャンセル".contentEquals(
				((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText()), 20000));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Releasing lets the held request finish, so the task can see the cancel and end.
		release.countDown();
		endsWith(controller, "ダウンロードをキャンセルしました。");
	}

	@Test
	public void aNameOutsideTheDataFolderIsRefusedAndNothingIsWritten() throws Exception {
		// A file_name that leads out of the data folder is refused before anything is written: the
		// data folder stays empty and nothing lands beside it.
		serve(file("a.dat", "abc").put("file_name", "../x"));
		endsWith(AppHost.launch(), "java.io.IOException: 不正なファイル名です。 (../x)");
		assertEquals(0, data.list().length);
		assertFalse(new File(data.getParentFile(), "x").exists());
	}

	@Test
	public void noSpaceOrNoStorageEndsTheStart() throws Exception {
		serve(file("a.dat", "abc"));
		ActivityController<MainActivity> controller = AppHost.launch();
		// Reports no free blocks for the data folder after launch, so the start fails for lack of
		// space.
		ShadowStatFs.registerStats(data, 1, 0, 0);
		endsWith(controller, "空き容量が足りません！\n\nアプリケーションに必要なデータがダウンロード出来ませんでした。必要のないデータを削除してから再度お試し下さい。");
		// With space again the next start asks again: the first task no longer holds the task thread.
		controller = AppHost.launch();
		dialog("ダウンロード開始").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		endsWith(controller, "ダウンロードをキャンセルしました。");

		// The storage goes away after the activity has resumed, before the download stage.
		controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
		new Handler(Looper.getMainLooper()).post(() -> ShadowEnvironment.setExternalStorageState("unknown"));
		controller.resume();
		endsWith(controller, "ダウンロードに失敗しました。SD カードがマウントされていません。");
	}
}
