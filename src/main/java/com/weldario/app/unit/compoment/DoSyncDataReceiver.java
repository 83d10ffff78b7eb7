package com.weldario.app.unit.compoment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Follows a sync of DataService for a screen: receives com.weldario.mark.service.data_sync
 * ("sync_status": 103 while syncing, 100 when done, below 0 on failure) and tells the screen's
 * listener.
 */
public class DoSyncDataReceiver extends BroadcastReceiver {

	/**
	 * The receiver registered last, which the screens unregister when they stop.
	 */
	public static DoSyncDataReceiver receiver;

	private Context context;
	private OnSyncCompleteListener listener;
	private boolean flag = false;

	public interface OnSyncCompleteListener {
		void onSyncOK();

		void onSyncFailed();
	}

	public DoSyncDataReceiver(Context context) {
		this.context = context;
	}

	/**
	 * Tracks whether this receiver is registered. Screens clear it after unregistering so it can
	 * be registered again.
	 */
	public boolean getRegisteFlag() {
		return flag;
	}

	public void setRegisteFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Reports the syncs to listener from now on, registering this receiver when it is not.
	 */
	public void doSyncData(OnSyncCompleteListener listener) {
		this.listener = listener;
		// Registered at most once, so a broadcast is never delivered twice.
		if (!flag) {
			context.registerReceiver(this, new IntentFilter("com.weldario.mark.service.data_sync"));
			flag = true;
		}
		receiver = this;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int status = intent.getIntExtra("sync_status", 0);
		// 103 (still syncing) is ignored. Every other status, including a missing one read as 0,
		// counts as failure.
		if (status == 100) {
			listener.onSyncOK();
		} else if (status != 103) {
			listener.onSyncFailed();
		}
	}
}
