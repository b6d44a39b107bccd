/*
 * Static stream helpers; closeQuietly accepts null and swallows IOException, so it suits finally
 * blocks.
 */
package io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
		}
	}
}
