/*
 * Second start-up stage with no work: start calls onFinished synchronously before it returns,
 * createDialog yields null for every id, and the lifecycle hooks are empty.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Stage 2 of the start-up: start finishes at once, and the other hooks do nothing.
 */
public class StageTwoHandler {

	public void start(Callback callback) {
		callback.onFinished();
	}

	public void pause() {

	}

	public void resume() {

	}

	public void destroy() {

	}

	public Dialog createDialog(int id, Bundle args) {
		return null;
	}

	public void prepareDialog(int id, Dialog dialog, Bundle args) {

	}

	public interface Callback {
		public void onFinished();
	}
}
