package com.weldario.app.note.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldario.app.unit.YinjiApplication;

/**
 * Registered for ACTION_CLOSE_SYSTEM_DIALOGS by the main screen. When the system reports that the
 * home key was pressed, the app is going to the background: the next return to the main screen
 * then counts as a fresh start, so the gesture lock is checked again (as on leaving by Back).
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	private final Activity mActivity;

	public HomeKeyEventReceiver(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with other actions are ignored.
		if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			return;
		}
		String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
		// Only the "homekey" reason counts, and only while the activity is not finishing. Leaving
		// by Back already makes the next return count as a fresh start.
		if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) && !mActivity.isFinishing()) {
			YinjiApplication.isFirstIn = true;
		}
	}
}
