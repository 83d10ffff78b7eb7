/*
 * Base activity that passes lifecycle events, activity results, key presses, view clicks and
 * main-thread messages to one primary BaseController and a list of further controllers. The
 * primary controller goes first, except for key presses, where the others go first. It keeps a
 * static list of live instances and the latest one in instance, and it owns a LoadingDialog driven
 * through mainHandler. It lays a tinted view over the window while the "night_mode" preference is
 * set. When its window gains focus in an app whose package name contains "mark", it checks the
 * clipboard for a link and broadcasts it for collection.
 */
package com.weldario.mark.common.base;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.weldario.mark.common.R;
import com.weldario.mark.common.ui.LoadingDialog;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends Activity {

	protected String subLogTag = "BaseAct";
	/**
	 * Latest activity to run onCreate or to broadcast a clipboard link; it is static, so all
	 * subclasses share it.
	 */
	public static Activity instance = null;
	/**
	 * Each BaseActivity is added in onCreate and removed in onDestroy.
	 */
	public static ArrayList<BaseActivity> listActivity = new ArrayList<BaseActivity>(5);

	public BaseController baseController;
	/**
	 * Extra controllers get the same callbacks as baseController; null entries are skipped.
	 */
	public List<BaseController> otherControllers = new ArrayList<BaseController>(3);

	/**
	 * Message code whose obj must be an IOException; it is passed to processException.
	 */
	protected static final int MSG_EXCEPTION = -100;

	protected LoadingDialog loadingDialog;

	private ClipboardManager mClipManager;
	private String mCollUrl;

    private WindowManager mWindowManager = null;
    private View mNightView = null;

    private WindowManager.LayoutParams mNightViewParam = null;

    private boolean mIsAddedView = false;
    private boolean nightModeEnable = true;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature only takes effect before a content view is set, so subclasses must
		// call super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listActivity.add(this);
		loadingDialog = new LoadingDialog(this);
		CommLog.initLogger(this.getClass().getSimpleName());
		mClipManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		instance = this;
		// The night overlay is added again on each creation from the stored preference; onDestroy
		// removes it.
		boolean mark = CommUtils.getPreferenceBoolean("night_mode", false);
		if(mark){
			changeToNight();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (baseController != null) {
			baseController.onActivityResult(requestCode, resultCode, data);
		}
		for (BaseController otherController : otherControllers) {
			if (otherController != null) {
				otherController.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Code 100 shows the loading dialog with msg.obj as its text and 300 dismisses it; every
	 * message, these two included, then goes through processMainHandleMessage to the controllers.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				if (loadingDialog != null) {
					loadingDialog.show((String) msg.obj);
				}
				break;
			case 300:
				if (loadingDialog != null) {
					loadingDialog.dissmis();
				}
				break;
			}
			processMainHandleMessage(msg);
		}
	};

	public Handler getMainHandler() {
		// Rebuilds a handler that behaves the same way if the field has been set to null.
		if (mainHandler == null) {
			initMainHandler();
		}
		return mainHandler;
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}

	private void initMainHandler() {
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 100:
					if (loadingDialog != null) {
						loadingDialog.show((String) msg.obj);
					}
					break;
				case 300:
					if (loadingDialog != null) {
						loadingDialog.dissmis();
					}
					break;
				}
				processMainHandleMessage(msg);
			}
		};
	}

	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	/**
	 * Uses the field directly rather than getMainHandler, so mainHandler must be non-null here.
	 */
	protected void sendMainHandlerMessage(int what, Object obj) {
		// 向默认的主Handler发送消息
		Message msg = mainHandler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		mainHandler.sendMessage(msg);
	}

	protected void processMainHandleMessage(Message msg) {

		// MSG_EXCEPTION needs obj to be an IOException, or the cast throws.
		switch (msg.what) {

		case MSG_EXCEPTION:
			processException((IOException) msg.obj);
			break;
		default:
			break;
		}

		CommLog.d("baseact processMainHandleMessage  msg.what:" + msg.what);
		if (baseController != null) {
			baseController.processMainHandleMessage(msg);
		} else {
			CommLog.d("baseController null");
		}

		for (BaseController otherController : otherControllers) {
			if (otherController != null) {
				otherController.processMainHandleMessage(msg);
			}
		}

	}

	/**
	 * Prints the exception's stack trace; subclasses can override this to react to it.
	 */
	protected void processException(IOException ioException) {
		if (ioException instanceof SocketTimeoutException) {
		}
		ioException.printStackTrace();
	}

	public void onViewClick(View v) {
		if (baseController != null) {
			baseController.onViewClick(v);
		}
		for (BaseController otherController : otherControllers) {
			if (otherController != null) {
				otherController.onViewClick(v);
			}
		}
	}

	public void startDataActivity(Class toActivity) {
		Intent intent = new Intent(this, toActivity);
		startActivity(intent);
	}

	public void startDataActivity(Intent intent) {
		startActivity(intent);
	}

	public void startDataActivityForResult(Class toActivity, int requestCode) {
		Intent intent = new Intent(this, toActivity);
		super.startActivityForResult(intent, requestCode);
	}

	public void finishDataActivity() {
		finish();
	}

	public void finishDataActivity(int resultCode) {
		finishActivity(resultCode);
	}

	public void toast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public void toast(int message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	public String getSubLogTag() {
		return subLogTag;
	}

	public void setSubLogTag(String subLogTag) {
		this.subLogTag = subLogTag;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (baseController != null) {
			baseController.onRestart();
		}
		for (BaseController baseController : otherControllers) {
			if (baseController != null) {
				baseController.onRestart();
			}
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		if (baseController != null) {
			baseController.onStart();
		}
		for (BaseController otherController : otherControllers) {
			if(otherController != null) {
				otherController.onStart();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// MobclickAgent session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);

		if (baseController != null) {
			baseController.onResume();
		}
		for (BaseController baseController : otherControllers) {
			if (baseController != null) {
				baseController.onResume();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (baseController != null) {
			baseController.onPause();
		}
		for (BaseController baseController : otherControllers) {
			if (baseController != null) {
				baseController.onPause();
			}
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (baseController != null) {
			baseController.onStop();
		}
		for (BaseController baseController : otherControllers) {
			if (baseController != null) {
				baseController.onStop();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Removes the night overlay added in onCreate before the rest of teardown; changeToDay
		// does nothing if no overlay was added.
		if(CommUtils.getPreferenceBoolean("night_mode",false)){
			changeToDay();
		}
		super.onDestroy();

		if (listActivity != null) {
			listActivity.remove(this);
		}
		if (baseController != null) {
			baseController.onDestroy();
		}
		for (BaseController baseController : otherControllers) {
			if (baseController != null) {
				baseController.onDestroy();
			}
		}

	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The other controllers are asked first, then baseController. The first one to return
		// false makes this method return false at once, so later controllers and the default
		// Activity handling are skipped. super.onKeyDown runs only when every controller returns
		// true, which is the default.
		for (BaseController otherController : otherControllers) {

			if (otherController == null) {
				continue;
			}

			Boolean result = otherController.onKeyDown(keyCode, event);

			if (!result) {
				return false;
			}

		}

		if (baseController != null) {
			Boolean result = baseController.onKeyDown(keyCode, event);

			if (!result) {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs the clipboard check each time the window regains focus, and only for package names
		// that contain "mark".
		if (hasFocus && judgeForFavorite()) {
			checkLinkCollection();
		}
	}

	public void doData(ServiceConnection mConnection) { }

	public void checkLinkCollection() {
		if (mClipManager != null && mClipManager.hasPrimaryClip() && CommUtils.isNetAvailable(this)) {
			ClipData clipData = mClipManager.getPrimaryClip();
			ClipData.Item item = clipData.getItemAt(0);
			CharSequence contents = item.getText();
			String md5 = "";
			if (item != null && contents != null && contents.toString() != null) {
				String strContents = contents.toString();
				// 只处理包含http的剪贴板内容
				int httpCharIndex = strContents.lastIndexOf("http");
				if (httpCharIndex == -1) {
					return;
				}
				// Taken from the raw clipboard text before any separateUrl rewrite, so the length
				// check counts characters of the original text.
				String charInFrontOfHttp = strContents.substring(0, httpCharIndex);
				if (!CommUtils.isUrl(strContents)){
					// 如果剪贴板链接不规范则作一次筛选处理
					strContents = CommUtils.separateUrl(strContents);
				}
				// Compared against the stored hash so a link that was already handled is not
				// offered again; this code only reads the preference.
				md5 = CommUtils.getPreference("spCollectUrlMD5");
				if(md5 != null && md5.equals(CommUtils.md5(strContents))){
					return;
				}
				if( !(charInFrontOfHttp.length() < 1024 && CommUtils.isUrl(strContents))){
					return;
				}
				instance = this;
				this.mCollUrl = strContents;

				Intent intent = new Intent();
				intent.putExtra("url", mCollUrl);
				intent.putExtra("instance","baseAct");
				intent.setAction("com.weldario.app.COLLECTION");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}

		}
	}

    /**
     * Adds a full-window view tinted with night_color_masking over the activity; mIsAddedView
     * stops a repeat call from adding a second overlay.
     */
    public void changeToNight(){
        if(!mIsAddedView){
            mNightViewParam = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    24, PixelFormat.TRANSPARENT);

            mWindowManager = getWindowManager();
            mNightView = new View(this);
            mNightView.setBackgroundResource(R.color.night_color_masking);
            mWindowManager.addView(mNightView, mNightViewParam);

            mIsAddedView = true;
        }
    }

    /**
     * Removes the overlay at once and resets the fields, so changeToNight can add it again later.
     */
    public void changeToDay() {
        if(mIsAddedView && mNightView != null) {
			mWindowManager.removeViewImmediate(mNightView);
			mWindowManager = null;
            mNightView = null;
            mIsAddedView = false;
        }
    }

	private boolean judgeForFavorite() {
		// True when the application package name contains "mark" anywhere.
		return (getApplication().getPackageName().lastIndexOf("mark") != -1) ? true : false;
	}
}
