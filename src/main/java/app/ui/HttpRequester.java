/*
 * Runs one HTTP request on a new background thread and reports the outcome to a listener on the
 * activity's UI thread. execute copies the request settings, optionally shows Util's progress, and
 * the worker sends the body, reads the reply and posts text or error back through runOnUiThread.
 * Only an IOException reaches onError; every status code, 4xx and 5xx included, arrives through
 * onResponse.
 */
package app.ui;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP リクエストを UI スレッド外で実行し、結果を UI スレッドで返す。
 * The caller's connection is only read for its URL, method and headers before execute returns,
 * and the request goes out on a new connection, so the caller may disconnect its own at once.
 */
public class HttpRequester {

	public interface ResponseListener {
		public void onResponse(String response);
		public void onCancelled();
		public void onError(String msg);
	}

	public void execute(final Activity activity, HttpURLConnection connection, final byte[] body, String message, final boolean showHourglass, final ResponseListener listener) {
		// These reads happen on the calling thread before the worker starts; getRequestProperties
		// is only allowed while that connection is not yet connected.
		final URL url = connection.getURL();
		final String method = connection.getRequestMethod();
		final Map<String, List<String>> headers = connection.getRequestProperties();
		if (showHourglass) {
			Util.showProgress(activity, message);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				String error = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod(method);
					// A header can carry several values, and addRequestProperty keeps them all
					// instead of replacing earlier ones.
					for (Map.Entry<String, List<String>> header : headers.entrySet()) {
						for (String value : header.getValue()) {
							conn.addRequestProperty(header.getKey(), value);
						}
					}
					// A null body sends nothing and leaves doOutput off.
					if (body != null) {
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						try {
							os.write(body);
						} finally {
							os.close();
						}
					}
					// Error statuses carry the server's JSON error in the body, so it is returned too.
					InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
					// An error status with no body gives a null error stream, which becomes an
					// empty response.
					response = (is != null) ? Util.readStream(is) : "";
				} catch (IOException e) {
					error = "通信エラーが発生しました。" + e.toString();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Copied into finals so the UI-thread runnable can read them.
				final String result = response;
				final String errorMsg = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (showHourglass) {
							// the request is over, so a later resume shows no "cancelling" progress
							Util.cancelProgress(activity);
						}
						if (errorMsg != null) {
							listener.onError(errorMsg);
						} else {
							listener.onResponse(result);
						}
					}
				});
			}
		}).start();
	}

}
