/*
 * Shows whether a notebook password exists and offers only the actions that fit. Each action opens
 * SetNotebookPasswordActivity with a type code. The state is read again from NotebookManager on
 * every resume, so a password set, changed or removed there shows up as soon as the user returns.
 */
package com.weldario.app.unit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.model.manager.NotebookManager;

/**
 * Notebook password settings, reached directly when no password is set or after the password has
 * been checked. Set opens SetNotebookPasswordActivity type 1, change type 2 and turn off type 0;
 * the rows follow NotebookManager.isPasswordSet each time the screen comes back.
 */
public class NotebookPasswordActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_password_state;
	private View ll_password_set;
	private View ll_password_modify;
	private View ll_password_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notebook_password);
		((TextView) findViewById(R.id.tv_title)).setText("笔记本密码");
		tv_password_state = (TextView) findViewById(R.id.tv_password_state);
		ll_password_set = findViewById(R.id.ll_password_set);
		ll_password_modify = findViewById(R.id.ll_password_modify);
		ll_password_close = findViewById(R.id.ll_password_close);
		findViewById(R.id.iv_back).setOnClickListener(this);
		ll_password_set.setOnClickListener(this);
		ll_password_modify.setOnClickListener(this);
		ll_password_close.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs in onResume so that changes made in SetNotebookPasswordActivity are reflected
		// when this screen comes back to the front.
		boolean isSet = NotebookManager.isPasswordSet();
		tv_password_state.setText(isSet ? "笔记本密码已设置，加密的笔记本需输入密码才能打开" : "笔记本密码未设置，设置后可将笔记本加密");
		// With no password only the set row is visible. With a password the modify and close rows
		// are visible instead.
		ll_password_set.setVisibility(isSet ? View.GONE : View.VISIBLE);
		ll_password_modify.setVisibility(isSet ? View.VISIBLE : View.GONE);
		ll_password_close.setVisibility(isSet ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			finish();
		} else if (id == R.id.ll_password_set) {
			openPassword(1);
		} else if (id == R.id.ll_password_modify) {
			openPassword(2);
		} else if (id == R.id.ll_password_close) {
			openPassword(0);
		}
	}

	/**
	 * The mode goes in the "type" extra. Every request from this screen also carries the same
	 * "channel" value, "fromAccount". The activity is started without asking for a result, so
	 * onResume does the refresh.
	 */
	private void openPassword(int type) {
		Intent intent = new Intent(this, SetNotebookPasswordActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("channel", "fromAccount");
		startActivity(intent);
	}
}
