package app.ui;

import android.app.Dialog;
import android.os.Bundle;

/**
 * setCallback supplies the Listener for open, success and failure events.
 */
public abstract class DialogPlugin {

	public abstract void onDismiss();
	public abstract void onStart();
	public abstract void onStop();

	public abstract Dialog createDialog(int id, Bundle args);

	public abstract void prepareDialog(int id, Dialog dialog, Bundle args);

	public abstract void setCallback(Listener callback);

	public interface Listener {
		public void onOpen();
		public void onSuccess();
		public void onFailure();
	}

}
