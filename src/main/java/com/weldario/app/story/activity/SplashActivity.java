package com.weldario.app.story.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.weldario.app.story.R;
import com.weldario.app.story.controller.SplashController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.CommUtils;

/**
 * 启动页：首次启动显示引导页，否则显示启动图，随后由 SplashController 跳转。
 */
public class SplashActivity extends BaseFragmentActivity {

	public ImageView boot_pic, btn_skip, logo_app_store;
	public ViewPager splash_view_pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the controller is created, because the controller looks its
		// views up.
		setContentView(R.layout.activity_splash);
		// The controller looks the views up itself and fills the public fields above.
		baseController = new SplashController(this);
		// The controller registers an empty onClick on the skip button; its jump is in
		// onViewClick, which the activity passes on to its controllers.
		btn_skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible guide pager means this is the first-start path.
				if (splash_view_pager.getVisibility() == View.VISIBLE) {
					// Skipping the guide counts as having seen it.
					CommUtils.savePreference("pageGuided", true);
				}
				// The flag is saved before the jump runs.
				onViewClick(v);
			}
		});
	}
}
