/*
 * Shows details of one template picked from a list passed in the starting Intent: "list" holds the
 * TemplateInfo list and "index" the position, which defaults to 0. When the list is present, views
 * are bound to public fields and a ShareTemplateLock and TemplateDetailController are built around
 * this activity. When the list is missing, the activity finishes at once. Activity results are
 * passed to the Tencent SDK so QQ share callbacks reach ShareContentUtils.QQShareListener.
 */
package com.weldario.app.unit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.compoment.ShareTemplateLock;
import com.weldario.app.unit.controller.TemplateDetailController;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.model.entity.TemplateInfo;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TemplateDetailActivity extends BaseActivity{
	
	public static final int GET_TEMPLATE_LIST_SUCCESS = 100011;	//请求请求成功
	public static final int GET_TEMPLATE_NO_LIST_FAIL = 100012; 	//请求请求失败
	
	/**
	 * Both are read from the Intent in onCreate. mIndex falls back to 0 when "index" is absent.
	 */
	public ArrayList<TemplateInfo> mList;
	public int mIndex;
	
	public TextView tv_template_type,tv_template_title,tv_template_down;
	public ProgressBar template_progress;
	public Gallery gl_wheel_template;
	public RelativeLayout rl_template_down,rl_detail_net_error;
	public View view_download_success_bg;
	public ShareTemplateLock shareTemplateLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the layout inflates with it.
		if(NightModeToggle.getState())
    		setTheme(R.style.NightTheme);
		else
			setTheme(R.style.DayTheme);
		
		setContentView(R.layout.act_template_detail);
		
		mList = (ArrayList<TemplateInfo>) getIntent().getSerializableExtra("list");
		mIndex = getIntent().getIntExtra("index",0);
		
		// A missing "list" extra ends the activity without binding views or creating the
		// controller.
		if(mList == null || mList.size() < 0){
			finish();
		}else{
			initView();
			// shareTemplateLock is assigned before the controller is built, so it is already set
			// while the controller's constructor runs.
			shareTemplateLock = new ShareTemplateLock(this);
			baseController = new TemplateDetailController(this);
		}
	}
	
	private void initView(){
		
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_template_type = (TextView) findViewById(R.id.tv_template_type);
		gl_wheel_template = (Gallery) findViewById(R.id.gl_wheel_template);
		tv_template_title = (TextView) findViewById(R.id.tv_template_title);
		rl_template_down = (RelativeLayout) findViewById(R.id.rl_template_down);
		template_progress = (ProgressBar) findViewById(R.id.template_progress);
		view_download_success_bg = findViewById(R.id.view_download_success_bg);
		tv_template_down = (TextView) findViewById(R.id.tv_template_down);
		rl_detail_net_error = (RelativeLayout) findViewById(R.id.rl_detail_net_error);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every result goes to Tencent.onActivityResultData. Request 10100 with result 10103,
		// 10104 or 11103 is also passed to handleResultData with the same listener.
		Tencent.onActivityResultData(requestCode, resultCode, data,  ShareContentUtils.QQShareListener);
		if (requestCode == 10100 &&
				(resultCode == 10103 || resultCode == 10104 || resultCode == 11103)){
			Tencent.handleResultData(data, ShareContentUtils.QQShareListener);
		}
		
	}
}
