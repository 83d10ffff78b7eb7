package com.weldario.mark.common.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Modal spinner with a message, shown by the base activities while a task runs.
 */
public class LoadingDialog {

	private final Activity activity;
	private final ProgressDialog dialog;

	public LoadingDialog(Activity activity) {
		this.activity = activity;
		dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		// Back and outside taps don't close it; only dissmis does.
		dialog.setCancelable(false);
	}

	/**
	 * Shows the dialog with the given text, or only changes the text when it is already up.
	 * Nothing is shown once the activity is finishing, since its window is going away.
	 */
	public void show(String message) {
		dialog.setMessage(message);
		if (!dialog.isShowing() && !activity.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Does nothing when the dialog is not up, so it may be called more than once.
	 */
	public void dissmis() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
