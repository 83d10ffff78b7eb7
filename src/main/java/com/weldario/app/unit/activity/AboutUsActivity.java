/*
 * Shows the About Us screen by binding the link rows, version text and title bar, then attaching
 * controllers. It always creates AboutUsController, then tries to load a second controller class
 * with the same simple name under the running package's controller package and adds it to
 * otherControllers. initView runs before either controller is constructed, so the public view
 * fields are already bound when the controllers receive this activity.
 */
package com.weldario.app.unit.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.AboutUsController;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;

import java.lang.reflect.Constructor;

public class AboutUsActivity extends BaseActivity {
	private Context mContext;
	public LinearLayout ll_terms_of_service;//服务条款
	public LinearLayout ll_website;//官网
	public LinearLayout ll_voice;//官方微信
	public LinearLayout ll_privacy_policy;//隐私政策
	public LinearLayout ll_add_qq;//联系电话
	public ImageView iv_back;
	public TextView tv_title; //页面名称
	public TextView tv_belong;
	public TextView tv_version; // 版本号
	public ImageView iv_login;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_us);
		mContext = this;
		initView();
		baseController = new AboutUsController(this);
		// Example: for package com.weldario.app.unit the name becomes
		// com.weldario.app.unit.controller.AboutUsController; a different package name looks up
		// that package's own class.
		String currPkgName = getPackageName();
		if (currPkgName.equals("") == false) {
			try {
				String controllerPkgName = currPkgName.concat(".controller.AboutUsController");
				Class<?> acc = Class.forName(controllerPkgName);
				Constructor<?> con = acc.getConstructor(AboutUsActivity.class);
				BaseController temp = (BaseController) con.newInstance(this);
				otherControllers.add(temp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		ll_terms_of_service = (LinearLayout) findViewById(R.id.ll_terms_of_service);
		ll_website = (LinearLayout) findViewById(R.id.ll_website);
		ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
		ll_privacy_policy = (LinearLayout)findViewById(R.id.ll_privacy_policy);
		ll_add_qq = (LinearLayout) findViewById(R.id.ll_add_qq);
		tv_version = (TextView) findViewById(R.id.tv_version);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		// The back arrow behaves like the system back key.
		iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.title_about_us);
		tv_title.setVisibility(View.VISIBLE);
		iv_login = (ImageView)findViewById(R.id.iv_login);
		tv_belong = (TextView)findViewById(R.id.tv_belong);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
