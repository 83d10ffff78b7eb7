/*
 * Binds a phone number to the signed-in account in two steps: first an SMS code is requested for
 * the typed number, then the number is bound with that code. Each step runs its blocking network
 * call on a background thread and reports back by posting a message to the main handler, where all
 * view changes happen. The isCodeSent and secondsLeft fields are only touched on the main thread.
 * A successful send starts a 60-second countdown that ticks through delayed messages. A successful
 * bind saves the number into the stored user info and asks the activity to show the set-password
 * step.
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
import com.weldario.app.unit.util.ValidatorUtil;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;

import java.io.IOException;

/**
 * 绑定手机号：向手机发送验证码，凭验证码把手机号绑定到当前账号，然后进入设置密码。
 */
public class BindingFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Message codes posted to the main handler by the worker threads and by the countdown;
	 * SetPasswordFragment goes on with 72 and 73.
	 */
	private static final int SEND_SUCCESS = 67;
	private static final int SEND_FAILED = 68;
	private static final int TIME_DOWN = 69;
	private static final int BIND_SUCCESS = 70;
	private static final int BIND_FAILED = 71;
	private static final int WAIT_SECONDS = 60;

	/** Holds the submit button; the activity keeps it above the soft keyboard. */
	public View ll_btn_parent;

	private EditText et_bind_phone, et_bind_code;
	private TextView tv_bind_send_code, tv_bind_notices;
	private BindingPhoneActivity activity;

	/**
	 * Set only by SEND_SUCCESS and never cleared, so once a code was sent, submit stays allowed
	 * even after the countdown ends.
	 */
	private boolean isCodeSent = false;
	private int secondsLeft;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a BindingPhoneActivity, otherwise this cast throws.
		activity = (BindingPhoneActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_binding_phone_unit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		et_bind_phone = (EditText) view.findViewById(R.id.et_bind_phone);
		et_bind_code = (EditText) view.findViewById(R.id.et_bind_code);
		tv_bind_send_code = (TextView) view.findViewById(R.id.tv_bind_send_code);
		tv_bind_notices = (TextView) view.findViewById(R.id.tv_bind_notices);
		ll_btn_parent = view.findViewById(R.id.ll_btn_parent);
		tv_bind_send_code.setOnClickListener(this);
		view.findViewById(R.id.tv_bind_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		final String phone = et_bind_phone.getText().toString().trim();
		// Both buttons share this phone and network check, so submitting also needs a valid number
		// in the field.
		if (!ValidatorUtil.isMobile(phone)) {
			tv_bind_notices.setText("请输入正确的手机号码");
			return;
		}
		if (!CommUtils.hasInternet()) {
			tv_bind_notices.setText("网络不可用");
			return;
		}
		// The same UserInfo object is written on the worker thread: errorMsg is cleared there and
		// read back by failure().
		final UserInfo user = UserManager.getInstance().getUserInfo();
		if (id == R.id.tv_bind_send_code) {
			// Kept disabled until the send fails or the countdown reaches zero, so repeated taps
			// cannot request several codes.
			tv_bind_send_code.setEnabled(false);
			AsyncTaskUtils.execute(new Runnable() {
				@Override
				public void run() {
					user.errorMsg = "";
					if (call(true, user, phone, null)) {
						sendMainHandlerMessage(SEND_SUCCESS, null);
					} else {
						sendMainHandlerMessage(SEND_FAILED, failure(user, "验证码发送失败"));
					}
				}
			});
		} else if (id == R.id.tv_bind_submit) {
			final String code = et_bind_code.getText().toString().trim();
			if (!isCodeSent) {
				tv_bind_notices.setText("请先获取验证码");
				return;
			}
			if (code.isEmpty()) {
				tv_bind_notices.setText("请输入验证码");
				return;
			}
			CommUtils.hintKbTwo(et_bind_code);
			AsyncTaskUtils.execute(new Runnable() {
				@Override
				public void run() {
					user.errorMsg = "";
					if (call(false, user, phone, code)) {
						// The number is stored locally only after the server accepted the code.
						user.phoneNumber = phone;
						UserManager.modifyUserInfo(user);
						sendMainHandlerMessage(BIND_SUCCESS, null);
					} else {
						sendMainHandlerMessage(BIND_FAILED, failure(user, "绑定失败"));
					}
				}
			});
		}
	}

	/** Sends the SMS code (sendCode) or binds the phone with the code. Blocking. */
	private static boolean call(boolean sendCode, UserInfo user, String phone, String code) {
		try {
			return sendCode ? NetManager.sendBindPhoneNumber(user, phone) : NetManager.bindPhoneNumber(user, phone, code);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Falls back when the server left no message: an empty errorMsg gives, for example, "验证码发送失败".
	 * errorMsg must not be null; the callers set it to "" first.
	 */
	private static String failure(UserInfo user, String fallback) {
		return user.errorMsg.isEmpty() ? fallback : user.errorMsg;
	}

	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case SEND_SUCCESS:
				isCodeSent = true;
				tv_bind_notices.setText("已向手机：" + et_bind_phone.getText().toString().trim() + " 发送验证码");
				secondsLeft = WAIT_SECONDS;
				// The first tick runs at once and each later one is posted 1000 ms after the
				// previous one. The label shows (60), then (59) and so on down to (1), and the
				// next tick, with secondsLeft at 0, shows "重新发送".
				sendMainHandlerMessage(TIME_DOWN, null);
				break;
			case SEND_FAILED:
				tv_bind_send_code.setEnabled(true);
				tv_bind_notices.setText((String) msg.obj);
				break;
			case TIME_DOWN:
				// Once the fragment is detached, the tick stops re-posting itself, so the chain
				// ends.
				if (!isAdded()) {
					break;
				}
				if (secondsLeft > 0) {
					tv_bind_send_code.setText("(" + secondsLeft + ")");
					secondsLeft--;
					mainHandler.sendEmptyMessageDelayed(TIME_DOWN, 1000);
				} else {
					tv_bind_send_code.setText("重新发送");
					tv_bind_send_code.setEnabled(true);
				}
				break;
			case BIND_SUCCESS:
				// Drops any pending tick before moving on to the password step.
				mainHandler.removeMessages(TIME_DOWN);
				activity.toast("绑定成功");
				activity.goSetPasswordFragment();
				break;
			case BIND_FAILED:
				tv_bind_notices.setText((String) msg.obj);
				break;
			default:
				break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending tick, so no countdown message reaches the views after they are gone.
		mainHandler.removeMessages(TIME_DOWN);
	}

	@Override
	public void onSelected() {
	}
}
