/*
 * Abstract per-screen controller bound to a BaseActivity, a BaseFragmentActivity, or a fragment
 * inside one; it takes the loading dialog and main handler from its host. Each constructor stores
 * the host before calling initView and initEventListener, so those overrides run before the
 * subclass's own field initialisers and constructor body. The host passes on lifecycle, click,
 * key, result and handler callbacks, which do nothing here.
 */
package com.weldario.mark.common.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.weldario.mark.common.ui.LoadingDialog;

public abstract class BaseController implements View.OnClickListener {

	protected BaseActivity currAct=null;
	protected BaseFragmentActivity currFragAct=null;
	protected BaseFragment currFrag=null;
	protected LoadingDialog loadingDialog;
	protected Handler mainHandler;
	protected View currFragView;

	public BaseController(BaseActivity currAct) {
		this.currAct = currAct;
		loadingDialog = currAct.getLoadingDialog();
		mainHandler = currAct.getMainHandler();
		initView();
		initEventListener();
	}

	public BaseController(BaseFragmentActivity currAct) {
		this.currFragAct = currAct;
		loadingDialog = currAct.getLoadingDialog();
		mainHandler=currAct.getMainHandler();
		initView();
		initEventListener();
	}


	public BaseController(BaseFragmentActivity currAct, BaseFragment currFrag , View currFragView) {
		this.currFragAct = currAct;
		this.currFrag = currFrag;
		this.currFragView=currFragView;
		// For fragments, messages go through the fragment's handler rather than the activity's.
		mainHandler = currFrag.getMainHandler();
		loadingDialog = currAct.getLoadingDialog();
		initView();
		initEventListener();
	}

	protected abstract void initView();

	protected abstract void initEventListener();

	public void onViewClick(View v) {
	}

	protected abstract void initData();


	@Override
	public abstract void onClick(View v);

	public void processMainHandleMessage(Message msg) {
	}

	/**
	 * Does nothing once onDestroy has cleared mainHandler.
	 */
	public void sendMainHandlerMessage(int what, Object obj) {
		if (mainHandler != null) {
			Message msg = mainHandler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			mainHandler.sendMessage(msg);
		}
	}

	public void onRestart() {

	}

	public void onStart() {

	}

	public void onStop() {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	/**
	 * Drops every host reference so a destroyed controller no longer holds its activity or
	 * fragment; methods that use those references must not run after this.
	 */
	public void onDestroy() {
		mainHandler = null;
		loadingDialog = null;
		currAct = null;
		currFrag = null;
		currFragAct = null;

	}

	public void onConfigurationChanged(Configuration newConfig) {

	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	/**
	 * Returning false makes BaseActivity.onKeyDown return false without asking later controllers
	 * or running the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
