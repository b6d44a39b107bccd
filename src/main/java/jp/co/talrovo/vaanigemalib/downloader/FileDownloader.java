/*
 * Downloads files over HTTP in ranged chunks and appends them to partial files so interrupted
 * downloads resume, and fetches text resources in a single request. downloadAll seeds the shared
 * downloadedBytes total from each item's already-saved bytes, then calls downloadFile for each
 * unfinished item. downloadFile reports that total through the listener after every write and
 * polls the listener for cancellation. A status of 450 carries a JSON error message, which, like
 * network and parse failures, becomes a LibException.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;

import io.StreamUtils;
import app.market.DeviceIds;
import app.ui.LibException;
import app.ui.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloader {
	/**
	 * An inner, non-static class, so creating one needs an enclosing FileDownloader instance;
	 * doneBytes is how much of totalBytes is already in the file at filePath.
	 */
	public class DownloadItem {
		public String url = null;
		public String name = null;
		public long totalBytes = 0;
		public long doneBytes = 0;
		public String filePath = null;
	}

	/**
	 * Progress total across every item of the current downloadAll call, including bytes saved
	 * before it began; reset at the start of each call.
	 */
	private long downloadedBytes = 0;

	public FileDownloader() {
	}

	private void downloadFile(Context context, String url, String name, long totalBytes, long doneBytes, String filePath, DownloadListener listener) throws LibException {
		String text = null;
		HttpURLConnection conn = null;
		FileOutputStream fos = null;
		try {
			Util.logWithTag("[VAAnigemaLibDownloadCore3]", "download_data() url = " + url);
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			// Appends to the partial file, fetching the rest in ranged chunks
			fos = new FileOutputStream(file, true);
			long startBytes = doneBytes;
			long endBytes;
			byte[] data;
			int size;
			while (startBytes < totalBytes) {
				if (listener.isDownloadCancelled() == true) {
					break;
				}
				// The last chunk is clamped to the file size: if CHUNK_SIZE were 1000, totalBytes
				// 2500 and startBytes 2000, endBytes becomes 2500.
				endBytes = startBytes + DeviceIds.CHUNK_SIZE;
				if (endBytes > totalBytes) {
					endBytes = totalBytes;
				}
				URL urlObj = new URL(url);
				conn = (HttpURLConnection) urlObj.openConnection();
				conn.setRequestMethod("GET");
				// HTTP range ends are inclusive, hence endBytes - 1; the example above requests
				// bytes=2000-2499.
				conn.setRequestProperty("Range", "bytes=" + String.valueOf(startBytes) + "-" + String.valueOf(endBytes - 1));
				conn.connect();
				int code = conn.getResponseCode();
				// The server reports errors with status 450 and a JSON body
				if (code == 450) {
					InputStream es = conn.getErrorStream();
					// Falls back to the normal stream when there is no error stream.
					text = Util.readStream(es != null ? es : conn.getInputStream());
					JSONObject json = new JSONObject(text);
					JSONObject jsonError = json.getJSONObject("error");
					throw new LibException(jsonError.getString("message"));
				} else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
					throw new LibException("ダウンロードに失敗しました。(" + Integer.toString(code) + ")");
				}
				InputStream is_src = conn.getInputStream();
				data = new byte[1024];
				size = is_src.read(data);
				while (size > 0) {
					if (listener.isDownloadCancelled() == true) {
						// Breaking here still closes this chunk, and the outer loop's own check
						// then stops further chunks.
						break;
					}
					fos.write(data, 0, size);
					startBytes += size;
					downloadedBytes += size;
					// The count is cumulative over all items, not per file.
					listener.onProgress(name, downloadedBytes);
					size  = is_src.read(data);
				}
				// Each chunk's stream and connection are released before the next chunk opens its own.
				is_src.close();
				conn.disconnect();
			}
		} catch (JSONException e) {
			// The unparsable body is appended; a missing "error" key also lands here.
			throw new LibException("受信データの解析に失敗しました。" + "[70001]" + text);
		} catch (FileNotFoundException e) {
			throw new LibException("ファイルが見つかりませんでした。" + e.toString() + " [70001]");
		} catch (UnknownHostException e) {
			throw new LibException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。" + "[70001]");
		} catch (ConnectException e) {
			throw new LibException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。" + "[70001]");
		} catch (SocketTimeoutException e) {
			throw new LibException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。" + "[70001]");
		} catch (SocketException e) {
			throw new LibException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。" + "[70001]");
		} catch (IOException e) {
			throw new LibException("IO エラーです。" + e.toString() + " [70001]");
		} finally {
			if (fos != null) {
				// Runs on success, cancellation and failure alike, so the file handle is released
				// whatever the outcome.
				StreamUtils.closeQuietly(fos);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Makes one GET without a Range header and returns the whole body as text, also writing it to
	 * filePath when that is non-null.
	 */
	public String downloadText(Context context, String url, String name, String filePath) throws LibException {
		String text = null;
		HttpURLConnection conn = null;
		try {
			Util.logWithTag("[VAAnigemaLibDownloadCore3]", "download_text() url = " + url);
			URL urlObj = new URL(url);
			conn = (HttpURLConnection) urlObj.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			int code = conn.getResponseCode();
			// The server reports errors with status 450 and a JSON body
			if (code == 450) {
				InputStream es = conn.getErrorStream();
				text = Util.readStream(es != null ? es : conn.getInputStream());
				JSONObject json = new JSONObject(text);
				JSONObject jsonError = json.getJSONObject("error");
				throw new LibException(jsonError.getString("message"));
			} else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new LibException("ダウンロードに失敗しました。(" + Integer.toString(code) + ")");
			}
			text = Util.readStream(conn.getInputStream());
			if (filePath != null) {
				Util.writeFile(filePath, text);
			}
		} catch (JSONException e) {
			// Code 70000 marks text downloads, while 70001 marks chunked file downloads.
			throw new LibException("受信データの解析に失敗しました。" + "[70000]" + text);
		} catch (FileNotFoundException e) {
			throw new LibException("ファイルが見つかりませんでした。" + e.toString() + " [70000]");
		} catch (UnknownHostException e) {
			throw new LibException("ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。" + "[70000]");
		} catch (ConnectException e) {
			throw new LibException("通信エラーが発生しました。ネットワークが ON になっているかを確認して下さい。" + "[70000]");
		} catch (SocketTimeoutException e) {
			throw new LibException("タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。" + "[70000]");
		} catch (SocketException e) {
			throw new LibException("ソケットエラーが発生しました。電波状態が不安定な可能性があります。" + "[70000]");
		} catch (IOException e) {
			throw new LibException("IO エラーです。" + e.toString() + " [70000]");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return text;
	}

	/**
	 * Yields null instead of throwing when downloadText raises a LibException; other runtime
	 * exceptions still propagate.
	 */
	public String downloadTextSafely(Context context, String url, String name, String filePath) {
		String text = null;
		try {
			text = downloadText(context, url, name, filePath);
		} catch (LibException e) {
		}
		return text;
	}

	public void downloadAll(Context context, ArrayList<DownloadItem> items, DownloadListener listener) throws LibException {
		downloadedBytes = 0;
		// Example: items with doneBytes 300 and 0 make the first progress report after a 1024-byte
		// read show 1324.
		for (DownloadItem item: items) {
			downloadedBytes += item.doneBytes;
		}

		for (DownloadItem item: items) {
			if (listener.isDownloadCancelled() == true) {
				break;
			}
			// Complete items are skipped, and a LibException from one item stops the remaining
			// items.
			if (item.doneBytes < item.totalBytes) {
				downloadFile(context, item.url, item.name, item.totalBytes, item.doneBytes, item.filePath, listener);
			}
		}
	}

	/**
	 * isDownloadCancelled is polled before each item, each chunk and each buffered write.
	 */
	public interface DownloadListener {
		public void onProgress(String name, long bytes);
		public boolean isDownloadCancelled();
	}
}
