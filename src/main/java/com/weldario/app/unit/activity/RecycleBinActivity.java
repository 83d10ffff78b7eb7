/*
 * Hosts the recycle-bin screen. It only binds the views and wires up the back arrow. Listing,
 * selection, restore, permanent delete and clearing all belong to RecycleBinController, which
 * works through the public view fields below.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.RecycleBinController;
import com.weldario.mark.common.base.BaseActivity;

/**
 * Recycle bin: deleted items grouped by kind, to restore, delete for good or clear all;
 * RecycleBinController does the work.
 */
public class RecycleBinActivity extends BaseActivity {

	/**
	 * These fields are public so RecycleBinController can read them. The empty-page view and the
	 * list container are toggled by the controller.
	 */
	public ExpandableListView mLvContainer;
	public View ll_container;
	public View rl_no_content_page;
	public TextView tv_data_goodbye;
	public TextView tv_data_recover;
	public TextView tv_recycle_bin_clear;
	public TextView tv_select_all;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_recycle_bin);
		((TextView) findViewById(R.id.tv_title)).setText("回收站");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mLvContainer = (ExpandableListView) findViewById(R.id.lv_container);
		ll_container = findViewById(R.id.ll_container);
		rl_no_content_page = findViewById(R.id.rl_no_content_page);
		tv_data_goodbye = (TextView) findViewById(R.id.tv_data_goodbye);
		tv_data_recover = (TextView) findViewById(R.id.tv_data_recover);
		tv_recycle_bin_clear = (TextView) findViewById(R.id.tv_recycle_bin_clear);
		tv_select_all = (TextView) findViewById(R.id.tv_select_all);
		// The controller is created last, after every view field is assigned, so all of them are
		// set whenever it reads them.
		baseController = new RecycleBinController(this);
	}
}
