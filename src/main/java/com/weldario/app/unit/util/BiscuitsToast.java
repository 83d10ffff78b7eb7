package com.weldario.app.unit.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A short toast shown in the lower part of the screen; may be called from any thread.
 */
public class BiscuitsToast {

	public static void makeText(Context context, final String msg) {
		// The application context keeps a posted toast from holding an activity.
		final Context appContext = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
				// The offset is in pixels above the bottom edge.
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
				toast.show();
			}
		};
		// A toast needs a Looper thread, so calls from other threads are posted to the main one.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
