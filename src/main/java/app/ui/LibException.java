/*
 * Checked exception whose toString returns only the message given to its constructor.
 */
package app.ui;

/**
 * ライブラリ固有の例外。
 */
public class LibException extends Exception {

	private String message = null;

	public LibException(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
