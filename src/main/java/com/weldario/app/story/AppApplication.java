/*
 * Sets up the application when its process starts. After the base class runs its own init, it
 * stores the main action and the sharing app ids, then starts the data service.
 */
package com.weldario.app.story;

import android.content.Context;
import android.content.Intent;

import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.GlideImageLoader;

public class AppApplication extends YinjiApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	public void init() {
		super.init();
		initConfig();
		initDataService(this);
	}

	public void initDataService(Context context){
		// Uses the passed context rather than this, so any Context can start the service.
		final Intent serviceIntent = new Intent(context, DataService.class);
		context.startService(serviceIntent);
	}

	private void initMultiPick(){
		GlideImageLoader.init(this);
	}

	private void initConfig() {
		setmMainAction("com.weldario.app.story.MAIN");
		setOpenWxAppid("WX_APP_ID_PLACEHOLDER");
		setOpenTencentAppid("TENCENT_APP_ID_PLACEHOLDER");
		setOpenWeiboAppid("WEIBO_APP_ID_PLACEHOLDER");
	}
}
