/*
 * Fills the about screen held by AboutUsActivity and routes its clicks. initView writes the
 * version and hides two rows. initEventListener makes this controller the click handler of three
 * rows. onClick opens either a web page through WebViewActivity or the voice statement screen.
 */
package com.weldario.app.unit.controller;

import android.content.Intent;
import android.view.View;

import com.weldario.app.unit.activity.AboutUsActivity;
import com.weldario.app.unit.activity.VoiceDeclareActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;

/**
 * 关于我们：版本号、官网、语音服务声明、服务条款。
 */
public class AboutUsController extends BaseController {

	private static final String TERMS_OF_SERVICE_URL = "https://m.mailreg.example/useragreement/index.html";
	private static final String WEBSITE_URL = "https://m.app.example/";

	private AboutUsActivity mActivity;

	public AboutUsController(AboutUsActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mActivity = (AboutUsActivity) currAct;
		// The version is prefixed with V, so a version of 3.2 shows as V3.2.
		mActivity.tv_version.setText("V" + CommUtils.getVersion());
		// The ownership line is a flavour's to show; the code holds no QQ group to join.
		mActivity.tv_belong.setVisibility(View.GONE);
		mActivity.ll_add_qq.setVisibility(View.GONE);
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initEventListener() {
		mActivity.ll_terms_of_service.setOnClickListener(this);
		mActivity.ll_website.setOnClickListener(this);
		mActivity.ll_voice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Rows are matched by object identity against the activity's fields, not by view id.
		if (v == mActivity.ll_terms_of_service) {
			openPage(TERMS_OF_SERVICE_URL, "服务条款");
		} else if (v == mActivity.ll_website) {
			openPage(WEBSITE_URL, "官方网站");
		} else if (v == mActivity.ll_voice) {
			mActivity.startActivity(new Intent(mActivity, VoiceDeclareActivity.class));
		}
	}

	private void openPage(String url, String title) {
		Intent intent = new Intent(mActivity, WebViewActivity.class);
		// The page's address and title are passed as the dataUrl and dataTitle extras.
		intent.putExtra("dataUrl", url);
		intent.putExtra("dataTitle", title);
		mActivity.startActivity(intent);
	}
}
