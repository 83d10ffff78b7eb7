/*
 * Hosts the password-recovery flow in one container. It starts with the ResetPasswordFragment
 * selector, and channelSelect swaps in the phone or email fragment with custom animations. The
 * back arrow in the title bar routes to onBackPressed.
 */
package com.weldario.app.story.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.story.R;
import com.weldario.app.story.fragment.ResetPasswordFragment;
import com.weldario.app.story.fragment.UseEmailResetFragment;
import com.weldario.app.story.fragment.UsePhoneResetFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;

/**
 * 找回密码
 *
 */
public class ResetPasswordActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	public final static String TAG = ResetPasswordActivity.class.getSimpleName();
	
	public RelativeLayout fragment_container;
	
	public TextView tv_title;
	public ImageView iv_back;

	/**
	 * The fragment last placed in the container. The typed fields keep their instances, so
	 * repeated selections reuse them.
	 */
	public Fragment mCurrentFragment;
	public ResetPasswordFragment mSelectorFragment;
	public UsePhoneResetFragment mUsePhoneResetFragment;
	public UseEmailResetFragment mUseEmailResetFragment;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reset_password);
		initView();
		initChildFragment();
	}

	private void initView() {
		fragment_container = (RelativeLayout)findViewById(R.id.fragment_container);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getResources().getString(R.string.title_re_find_pwd));
		tv_title.setVisibility(View.VISIBLE);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
	}

	private void initChildFragment() {
		mSelectorFragment = new ResetPasswordFragment();
		mCurrentFragment = mSelectorFragment;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.add(R.id.fragment_container, mCurrentFragment);
		ft.commit();
	}

	// 1: 手机找回, 2: 邮箱找回
	public void channelSelect(int id) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// Any id other than 1 or 2 leaves mCurrentFragment as it is, and that fragment is still
		// passed to replace below.
		switch (id) {
		case 2:
			// Created on first selection and kept, so switching between channels reuses one
			// instance.
			if(mUseEmailResetFragment == null){
				mUseEmailResetFragment = new UseEmailResetFragment();
			}
			mCurrentFragment = mUseEmailResetFragment;
			break;
		case 1:
			if(mUsePhoneResetFragment == null){
				mUsePhoneResetFragment = new UsePhoneResetFragment();
			}
			mCurrentFragment = mUsePhoneResetFragment;
			break;
		default:
			break;
		}
		// The animations must be set before replace for them to apply to it.
		ft.setCustomAnimations(R.anim.anim_refind_pwd_show, R.anim.anim_refind_pwd_hide);
		ft.replace(R.id.fragment_container, mCurrentFragment);
		ft.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// The back arrow behaves exactly like the system back key.
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
