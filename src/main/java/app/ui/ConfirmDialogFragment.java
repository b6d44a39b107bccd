/*
 * Builds a confirmation AlertDialog that cannot be cancelled, using the title, message and button
 * labels stored in the fragment arguments, so they are rebuilt with the fragment. The click
 * listener is not in the arguments but in Util.confirmListener. showWithListener stores it before
 * showing, and each button reads it, clears the field, then calls onPositive or onNegative. Only
 * one listener can be pending across all instances, so showing a second confirmation replaces the
 * first one's listener.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment {

	public interface ConfirmListener {
		public void onPositive();
		public void onNegative();
	}

	/**
	 * The listener lives in a static field on Util, not in the arguments. Only the one from the
	 * last showWithListener is kept, until a button lets go of it.
	 */
	private ConfirmListener getListener() {
		return Util.confirmListener;
	}

	/**
	 * Leaves out negative_text, so onCreateDialog adds only the positive button.
	 */
	public static ConfirmDialogFragment newInstance(String title, String message, String okButton) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive_text", okButton);

		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static ConfirmDialogFragment newInstanceWithNegative(String title, String message, String okButton, String ngButton) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive_text", okButton);
		args.putString("negative_text", ngButton);

		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Use this instead of show when clicks must be reported; the listener is stored before the
	 * fragment is shown.
	 */
	public void showWithListener(FragmentManager manager, String tag, ConfirmListener listener) {
		Util.confirmListener = listener;
		super.show(manager, tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title   = null;
		String message = null;
		String button  = null;
		String cancel  = null;
		Bundle args = getArguments();
		if (args != null) {
			title   = args.getString("title");
			message = args.getString("message");
			button  = args.getString("positive_text");
			cancel  = args.getString("negative_text");
		}

		// A missing label, or missing arguments, falls back to an "OK" button.
		if (button == null) {
			button = "OK";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);

		if (title != null) {
			builder.setTitle(title);
		}
		if (message != null) {
			builder.setMessage(message);
		}
		builder.setPositiveButton(button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The listener is read before the field is cleared, so a listener that
						// opens a new confirmation from onPositive keeps the newly stored one.
						ConfirmListener callback = getListener();
						Util.confirmListener = null;
						if (callback != null) {
							callback.onPositive();
						}
						dialog.cancel();
					}
		});

		// The negative button exists only when a negative label was given.
		if (cancel != null) {
			builder.setNegativeButton(cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ConfirmListener callback = getListener();
							Util.confirmListener = null;
							if (callback != null) {
								callback.onNegative();
							}
							dialog.cancel();
						}
			});
		}

		Dialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
