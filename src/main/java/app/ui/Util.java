/*
 * Static helpers for a library: dialogs numbered from baseDialogId, a progress dialog tracked
 * through progressDialog and progressShowing, UTF-8 file and stream I/O, URL and Base64 coding,
 * hex hashes and HMACs, RSA encryption, gzip, bitmap saving and logging. init must run first,
 * because it records the ids and resets the shared state. showOkDialog and showProgress pass their
 * text in a Bundle to ids base+1 and base+3. createDialog builds those dialogs with placeholder
 * text, and restoreDialog applies the Bundle text. All state is static, so every activity in the
 * process shares it.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.StatFs;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * ライブラリのユーティリティクラス。
 */
public abstract class Util {

	public static String libName = "VALib (Android)";
	/**
	 * Offset for the three dialog ids this class owns. With a base of 1000, 1001 is the OK dialog,
	 * 1002 the two-button dialog and 1003 the progress dialog.
	 */
	public static int baseDialogId = 0;
	/**
	 * Listener for the OK dialog's button, set by showOkDialog and cleared by init. There is one
	 * slot, so each showOkDialog replaces the previous listener.
	 */
	private static OkListener okCallback = null;
	/**
	 * The progress dialog this class currently knows of. It is set by the base+3 branches of
	 * createDialog and restoreDialog, and cleared by dismissProgress, cancelProgress,
	 * clearProgress and init. showProgress checks it for null to choose between opening a dialog
	 * and changing its text.
	 */
	public static ProgressDialog progressDialog = null;

	public static abstract class LibHost {

	}

	/** デバッグモードか否か。 */
	public static boolean debug;

	/** ProgressDialog を表示中か否か。 */
	public static boolean progressShowing = false;

	public static int notificationId;

	public interface Marker {
	}

	public static void dismissDialog(Activity activity, int what) {
		activity.dismissDialog(what);
	}

	private static void doShowDialog(Activity activity, int what) {
		activity.showDialog(what);
	}

	private static void doShowDialogWithBundle(Activity activity,
			int what, Bundle bundle) {
		activity.showDialog(what, bundle);
	}

	/**
	 * ライブラリの初期化を行う。
	 *
	 * @param context
	 * @param baseId ダイアログ ID の基準値
	 * @param notificationId ダウンロード通知の ID
	 * @param libHost
	 */
	public static void init(
			Context context, int baseId, int notificationId, LibHost libHost) {
		// The toast and the hook receive the application context rather than the caller's possibly
		// short-lived activity.
		Context application = context.getApplicationContext();

		// Resets the shared dialog state so nothing from an earlier init survives. init must
		// precede the dialog helpers, since they compute ids from baseDialogId.
		baseDialogId = baseId;
		okCallback = null;
		progressDialog = null;
		progressShowing = false;

		Util.notificationId = notificationId;

		// checkBuildFlags reads Util.debug, so debug must be set before init for that warning to
		// appear. onLibInit runs last, after the reset.
		checkBuildFlags(application);
		onLibInit(application, libHost);
	}

	/**
	 * Empty hook called at the end of init with the application context.
	 */
	public static void onLibInit(Context context, LibHost libHost) {

	}

	public interface OkListener {
		void onOk();
	}

	/**
	 * Pending listener for ConfirmDialogFragment. showWithListener sets it, and a button click
	 * clears it before the listener runs.
	 */
	public static ConfirmDialogFragment.ConfirmListener confirmListener;

	/**
	 * ダイアログ ID に応じたダイアログを生成する。
	 */
	public static Dialog createDialog(Activity activity, int id, Bundle args) {
		// Ids are matched relative to baseDialogId, and any other id yields null. The title and
		// message set here are placeholders that restoreDialog replaces from the Bundle.
		if (id == baseDialogId + 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("dummy");
			builder.setMessage("dummy");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// okCallback is read at click time, so it is whatever the latest showOkDialog
					// stored.
					Util.okCallback.onOk();
				}
			});
			return builder.create();
		} else if (id == baseDialogId + 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("dummy");
			builder.setMessage("dummy");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// コールバックが設定されないため、常に例外になる。
					throw new NullPointerException();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// コールバックが設定されないため、常に例外になる。
					throw new NullPointerException();
				}
			});
			return builder.create();
		} else if (id == baseDialogId + 3) {
			// Keeping the created dialog here lets showProgress change its message without
			// reopening it.
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("dummy");
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return null;
	}

	public static void restoreDialog(int id, Dialog dialog, Bundle args) {
		// The OK dialog is refreshed only when args are present, and a null title or message
		// leaves the current text. The cast assumes createDialog built this dialog for this id.
		if (id == baseDialogId + 1 && args != null) {
			String title   = args.getString("title");
			String message = args.getString("message");

			if (title != null) dialog.setTitle(title);
			if (message != null) ((AlertDialog) dialog).setMessage(message);
		}
		else if (id == baseDialogId + 2) {
			if (args != null) {
				String title   = args.getString("title");
				String message = args.getString("message");

				if (title != null) dialog.setTitle(title);
				if (message != null) ((AlertDialog) dialog).setMessage(message);
			}
		}
		else if (id == baseDialogId + 3) {
			// Re-records the dialog even without args, so progressDialog points at the instance
			// being shown. An empty message keeps the current text.
			progressDialog = (ProgressDialog) dialog;
			if (args != null) {
				String message = args.getString("message");

				if (message != null && message.length() > 0) {
					progressDialog.setMessage(message);
				}
			}
		}
	}

	/**
	 * Forgets the progress dialog and clears the flag without dismissing any dialog.
	 */
	public static void clearProgress() {
		progressDialog = null;
		progressShowing = false;
	}

	/**
	 * Acts only while progressShowing is true. It reopens base+3 with a fixed cancelling message,
	 * which restoreDialog applies because the message is not empty.
	 */
	public static void showCancellingMessage(Activity activity) {
		if (progressShowing) {
			Bundle bundle = new Bundle();
			bundle.putString("message", "処理をキャンセル中…。");
			Util.showDialogWithBundle(activity, baseDialogId + 3, bundle);
		}
	}

	/**
	 * Drops each valid surrogate pair and keeps every other char, including a lone surrogate. For
	 * a, high, low, b: index 0 keeps 'a'; index 1 sees a pair and jumps to index 3, where the
	 * last-char branch keeps 'b', giving "ab". An empty string returns "", and null throws
	 * NullPointerException.
	 */
	public static String stripSurrogatePairs(String str) {
		String newStr = "";
		int length = str.length();

		if (length > 0) {
			for (int i = 0; i < length; i++) {
				// The last char has no successor to pair with, so it is kept, and charAt(i+1)
				// never reads past the end.
				if (i == length - 1) {
					newStr += str.charAt(i);
					break;
				}
				if (Character.isSurrogatePair(str.charAt(i), str.charAt(i+1))) {
					// has a surrogate pair.
					i++;
					continue;
				}
				newStr += str.charAt(i);
			}
		}
		return newStr;
	}

	public static void showDialog(Activity activity, int what) {
		doShowDialog(activity, what);
	}

	public static void showDialogWithBundle(Activity activity, int what, Bundle bundle) {
		doShowDialogWithBundle(activity, what, bundle);
	}

	public static void removeDialog(Activity activity, int what) {
		activity.removeDialog(what);
	}

	/**
	 * Stores the listener before showing so the OK button of dialog base+1 finds it. The title and
	 * message travel in the Bundle for restoreDialog.
	 */
	public static void showOkDialog(Activity activity, String title, String message, OkListener okListener) {
		log("show_ok_dialog()");
		okCallback = okListener;
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("message", message);
		Util.showDialogWithBundle(activity, baseDialogId + 1, bundle);
	}

	public static void showProgress(Activity activity, String message) {
		// A null progressDialog means no dialog is recorded, so one is opened through showDialog;
		// otherwise only the text changes.
		if (progressDialog == null) {
			// プログレスを開く
			progressShowing = true;
			Bundle bundle = new Bundle();
			bundle.putString("message", message);
			Util.showDialogWithBundle(activity, baseDialogId + 3, bundle);
		}
		else {
			// メッセージを変更
			progressDialog.setMessage(message);
		}
	}

	/**
	 * Dismisses base+3 only when a dialog is recorded, so a second call does nothing. Unlike
	 * cancelProgress, this leaves progressShowing true.
	 */
	public static void dismissProgress(Activity activity) {
		if (progressDialog != null) {
			progressDialog = null;
			Util.dismissDialog(activity, baseDialogId + 3);
		}
	}

	/**
	 * Same as dismissProgress, but it also clears progressShowing, so a later
	 * showCancellingMessage does nothing.
	 */
	public static void cancelProgress(Activity activity) {
		progressShowing = false;
		if (progressDialog != null) {
			progressDialog = null;
			Util.dismissDialog(activity, baseDialogId + 3);
		}
	}

	/**
	 * An interrupt ends the wait early and is not rethrown.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
		}
	}

	/**
	 * Reads UTF-8 lines and joins them with no separator, because readLine drops line endings:
	 * "a\nb\r\n" becomes "ab". Closing the reader also closes the given stream.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line = null;
			String body = "";
			while((line = reader.readLine()) != null) {
				body += line;
			}
			return body;
		}
		finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Joins lines as readStream does. A missing file throws FileNotFoundException.
	 */
	public static String readFile(String filepath) throws IOException {
		FileInputStream in = null;
		try {
			File file = new File(filepath);
			in = new FileInputStream(file);
			return readStream(in);
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static void writeFile(String filepath, String body) throws IOException {
		File file = new File(filepath);
		File dir = file.getParentFile();
		// Creates missing parent directories first so opening the file does not fail on them. An
		// existing file is overwritten, not appended to.
		dir.mkdirs();

		FileOutputStream out = new FileOutputStream(filepath);
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write(body);
		}
		finally {
			// Closing the writer flushes the encoded text and closes the file stream.
			writer.close();
		}
	}

	/**
	 * utf-8 の文字列を URL デコードする。
	 *
	 * @param str utf-8の文字列
	 * @return 指定された文字列をデコードした結果
	 * @throws UnsupportedEncodingException
	 */
	public static String urlDecode(String str) throws UnsupportedEncodingException {
		return URLDecoder.decode(str, "utf-8");
	}

	/**
	 * utf-8 の文字列をURLエンコードする。
	 * * と + をエンコードする。
	 *
	 * @param str utf-8の文字列
	 * @return 指定された文字列をエンコードした結果
	 * @throws UnsupportedEncodingException
	 */
	public static String urlEncode(String str) throws UnsupportedEncodingException {
		// URLEncoder does form encoding, which leaves '*' alone and turns spaces into '+'; the
		// replaces give percent-encoding instead. "a b*" becomes "a+b*", then "a%20b%2A". A
		// literal '+' has already become %2B, so only spaces are affected.
		return URLEncoder.encode(str, "utf-8").replace("*", "%2A").replace("+", "%20");
	}

	public static void log(String message) {
		if (debug) {
			// Logs at error level whenever debug is on, and writes a null message as "(null)".
			Log.e("[VALib]", message == null ? "(null)" : message);
		}
	}

	public static void logWithTag(String tag, String message) {
		if (debug) {
			Log.e(tag, message == null ? "(null)" : message);
		}
	}

	public static String base64Encode(byte[] data) {
		// DEFAULT wraps the output with a newline every 76 characters and at the end; the decoder
		// skips such whitespace.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Gathers one line per warning and shows them all in a single long toast. If the package
	 * lookup fails, the manifest line is left out.
	 */
	private static void checkBuildFlags(Context context) {
		String flagFail = "";
		PackageManager packageManager = context.getPackageManager();

		if (Util.debug) {
			flagFail += "- デバッグ中です。\n";
		}

		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);

			// FLAG_DEBUGGABLE is set when the manifest marks the app debuggable.
			if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
				flagFail += "- manifest のデバッグフラグが ON になっています。\n";
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		// 呼び出し元のメソッド名から難読化の有無を判定する。
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		String stackName = ste[2].getMethodName();
		if(stackName.indexOf("heckpac") != -1) {
			flagFail += "- 難読化されていません。\n";
		}

		// No toast appears when no check added a line.
		if (!flagFail.equals("")) {
			Toast.makeText(context, flagFail, Toast.LENGTH_LONG).show();
		}
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(
				Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}

	public static String hmacSha1(byte[] data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException {

		final String signMethod = "hmacSHA1";
		// Key bytes use the platform default charset. The output is lowercase hex with two digits
		// per byte, so the 20 MAC bytes give 40 characters.
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), signMethod);
		Mac mac = Mac.getInstance(signMethod);
		mac.init(keySpec);
		byte[] result = mac.doFinal(data);
		String signature = "";
		for (int i = 0; i < result.length; ++i) {
			int v = result[i] & 0xff;
			// Pads values up to 0x0f with a leading zero: 0x0a gives "0a", not "a", so every byte
			// is two digits wide.
			if (v <= 0x0f) {
				signature += "0";
			}
			signature += Integer.toHexString(v);
		}
		return signature;
	}

	/**
	 * ハッシュキー・ハッシュ対象データに基づいて、HMAC-SHA256 のハッシュ値を計算する。
	 *
	 * @param data ハッシュ対象のデータ。
	 * @param key ハッシュキーとなる文字列。
	 * @return ハッシュ値。
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	public static String hmacSha256(byte[] data, String key)
			throws InvalidKeyException, NoSuchAlgorithmException {

		final String signMethod = "hmacSHA256";
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), signMethod);
		Mac mac = Mac.getInstance(signMethod);
		mac.init(keySpec);
		// Uses the same hex rendering as hmacSha1, so the 32-byte MAC gives 64 characters.
		byte[] result = mac.doFinal(data);
		String signature = "";
		for (int i = 0; i < result.length; ++i) {
			int v = result[i] & 0xff;
			if (v <= 0x0f) {
				signature += "0";
			}
			signature += Integer.toHexString(v);
		}
		return signature;
	}

	public static String sha1(String str) throws NoSuchAlgorithmException {
		// Hashes the string's bytes in the platform default charset; the result is 40 lowercase
		// hex characters.
		return sha1OfBytes(str.getBytes());
	}

	public static String sha1OfBytes(byte[] b) throws NoSuchAlgorithmException {
		MessageDigest sha1msg = MessageDigest.getInstance("SHA-1");
		sha1msg.update(b, 0, b.length);
		byte[] hash = sha1msg.digest();

		String result = "";
		for (int i = 0; i < hash.length; i++) {
			int v = hash[i] & 0xff;
			if (v <= 0x0F) {
				result += "0";
			}
			result += Integer.toHexString(v);
		}
		return result;
	}

	public static String sha256(String str) throws NoSuchAlgorithmException {
		// Same charset rule as sha1; the result is 64 lowercase hex characters.
		return sha256OfBytes(str.getBytes());
	}

	public static String sha256OfBytes(byte[] b) throws NoSuchAlgorithmException {
		MessageDigest sha256msg = MessageDigest.getInstance("SHA-256");
		sha256msg.update(b, 0, b.length);
		byte[] hash = sha256msg.digest();

		String result = "";
		for (int i = 0; i < hash.length; i++) {
			int v = hash[i] & 0xff;
			if (v <= 0x0F) {
				result += "0";
			}
			result += Integer.toHexString(v);
		}
		return result;
	}

	public static void deleteFile(String filepath) {
		File file = new File(filepath);
		// The boolean from delete is ignored, so a missing or undeletable file raises no error.
		file.delete();
	}

	/**
	 * 公開鍵暗号として RSA により暗号化する。公開鍵はDERをbyte[]に変換したものを指定する。
	 *
	 * @param publicKey DER形式のバイナリ
	 * @param data 暗号化する対象のデータ
	 * @return 暗号化されたデータ
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] rsaEncrypt(byte[] publicKey, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {

		// The key must be an X.509 SubjectPublicKeyInfo DER encoding. PKCS#1 v1.5 padding limits
		// the input to the modulus size in bytes minus 11, e.g. 245 bytes for a 2048-bit key, and
		// longer data throws IllegalBlockSizeException.
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		java.security.PublicKey k = keyFactory.generatePublic(keySpec);

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, k);

		return cipher.doFinal(data);
	}

	/**
	 * 指定されたデータをgzip圧縮する。
	 *
	 * @param data 圧縮する対象のデータ
	 * @return 圧縮したバイナリ
	 * @throws IOException
	 */
	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayInputStream in = null;
		ByteArrayOutputStream out = null;
		GZIPOutputStream gzip = null;
		try {
			in = new ByteArrayInputStream(data);
			out = new ByteArrayOutputStream(1024);
			gzip = new GZIPOutputStream(out);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf)) >= 0) {
				gzip.write(buf, 0, len);
			}
			// finish writes the gzip trailer into out before toByteArray copies it; without it the
			// copy would lack the trailer.
			gzip.finish();
			return out.toByteArray();
		}
		finally {
			if (gzip != null) {
				gzip.close();
			}
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 指定されたデータをgzip解凍する。
	 *
	 * @param data 圧縮済みのバイナリ
	 * @return 圧縮を解いたバイナリ
	 * @throws IOException
	 */
	public static byte[] gunzip(byte[] data) throws IOException {
		ByteArrayInputStream in = null;
		GZIPInputStream gzip = null;
		ByteArrayOutputStream out = null;
		try {
			in = new ByteArrayInputStream(data);
			// A stream without a valid gzip header throws IOException here, and read returns -1
			// only at the end of the compressed data.
			gzip = new GZIPInputStream(in);
			out = new ByteArrayOutputStream(1024);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = gzip.read(buf)) >= 0) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		}
		finally {
			if (out != null) {
				out.close();
			}
			if (gzip != null) {
				gzip.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 指定された ARGB_8888 のピクセルデータを JPEG としてファイルに保存する。
	 *
	 * @param filepath 保存するjpegファイルのファイルパス
	 * @param jpegBinary ARGB_8888 のピクセルデータ
	 * @param quality jpegの品質を0～100で指定する。高いほど高画質になる。
	 * @return 保存が成功すれば 1、失敗すれば 0
	 */
	public static int saveJpeg(String filepath, byte[] jpegBinary, int width, int height, int quality) {

		FileOutputStream fos = null;
		try {
			File file = new File(filepath);
			fos = new FileOutputStream(file);

			// jpegBinary needs at least width*height*4 bytes, so 100x50 needs 20000. A shorter
			// buffer throws. Returns 0 when the file cannot be opened or the bitmap is not written.
			ByteBuffer buf = ByteBuffer.wrap(jpegBinary);
			Bitmap bmp = Bitmap.createBitmap(width, height,	Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buf);
			// compress returns false when the bitmap is not written, which is reported as 0.
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
				return 0;
			}

		} catch (FileNotFoundException e) {
			return 0;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ee) {
				}
			}
		}

		return 1;
	}

	/**
	 * 指定された ARGB_8888 のピクセルデータを PNG としてファイルに保存する。
	 *
	 * @param filepath 保存するPNGファイルのファイルパス
	 * @param pngBinary ARGB_8888 のピクセルデータ
	 * @return 保存が成功すれば 1、失敗すれば 0
	 */
	public static int savePng(String filepath, byte[] pngBinary, int width, int height) {

		FileOutputStream fos = null;
		try {
			File file = new File(filepath);
			fos = new FileOutputStream(file);

			// As in saveJpeg, pngBinary needs width*height*4 bytes. PNG is lossless, so compress
			// ignores the quality of 100.
			ByteBuffer buf = ByteBuffer.wrap(pngBinary);
			Bitmap bmp = Bitmap.createBitmap(width, height,	Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buf);
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
				return 0;
			}

		} catch (FileNotFoundException e) {
			return 0;
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ee) {
				}
			}
		}

		return 1;
	}

	/**
	 * 指定されたファイルが存在するか否か。
	 *
	 * @param filepath ファイルパス
	 * @return ファイルが存在すれば true
	 */
	public static boolean fileExists(String filepath) {
		return new File(filepath).exists();
	}

	public static String digestToHex(MessageDigest digest) {
	     // digest completes the hash and resets the MessageDigest, so each update sequence can be
	     // rendered once. The output is uppercase hex: bytes 0x0a and 0xff give "0AFF".
	     byte[] bytes = digest.digest();

	     StringBuffer sb = new StringBuffer(bytes.length * 2);
	     for(int i=0; i < bytes.length; i++) {
	         String hex = Integer.toHexString(bytes[i] & 0xff);
	         if(hex.length() == 1) {
	             sb.append("0");
	         }
	         sb.append(hex);
	     }
	     return sb.toString().toUpperCase();
	}

	public static long availableSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are held as long before multiplying, so large volumes do not overflow int:
        // 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes.
        return availableBlocks * blockSize;
	}

	@SuppressWarnings("deprecation")
	public static String deviceId(Context context) throws NoSuchAlgorithmException {
		// Concatenates ANDROID_ID and Build.SERIAL, treating null as empty, and hashes the result
		// with MD5 into 32 hex characters, uppercased in the default locale.
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (androidId == null) androidId = "";
		String serial = android.os.Build.SERIAL;
		if (serial == null) serial = "";
		String target = androidId + serial;
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		if(md5 == null) return target;

		String result = "";
		md5.update(target.getBytes(), 0, target.length());
		byte[] hash    = md5.digest();

		for (int i = 0; i < hash.length; i++) {
			int v = hash[i] & 0xff;
			if (v <= 0x0F) {
				result += "0";
			}
			result += Integer.toHexString(v);
		}
		return result.toUpperCase(Locale.getDefault());
	}

}
