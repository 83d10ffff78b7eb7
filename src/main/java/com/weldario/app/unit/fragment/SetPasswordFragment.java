/*
 * Sets a new login password after the phone is bound. The password is checked on the main thread
 * for length, the isHasChar test, a matching confirmation and network access, in that order, and
 * the first failing check shows its notice. Only after all checks pass is the MD5 digest sent to
 * the server on a background thread. Success stores the digest as the user's password and closes
 * the activity, while failure shows the server's message or a fallback.
 */
package com.weldario.app.unit.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.BindingPhoneActivity;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;

import java.io.IOException;

/**
 * 设置登录密码：绑定手机号后为账号设置新的登录密码（手机号加此密码即可登录）。
 */
public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {

	private static final int SET_SUCCESS = 72;
	private static final int SET_FAILED = 73;

	private EditText et_set_pwd, et_set_pwd_confirm;
	private TextView tv_set_pwd_notices;
	private BindingPhoneActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BindingPhoneActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_set_password_unit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		et_set_pwd = (EditText) view.findViewById(R.id.et_set_pwd);
		et_set_pwd_confirm = (EditText) view.findViewById(R.id.et_set_pwd_confirm);
		tv_set_pwd_notices = (TextView) view.findViewById(R.id.tv_set_pwd_notices);
		view.findViewById(R.id.tv_set_pwd_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String pwd = et_set_pwd.getText().toString().trim();
		String confirm = et_set_pwd_confirm.getText().toString().trim();
		// The length is counted after trim, so "  abc123 " counts as 6 and passes.
		if (pwd.length() < 6 || pwd.length() > 32) {
			tv_set_pwd_notices.setText("密码长度为6-32位");
		} else if (CommUtils.isHasChar(pwd)) {
			tv_set_pwd_notices.setText("密码不能包含中文字符");
		} else if (!pwd.equals(confirm)) {
			tv_set_pwd_notices.setText("两次输入的密码不一致");
		} else if (!CommUtils.hasInternet()) {
			tv_set_pwd_notices.setText("网络不可用");
		} else {
			tv_set_pwd_notices.setText("");
			CommUtils.hintKbTwo(et_set_pwd);
			// Only the digest goes to the worker thread. newPassword is set before the call, and
			// password is set only once the server agrees.
			final String md5 = CommUtils.md5(pwd);
			final UserInfo user = UserManager.getInstance().getUserInfo();
			AsyncTaskUtils.execute(new Runnable() {
				@Override
				public void run() {
					user.errorMsg = "";
					user.newPassword = md5;
					boolean ok = false;
					try {
						ok = NetManager.modifyPassword(user);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (ok) {
						user.password = md5;
						UserManager.modifyUserInfo(user);
						sendMainHandlerMessage(SET_SUCCESS, null);
					} else {
						sendMainHandlerMessage(SET_FAILED, user.errorMsg.isEmpty() ? "设置失败" : user.errorMsg);
					}
				}
			});
		}
	}

	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		if (msg.what == SET_SUCCESS) {
			activity.toast("密码设置成功");
			// Finishing the host activity ends the whole binding flow.
			activity.finish();
		} else if (msg.what == SET_FAILED) {
			tv_set_pwd_notices.setText((String) msg.obj);
		}
	}

	@Override
	public void onSelected() {
	}
}
