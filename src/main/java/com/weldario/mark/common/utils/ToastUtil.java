/*
 * Shows short toasts from any thread: on the main thread the toast is shown at once, and from any
 * other thread it is posted to the main looper.
 */
package com.weldario.mark.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short toasts. Calls from a worker thread are posted to the main thread.
 */
public class ToastUtil {

	public static void makeText(Context context, int resId) {
		makeText(context, context.getString(resId));
	}

	public static void makeText(Context context, final String msg) {
		// The posted runnable keeps only the application context, not the caller's context.
		final Context appContext = context.getApplicationContext();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
		} else {
			// Worker threads usually have no looper, so the toast is built and shown on the main
			// thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
