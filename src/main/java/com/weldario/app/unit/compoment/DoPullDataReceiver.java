package com.weldario.app.unit.compoment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows a pull of DataService for a screen: receives com.weldario.mark.service.data_pull
 * ("pull_status": 201 while pulling, 200 when done, below 0 on failure; "pull_total_num" records)
 * and tells the screen's listener.
 */
public class DoPullDataReceiver extends BroadcastReceiver {

	/**
	 * The receiver registered last, which the screens unregister when they stop.
	 */
	public static DoPullDataReceiver receiver;

	/** True from the first progress broadcast of a pull until its end. */
	public boolean isDownloading = false;

	private Context context;
	private OnPullCompleteListener listener;
	private boolean flag = false;

	public interface OnPullCompleteListener {
		/** Records came in: the screen reloads its data. */
		void onPullNotify();

		void onPullFinished();

		void onPullFailed();
	}

	public DoPullDataReceiver(Context context) {
		this.context = context;
	}

	/**
	 * Tracks whether this receiver is registered. Screens clear it after unregistering, so the
	 * next doPullData registers again.
	 */
	public boolean getRegisteFlag() {
		return flag;
	}

	public void setRegisteFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Reports the pulls to listener from now on, registering this receiver when it is not.
	 */
	public void doPullData(OnPullCompleteListener listener) {
		this.listener = listener;
		// Registered at most once, so one broadcast never reaches this receiver twice.
		if (!flag) {
			context.registerReceiver(this, new IntentFilter("com.weldario.mark.service.data_pull"));
			flag = true;
		}
		// Kept statically so the screens can find and unregister it.
		receiver = this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing status reads as 0 and is handled as a failure.
		int status = intent.getIntExtra("pull_status", 0);
		if (status == 201) {
			isDownloading = true;
		} else if (status == 200) {
			isDownloading = false;
			// onPullFinished always comes first. onPullNotify follows only when at least one
			// record was pulled.
			listener.onPullFinished();
			if (intent.getIntExtra("pull_total_num", 0) > 0) {
				listener.onPullNotify();
			}
		} else {
			isDownloading = false;
			listener.onPullFailed();
		}
	}
}
