/*
 * Offers two ways to recover a password and passes the tapped choice to the hosting
 * ResetPasswordActivity as a channel code: 1 for phone and 2 for email. The host is cached once in
 * onCreate, so this fragment only works inside that activity class.
 */
package com.weldario.app.story.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.ResetPasswordActivity;
import com.weldario.mark.common.base.BaseFragment;

/**
 * 找回密码方式选择：手机号找回或邮箱找回。
 */
public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {

	private ResetPasswordActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if any other activity hosts the fragment.
		mActivity = (ResetPasswordActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
		view.findViewById(R.id.rl_reset_by_phone).setOnClickListener(this);
		view.findViewById(R.id.rl_reset_by_email).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_reset_by_phone:
				mActivity.channelSelect(1);
				break;
			case R.id.rl_reset_by_email:
				mActivity.channelSelect(2);
				break;
			// Taps on other views reach this listener only if it is registered on them, so they
			// are ignored.
			default:
				break;
		}
	}

	@Override
	public void onSelected() {
	}
}
