/*
 * Abstract contract for a plugin that owns dialogs. Subclasses follow the host's pause, resume and
 * destroy, build and refresh dialogs by id and Bundle, and report outcomes through Listener.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

/**
 * setCallback supplies the Listener for cancel, success and failure events.
 */
public abstract class DialogPlugin {

	public abstract void resume();
	public abstract void destroy();
	public abstract void pause();

	public abstract Dialog createDialog(int id, Bundle args);

	public abstract void prepareDialog(int id, Dialog dialog, Bundle args);

	public abstract void setCallback(Listener callback);

	public interface Listener {
		public void onCancel();
		public void onSuccess();
		public void onFailure();
	}

}
