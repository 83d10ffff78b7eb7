/*
 * Shows which phone number the current user has bound, masked through
 * BindingPhoneActivity.coverPhoneNumber, or a message that no number is bound. Tapping the rebind
 * text asks the hosting BindingPhoneActivity to switch fragments.
 */
package com.weldario.app.unit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.BindingPhoneActivity;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.UserManager;

public class BoundFragment extends BaseFragment implements View.OnClickListener {
	private TextView tv_notices_bound;
	private TextView tv_rebind_phone;

	private UserInfo userInfo;
	private BindingPhoneActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be attached to a BindingPhoneActivity. The user is captured once here,
		// so initData shows the number as it was when the fragment was created.
		activity = (BindingPhoneActivity) getActivity();
		userInfo = UserManager.getInstance().getUserInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_phone_bound_unit, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initView(view);
		initData();
	}

	private void initView(View view) {
		tv_notices_bound = (TextView) view.findViewById(R.id.tv_notices_bound);
		tv_rebind_phone = (TextView) view.findViewById(R.id.tv_rebind_phone);
		tv_rebind_phone.setOnClickListener(this);
	}

	private void initData() {
		// An empty phone number selects the "not bound" text. The length call requires both the
		// user and its phone number to be non-null.
		if (userInfo.phoneNumber.length() > 0) {
			tv_notices_bound.setText("当前绑定的手机号是："
					+ BindingPhoneActivity.coverPhoneNumber(userInfo.phoneNumber));
		} else {
			tv_notices_bound.setText("未绑定任何手机号");
		}

	}

	@Override
	public void onSelected() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_rebind_phone) {
			// Leaves the choice of the next screen to the activity. This fragment does nothing
			// else on the tap.
			activity.switchFragment();
		}
	}

	@Override
	public void refresh() {

	}
}
