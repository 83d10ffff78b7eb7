/*
 * A base FragmentActivity that forwards lifecycle callbacks, view clicks, activity results, key
 * presses and main-thread messages to one primary controller and then to a list of extra
 * controllers. Messages 100 and 300 sent through the main handler show and dismiss the loading
 * dialog before the controllers see them. When the "night_mode" preference is on, a tinted overlay
 * view is added in onCreate and removed in onDestroy. When the window gains focus in a package
 * whose name contains "mark", a link found in the clipboard is broadcast inside the app unless its
 * MD5 matches the stored "spCollectUrlMD5" preference.
 */
package com.weldario.mark.common.base;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.weldario.mark.common.R;
import com.weldario.mark.common.ui.LoadingDialog;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends FragmentActivity {
	public BaseController baseController; // 当前(子类)activity对应的控制器，是具体的Application层Activity的逻辑控制层
	/**
	 * Extra controllers get every forwarded callback after baseController, except key presses,
	 * where they are asked first; null entries are skipped.
	 */
	public List<BaseController> otherControllers = new ArrayList<BaseController>(3);
	protected LoadingDialog loadingDialog;
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs the
	 * activity, and passes every message to processMainHandleMessage.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			processMainHandleMessage(msg);
		}
	};

	/**
	 * Rebuilds the handler only if the field was set to null; otherwise it returns the one created
	 * with the activity.
	 */
	public Handler getMainHandler() {
		if (mainHandler == null) {
			initMainHandler();
		}

		return mainHandler;
	}

	private void initMainHandler() {
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				processMainHandleMessage(msg);
			}
		};
	}

	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before any content view is set, so subclasses must set
		// their layout after calling super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog = new LoadingDialog(this);
		CommLog.initLogger(this.getClass().getSimpleName());
		mClipManager = (ClipboardManager) getApplicationContext().getSystemService(
				Context.CLIPBOARD_SERVICE);
		// The static field holds the most recently created or clipboard-checking activity.
		instance = this;
		
		if (CommUtils.getPreferenceBoolean("night_mode", false)) {
			changeToNight();
		}
	}

	/**
	 * Delivery is asynchronous: what 100 with a String obj shows the loading dialog with that
	 * text, and what 300 dismisses it.
	 */
	public void sendMainHandlerMessage(int what, Object obj) {
		Message msg = mainHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mainHandler.sendMessage(msg);
	}

	/**
	 * The built-in cases run first, then baseController, then otherControllers in list order, so
	 * controllers also receive messages 100 and 300.
	 */
	public void processMainHandleMessage(Message msg) {
		// show or dismiss the loading dialog
		switch (msg.what) {
		case 100:
			if (loadingDialog != null) {
				// obj is cast to String, so a message 100 carrying any other type throws
				// ClassCastException.
				loadingDialog.show((String) msg.obj);
			}
			break;

		case 300:
			if (loadingDialog != null) {
				loadingDialog.dissmis();
			}
			break;
		default:
			break;
		}
		
		CommLog.d("basefragact processMainHandleMessage  msg.what:"+msg.what);

		if (baseController != null) {
			baseController.processMainHandleMessage(msg);
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.processMainHandleMessage(msg);
			}
		}
	}

	protected void processException(IOException e) {
		if (e instanceof SocketTimeoutException) {
			
		}
		e.printStackTrace();
	}

	public void onViewClick(View view) {
		if (baseController != null) {
			baseController.onViewClick(view);
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onViewClick(view);
			}
		}
	}

	public void startDataActivity(Class<?> toActivity) {
		Intent intent = new Intent(this, toActivity);
		startActivity(intent);
	}

	public void startDataActivity(Intent intent) {
		startActivity(intent);
	}

	public void startDataActivityForResult(Class<?> toActivity, int reqCode) {
		super.startActivityForResult(new Intent(this, toActivity), reqCode);
	}

	public void finishDataActivity() {
		finish();
	}

	public void finishDataActivity(int requestCode) {
		finishActivity(requestCode);
	}

	public void toast(String toast) {
		Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
	}

	public void toast(int str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (baseController != null) {
			baseController.onActivityResult(requestCode, resultCode, data);
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (baseController != null) {
			baseController.onStart();
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onStart();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (baseController != null) {
			baseController.onResume();
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (baseController != null) {
			baseController.onPause();
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onPause();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (baseController != null) {
			baseController.onStop();
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onStop();
			}
		}
	}

	/**
	 * The first controller returning false stops the loop and returns false, so later controllers,
	 * baseController and the default handling never see the key; only when all return true does
	 * super handle it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				Boolean flag = dController.onKeyDown(keyCode, event);
				if (!flag) {
					return false;
				}
			}
		}

		if (baseController != null) {
			Boolean flag = baseController.onKeyDown(keyCode, event);
			if (!flag) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// The overlay is removed before super.onDestroy, while the window manager that added it is
		// still in use.
		if (CommUtils.getPreferenceBoolean("night_mode", false)) {
			changeToDay();
		}
		
		super.onDestroy();
		if (baseController != null) {
			baseController.onDestroy();
		}
		for (BaseController dController : otherControllers) {
			if (dController != null) {
				dController.onDestroy();
			}
		}
	}
	
	public static Activity instance;
	private ClipboardManager mClipManager;
	private String mCollUrl;		

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The check runs only on gaining focus, for example when returning from another app after
		// copying text.
		if (hasFocus && judgeForFavorite()) {
			checkLinkCollection();
		}
	}

	public void checkLinkCollection() {

		// No clip, no clipboard service or no network means nothing is announced.
		if (mClipManager == null || !mClipManager.hasPrimaryClip() || !CommUtils.isNetAvailable(this)) {
			return;
		}
		ClipData clip = mClipManager.getPrimaryClip();

		// Only the first item of the clip is inspected.
		ClipData.Item item = clip.getItemAt(0);
		CharSequence data = item.getText();

		if (item == null || data == null || data.toString() == null) {
			return;
		}
		final String dataString = data.toString();
		int httpIndex = dataString.lastIndexOf("http");

		if (httpIndex == -1) {
			return;
		}
		
		String partFront = dataString.substring(0, httpIndex);

		// 剪贴板文本本身不是链接时，从中提取链接
		String url = dataString;
		// Text that is itself a URL is used as-is; otherwise separateUrl extracts the link from
		// it.
		if (!CommUtils.isUrl(dataString)) {
			url = CommUtils.separateUrl(dataString);
		}
		
		final String preferedCompletedURL = CommUtils.getPreference("spCollectUrlMD5");
		// A URL whose MD5 equals the stored preference is not announced again.
		if (preferedCompletedURL == null || !preferedCompletedURL.equals(CommUtils.md5(url))) {
			// The text before the last "http" must be shorter than 1024 characters.
			if (partFront.length() < 1024) {
				if (CommUtils.isUrl(url)) {
					instance = this;
					mCollUrl = url;
					
					Intent intent = new Intent();
					intent.putExtra("url", mCollUrl);
					intent.putExtra("instance", "baseFrag");
					intent.setAction("com.weldario.app.COLLECTION");
					// setPackage limits delivery to receivers in this app; the broadcast carries
					// the URL and the marker "baseFrag".
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
				}
			}
		}
	}
	
	/**
	 * Returns true when the package name contains "mark" anywhere.
	 */
	private boolean judgeForFavorite() {
		final String pckName = getApplication().getPackageName();
		final String mark = "mark";
		
		return (pckName.lastIndexOf(mark)) != -1;
	}
	
	/*****    切换夜间模式                ****/
	private WindowManager mWindowManager = null;
	private View mNightView = null;
	private WindowManager.LayoutParams mNightViewParam;
	private boolean mIsAddedView;
	private boolean nightModeEnable = true;
	
	public void changeToNight() {
		// mIsAddedView stops a second overlay from being added when this is called again.
		if (!mIsAddedView) {
			// Not focusable and not touchable, so input passes through to the activity below,
			// while the transparent format lets the colour mask tint the screen.
			mNightViewParam = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSPARENT);
			mWindowManager = (WindowManager) getWindowManager();
			mNightView = new View(this);
			mNightView.setBackgroundResource(R.color.night_color_masking);
			mWindowManager.addView(mNightView, mNightViewParam);
			mIsAddedView = true;
		}
	}
	
	public void changeToDay() {
		if (mIsAddedView && mNightView != null) {
			// removeViewImmediate detaches the view synchronously, and clearing the fields lets a
			// later changeToNight add a fresh overlay.
			mWindowManager.removeViewImmediate(mNightView);
			mWindowManager = null;
			mNightView = null;
			mIsAddedView = false;
		}
	}
}
