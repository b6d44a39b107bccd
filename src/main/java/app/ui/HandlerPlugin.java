package app.ui;

import android.os.Handler;

/**
 * Handler.post() で Callback を呼び出す。
 *
 */
public class HandlerPlugin extends ActivityPlugin {

	/**
	 * Handler.post() で Callback を呼び出す。
	 *
	 */
	@Override
	public void startTask(final Callback callback) {
		// new Handler() needs a Looper on the calling thread. onFinished runs later, never inside
		// startTask.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onFinished();
			}
		});
	}

}
