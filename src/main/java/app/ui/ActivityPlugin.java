/*
 * Base for plugins attached to an activity's lifecycle. Subclasses must implement startTask and
 * report completion through Callback.onFinished. The other hooks do nothing by default, and
 * onCreateDialog returns null.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

public abstract class ActivityPlugin {

	public abstract void startTask(final Callback callback);

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onCreate(Bundle savedInstanceState) {

	}

	public Dialog onCreateDialog(int id, Bundle args) {
		return null;
	}

	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {

	}

	public void onNewIntent(Intent intent) {

	}

	public interface Callback {
		public void onFinished();
	}
}
