/*
 * Lists the records returned by SyncManager.getSyncDataList as plain text, each showing dataId,
 * operate and syncFlag. The back control finishes the screen.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.model.entity.SyncInfo;
import com.weldario.mark.model.manager.SyncManager;

import java.util.ArrayList;

public class SyncDataListActivity extends BaseActivity{

	private TextView tv_sync_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sync_data_list);
		initView();
		initData();
	}
	
	private void initData(){
		ArrayList<SyncInfo> list = SyncManager.getSyncDataList();
		// Each record appends one block followed by a blank line. For example, two records give
		// two "dataId:… operate:… syncFlag:…" blocks, and an empty list leaves the text empty.
		String formation = "";
		for(SyncInfo syncInfo:list){
			formation = formation + "dataId:" + syncInfo.dataId + " operate:" + syncInfo.operate + " syncFlag:" + syncInfo.syncFlag + "\n\n";
		}
		
		tv_sync_list.setText(formation.toString());
	}
	
	private void initView(){
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		tv_sync_list = (TextView) findViewById(R.id.tv_sync_list);
	}
	
}
