package com.weldario.mark.common.base;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the app's fragments. Like BaseFragmentActivity, it owns a main-thread handler whose
 * messages go to processMainHandleMessage and on to baseController and each non-null entry in
 * otherControllers.
 */
public abstract class BaseFragment extends Fragment {

	public BaseController baseController;
	public List<BaseController> otherControllers = new ArrayList<BaseController>(3);

	/**
	 * Bound to the looper of the thread that creates the fragment.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// baseController sees each message first, then otherControllers in list order.
			processMainHandleMessage(msg);
		}
	};

	public Handler getMainHandler() {
		return mainHandler;
	}

	public void sendMainHandlerMessage(int what, Object obj) {
		// Takes a pooled Message rather than allocating one per send.
		Message msg = mainHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mainHandler.sendMessage(msg);
	}

	protected void processMainHandleMessage(Message msg) {
		if (baseController != null) {
			baseController.processMainHandleMessage(msg);
		}
		for (BaseController dController : otherControllers) {
			// Null slots are skipped, so a controller can be dropped by setting its entry to null.
			if (dController != null) {
				dController.processMainHandleMessage(msg);
			}
		}
	}

	/** Called when the fragment's page or tab is selected. */
	public abstract void onSelected();

	/** Reloads the fragment's data; fragments with a list override it. */
	public void refresh() {
	}

	/** A key the host activity hands on first; true when the fragment used it. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// false lets the key go on to the activity.
		return false;
	}

	/** Called once the data service is bound, as BaseActivity.doData. */
	public void doData(ServiceConnection mConnection) {
	}
}
