package com.weldario.app.unit.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

/**
 * Small helpers for the third-party login callbacks: a toast on the activity's UI thread and the
 * one progress dialog such a flow may show.
 */
public class Util {

	/**
	 * At most one dialog is open. It keeps its activity until dismissDialog.
	 */
	private static Dialog mProgressDialog;

	public static void toastMessage(final Activity activity, final String message) {
		// Login callbacks may come off the main thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showProgressDialog(Activity activity, String message) {
		// A previous dialog is closed first, so only one is ever open.
		dismissDialog();
		mProgressDialog = ProgressDialog.show(activity, null, message);
	}

	public static void dismissDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// The field is cleared even if the dialog is no longer showing, so the dialog and its
			// activity are not kept.
			mProgressDialog = null;
		}
	}
}
