/*
 * Hosts the home screen. On creation it replaces any fragments already held with one HomeFragment
 * and listens for system-dialog close broadcasts. When online, it fetches a notice whose image and
 * link are shown in a dialog at the top of the screen. The notice callback posts its map to the
 * main handler under GET_DIALOG, and processMainHandleMessage builds the dialog, which appears
 * only after its image loads. Back presses first end notebook moving or recycle select mode in the
 * home fragment; otherwise two presses within two seconds send the user to the home screen.
 */
package com.weldario.app.story.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weldario.app.note.receiver.HomeKeyEventReceiver;
import com.weldario.app.story.R;
import com.weldario.app.story.fragment.HomeFragment;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.util.BiscuitsToast;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ScreenUtils;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {

	/**
	 * Handler message code that carries the notice map from the network callback to
	 * processMainHandleMessage.
	 */
	private static final int GET_DIALOG = 1112;

	private HomeFragment mainfrag;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. It is zero until
	 * then, so the first such press always shows the toast.
	 */
	private long exitTime;
	private HomeKeyEventReceiver mHomeKeyEventReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story_main);
		YinjiApplication.isScreenShot = true;
		PluginResource pluginResource = PluginResource.getInstance();
		pluginResource.initPluginResource(this);
		CommLog.e("mainfrag create:"+mainfrag);
		if (mainfrag == null) {
			initView();
		}
		mHomeKeyEventReceiver = new HomeKeyEventReceiver(this);

		// The receiver stays registered until onDestroy unregisters it.
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		if(CommUtils.hasInternet()){
			getShowDesDialog();
		}
	}

	private void getShowDesDialog(){
		UserManager.getIndexNotice(getPackageName(), new ICallBack() {

			@Override
			public void onSuccess(Object... objs) {
				// Waits one second on the thread running this callback before posting. The map
				// travels as objs[0] and is cast back when the message is handled.
				SystemClock.sleep(1000);
				sendMainHandlerMessage(GET_DIALOG,objs[0]);
			}

			@Override
			public void onFailed(Object... objs) {

			}

		});
	}

	private void initView() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Fragments the manager already holds, such as ones restored from saved state, are removed
		// in the same transaction, so only one HomeFragment sits in the container.
		List<Fragment> list = fm.getFragments();
		if (list != null && list.size() > 0) {
			for (Fragment fragment : list) {
				if (fragment != null) {
					ft.remove(fragment);
				}
			}
		}
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		mainfrag = new HomeFragment();
		ft.add(R.id.ll_main_base_fragment, mainfrag);
		ft.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here and result stays false; every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 退出该App
	 */
	public void exit() {
		// Checked in order: an active notebook move is ended first, then note select mode, and
		// only then does the exit timing apply.
		if (mainfrag != null && mainfrag.isNotebookMoving) {
			mainfrag.setMoveDone();
		} else if (mainfrag != null && mainfrag.isNoteOperating && mainfrag.storyFragment!=null){
			mainfrag.storyFragment.exitRecycleSelectModel();
		} else if ((System.currentTimeMillis() - exitTime) > 2000) {
			String msg = getApplicationContext().getResources().getString(R.string.next_exit_app);
			BiscuitsToast.makeText(getApplicationContext(), msg);
			exitTime = System.currentTimeMillis();
		} else {
			YinjiApplication.isFirstIn = true;
			// Opens the home screen instead of finishing, so this activity is not destroyed here.
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		}
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
		case GET_DIALOG:
			// Unchecked cast: obj must be the HashMap from the notice callback, read for the keys
			// img and url.
			showDialog((HashMap<String, String>) msg.obj);
			break;

		}
	}
	
	private void showDialog(HashMap<String, String> hashMap) {
		String path = hashMap.get("img");
		final String url = hashMap.get("url");

        final Dialog dialog = new Dialog(this, R.style.ActionDialogStyle);
        final View view = LayoutInflater.from(this).inflate(
                        R.layout.layout_dialog, null);

        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        final ImageView iv_dialog = (ImageView) view.findViewById(R.id.iv_dialog);
		// The dialog is built now but shown only from this load callback, so it never appears
		// without its image. The img value is loaded as a local file path.
		GlideImageLoader.displayImageDialog("file://" + path,iv_dialog,new GlideImageLoader.LoadingComplateListener() {
			@Override
			public void onLoadingComplete() {
				ViewGroup.LayoutParams lp = iv_dialog.getLayoutParams();
				// Example: a 1920 px tall screen gives 1920/2+250 = 1210 px for the image height.
				lp.height = ScreenUtils.getScreenHeight(CommUtils.getContext())/2+250;
				iv_dialog.setLayoutParams(lp);
				loadImageComplete( view, dialog);
			}
		});
        

        iv_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.cancel();
                
            }
        });
        // Tapping the image closes the dialog and opens the notice url in WebViewActivity.
        iv_dialog.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View arg0) {
        		dialog.cancel();
        		
        		Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
				intent.putExtra("dataUrl", url);
				startActivity(intent);
        	}
        });
	}
	private void loadImageComplete(final View view,final Dialog dialog){
		// The view is attached only now, after the image height has been set in the load callback.
		dialog.setContentView(view);

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.TOP);
		lp.y = 0; // 新位置Y坐标
		dialogWindow.setAttributes(lp);
		dialog.show();
		dialog.setCancelable(false);// 不可以用“返回键”取消
		dialog.setCanceledOnTouchOutside(false);// 点击外部不能取消
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mHomeKeyEventReceiver != null)
		{
			try
			{
				unregisterReceiver(mHomeKeyEventReceiver);
			}
			catch(Exception e)
			{
				finish();
				mHomeKeyEventReceiver = null;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CommLog.d("main act", "Activity result fragment");
		FragmentManager fm = getSupportFragmentManager();
		// Request codes are read as fragment index plus one in the upper 16 bits and the
		// fragment's own code in the lower 16. An upper part of 0 is ignored. Example: 0x00020005
		// gives index 1 and code 5.
		int index = (requestCode >> 16);
		if (index != 0) {
			index--;
			if (fm.getFragments() == null || index < 0 || index >= fm.getFragments().size()) {
				CommLog.d("main act", "Activity result fragment index out of range: 0x" + Integer.toHexString(requestCode));
				return;
			}
			Fragment frag = (Fragment) fm.getFragments().get(index);
			if (frag == null) {
				CommLog.d("main act", "Activity result no fragment exists for index: 0x" + Integer.toHexString(requestCode));
			} else {
				handleResult(frag, requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Delivers the lower 16 bits to the fragment, then recurses depth-first through its child
	 * fragments, so nested fragments receive the same result.
	 */
	private void handleResult(Fragment frag, int requestCode, int resultCode, Intent data) {
		CommLog.d("main act", "Activity result fragment");
		frag.onActivityResult(requestCode & 0xffff, resultCode, data);
		List<Fragment> frags = frag.getChildFragmentManager().getFragments();
		if (frags != null) {
			for (Fragment f : frags) {
				if (f != null)
					handleResult(f, requestCode, resultCode, data);
			}
		}
	}
}
