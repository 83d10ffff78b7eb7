/*
 * Resets a forgotten password using a phone number and an SMS code, then logs the user in with the
 * new password. Two text watchers check the phone and password fields as they change and set
 * isPhoneNumOk and isPwdOk, which gate the submit button. The send-code button requests an SMS for
 * an 11-character number. Network callbacks do not touch views: they post message codes 65 to 71,
 * which processMainHandleMessage handles by chaining the code send, a 60-second countdown, the
 * reset, an automatic login and finally a jump to the main screen.
 */
package com.weldario.app.unit.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.ReFindPasswordActivity;
import com.weldario.app.unit.util.ValidatorUtil;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.UserManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码，通过手机号找回密码
 */
public class ReFindPhoneFragment extends BaseFragment implements View.OnClickListener {

	private TextView         tv_re_find_send_code, tv_msg_notices;
	private RelativeLayout rl_re_find_send_code, rl_set_password, rl_user_phone_number;
	private EditText         et_re_find_phone_number, et_re_find_code, et_re_set_pwd;
	private ImageView        iv_erase_pwd, iv_erase_phone_number;
	private ReFindPasswordActivity activity;

	/**
	 * Countdown seconds shown on the send-code button; the timer task decrements it, and it is
	 * reset to 60 once it drops below 0.
	 */
	private int recLen = 60;
	/**
	 * phoneNumber, code, pwd and pwd_confirm hold trimmed field text and are filled only by
	 * initData when submit is pressed.
	 */
	String phoneNumber;
	String code;
	String pwd;
	String pwd_confirm;
	private Timer timer;
	private TimerTask task;
	/**
	 * Set once an SMS send succeeds and never cleared afterwards in this class; submit refuses to
	 * reset the password until it is set.
	 */
	private boolean isSendSuccess = false;
	private boolean isPwdOk    = false;//密码是否合乎规格
	private boolean isPhoneNumOk = false;//手机号码是否合乎规格

	/**
	 * Message codes posted with sendMainHandlerMessage and dispatched in processMainHandleMessage;
	 * each must be distinct.
	 */
	private static final int    TIME_DOWN                     = 69;
	private static final int    FIND_SUCCESS                  = 65;
	private static final int    FIND_FAILED                   = 66;
	private static final int    SEND_SUCCESS                  = 67;
	private static final int    SEND_FAILED                   = 68;
	private static final int    LOGIN_SUCCESS                 = 70;
	private static final int    LOGIN_FAILED                  = 71;
	/**
	 * The password length must lie between these two bounds inclusive, so 6 to 32 characters.
	 */
	private static final int    MIN_CONTENT_LENGTH            = 6;
	private static final int    MAX_PWD_LENGTH                = 32;
	private static final String REGEX_PHONE                   =
			"^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";//验证手机号码的正则表达式


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be ReFindPasswordActivity; the reference is later used for
		// toast and finish.
		activity = (ReFindPasswordActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_re_find_by_phone, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init must run first, because initListener attaches to the views it looks up.
		init(view);
		initListener(view);
	}

	private void initListener(View view) {
		this.rl_re_find_send_code.setOnClickListener(this);
		this.iv_erase_pwd.setOnClickListener(this);
		this.iv_erase_phone_number.setOnClickListener(this);
		this.et_re_find_phone_number.addTextChangedListener(new PhoneNumberInputListener());
		this.et_re_set_pwd.addTextChangedListener(new PasswordTextWatcher());
		view.findViewById(R.id.tv_submit).setOnClickListener(this);
	}

	private void init(View view) {
		this.et_re_find_phone_number = (EditText) view.findViewById(R.id.et_re_find_phone_number);
		this.et_re_find_code = (EditText) view.findViewById(R.id.et_re_find_code);
		this.rl_re_find_send_code = (RelativeLayout) view.findViewById(R.id.rl_re_find_send_code);
		this.tv_re_find_send_code = (TextView) view.findViewById(R.id.tv_re_find_send_code);
		this.tv_msg_notices = (TextView) view.findViewById(R.id.tv_msg_notices);

		this.et_re_set_pwd = (EditText) view.findViewById(R.id.et_re_set_pwd);
		this.iv_erase_pwd = (ImageView) view.findViewById(R.id.iv_erase_pwd);
		this.iv_erase_phone_number = (ImageView) view.findViewById(R.id.iv_erase_phone_number);
		this.rl_user_phone_number = (RelativeLayout) view.findViewById(R.id.rl_user_phone_number);
		this.rl_set_password = (RelativeLayout) view.findViewById(R.id.rl_set_password);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.rl_re_find_send_code) {
			// 重新发送验证码
			String phoneNum = et_re_find_phone_number.getText().toString().trim();
			// Only the length is checked here, not isPhoneNumOk; a number of any other length does
			// nothing.
			if (phoneNum.length() == 11)
				UserManager.sendSetPasswordBySms(UserManager.getInstance().getUserInfo(), phoneNum, new ICallBack() {
					@Override
					public void onSuccess(Object... msg) {
						// Results are posted as messages so the views change only in
						// processMainHandleMessage; on failure msg[0] is forwarded and later shown
						// as a String.
						sendMainHandlerMessage(SEND_SUCCESS, 0);
					}

					@Override
					public void onFailed(Object... msg) {
						sendMainHandlerMessage(SEND_FAILED, msg[0]);
					}
				});
		} else if (i == R.id.tv_submit) {
			// Checks run in order: phone validity, password format, all four fields non-empty,
			// then whether a code was sent.
			if (!isPhoneNumOk) {
				this.tv_msg_notices.setText("手机号码不正确");
			} else if (!isPwdOk) {
				this.tv_msg_notices.setText("密码格式不正确");
			} else {
				// The four string fields stay null until this runs, so it must precede the isEmpty
				// checks below.
				initData();
				if (!phoneNumber.isEmpty() && !code.isEmpty() && !pwd.isEmpty() && !pwd_confirm.isEmpty()) {
					// Once a code has been sent, both password strings are hashed with
					// CommUtils.md5 before SetPasswordBySms is called.
					if (!isSendSuccess) {
						this.tv_msg_notices.setText("验证码出错!");
					} else {
						// 重置密码
						UserManager.SetPasswordBySms(UserManager.getInstance().getUserInfo(), phoneNumber, code,
								CommUtils
										.md5(pwd), CommUtils.md5(pwd_confirm), new ICallBack() {
									@Override
									public void onSuccess(Object... msg) {
										sendMainHandlerMessage(FIND_SUCCESS, 0);
									}

									@Override
									public void onFailed(Object... msg) {
										sendMainHandlerMessage(FIND_FAILED, msg[0]);
									}
								});
					}
				} else {
					this.tv_msg_notices.setText("请将信息填写完整!");
				}
			}
		} else if (i == R.id.iv_erase_pwd) {
			this.et_re_set_pwd.setText("");
		} else if (i == R.id.iv_erase_phone_number) {
			this.et_re_find_phone_number.setText("");
		}
	}

	private void initData() {
		phoneNumber = this.et_re_find_phone_number.getText().toString().trim();
		code = this.et_re_find_code.getText().toString().trim();
		pwd = this.et_re_set_pwd.getText().toString().trim();
		pwd_confirm = this.et_re_set_pwd.getText().toString().trim();

	}

	class PhoneNumberInputListener implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The erase icon is shown first and hidden again only for empty input.
			iv_erase_phone_number.setVisibility(View.VISIBLE);
			// Empty input resets to the neutral border. An 11-character string accepted by
			// ValidatorUtil.isMobile enables the send-code look. Anything else, such as 10 digits,
			// gets a red border and clears isPhoneNumOk.
			if (s.length() == 0) {
				iv_erase_phone_number.setVisibility(View.INVISIBLE);
				isPhoneNumOk = false;
				tv_msg_notices.setText("请输入手机号码");
				rl_user_phone_number.setBackgroundResource(R.drawable.shape_corner_blue_default);
			} else if (s.length() == 11 && ValidatorUtil.isMobile(s.toString())) {
				/**
				 * 手机号输入正确时显示发送验证码图标
				 */
				tv_re_find_send_code.setTextColor(Color.WHITE);
				rl_re_find_send_code.setBackgroundResource(R.drawable.btn_sending_code_bg);
				isPhoneNumOk = true;
				tv_msg_notices.setText("");
				rl_user_phone_number.setBackgroundResource(R.drawable.shape_corner_blue_default);
			} else {
				isPhoneNumOk = false;
				tv_re_find_send_code.setTextColor(getResources().getColor(R.color.send_code));
				rl_re_find_send_code.setBackgroundResource(R.drawable.btn_send_verification_code_bg);
				tv_msg_notices.setText("请输入正确的手机号码");
				rl_user_phone_number.setBackgroundResource(R.drawable.shape_corner_red_error);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	}

	/**
	 * 设置密码的联动监听
	 */
	class PasswordTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty input hides the erase icon and clears isPwdOk, but keeps the neutral border.
			if (s.toString().isEmpty()) {
				iv_erase_pwd.setVisibility(View.GONE);
				isPwdOk = false;
				tv_msg_notices.setText("请输入密码");
				rl_set_password.setBackgroundResource(R.drawable.shape_corner_blue_default);
			} else {
				iv_erase_pwd.setVisibility(View.VISIBLE);
				// Characters are checked before length, so a 6-character password containing a
				// space is rejected for its content, not its length.
				if (isHasChar(s.toString())) {
					isPwdOk = false;
					tv_msg_notices.setText("密码不能包含中文字符");
					rl_set_password.setBackgroundResource(R.drawable.shape_corner_red_error);
				} else if (s.length() >= MIN_CONTENT_LENGTH && s.length() <= MAX_PWD_LENGTH) {
					isPwdOk = true;
					rl_set_password.setBackgroundResource(R.drawable.shape_corner_blue_default);
					tv_msg_notices.setText("");
					// isSafe returns 0 to 3. It cannot return 0 here, because every character that
					// passes isHasChar falls in one of its three classes; the default branch reads
					// low as well.
					switch (isSafe(s)) {
						case 1:
							tv_msg_notices.setText("密码安全性：低");
							break;
						case 2:
							tv_msg_notices.setText("密码安全性：中");
							break;
						case 3:
							tv_msg_notices.setText("密码安全性：高");
							break;
						default:
							tv_msg_notices.setText("密码安全性：低");
							break;
					}
				} else {
					isPwdOk = false;
					tv_msg_notices.setText("密码长度不少于6位");
					rl_set_password.setBackgroundResource(R.drawable.shape_corner_red_error);
				}
			}
		}
	}

	/**
	 * 判断密码中是否包含中文
	 *
	 * @param charSequence
	 * @return 包含返回true，不包含返回false
	 */
	private boolean isHasChar(String charSequence) {
		//-----------------------如果含有中文不能设置密码----------------------
		boolean isPwdOk = false;
		char[] chars_password = charSequence.toCharArray();
		for (char char_password : chars_password) {
			// Any character outside 0x21..0x7E (printable ASCII without space) counts, so a space
			// and a Chinese character both make this return true.
			if (char_password < 0x21 || char_password > 0x7e) {
				isPwdOk = true;
				break;
			}
		}
		return isPwdOk;
	}

	/**
	 * 判断密码安全性的方法
	 */
	private int isSafe(Editable charSequence) {
		// Counts how many of three classes appear: letters, digits and ASCII punctuation. Each
		// flag turns off after its first hit, so a class adds at most 1; for example "abc123"
		// gives 2 and "ab1!" gives 3.
		int pwd_safe = 0;
		boolean safe_character = true;
		boolean safe_number = true;
		boolean safe_other = true;
		char[] arr = charSequence.toString().toCharArray();
		for (char ch : arr) {
			if (safe_character && (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')) {
				pwd_safe++;
				// safe_character is always true inside this branch, so this always sets it to
				// false; the two blocks below behave the same way.
				if (!safe_character)
					safe_character = true;
				else
					safe_character = false;
			}
			if (safe_number && (ch >= '0' && ch <= '9')) {
				pwd_safe++;
				if (!safe_number)
					safe_number = true;
				else
					safe_number = false;
			}
			if (safe_other
					&& ((ch >= 0x21 && ch <= 0x2F) || (ch >= 0x3A && ch <= 0x40) || (ch >= 0x5B && ch <= 0x60)
					|| (ch >= 0x7B && ch <= 0x7E))) {
				pwd_safe++;
				if (!safe_other)
					safe_other = true;
				else
					safe_other = false;
			}
		}
		return pwd_safe;
	}

	private void timeDown() {
		// Builds a fresh Timer and task on each call; the SEND_SUCCESS handler schedules them
		// right after, with no delay and a 1000 ms period.
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread; the label is updated by posting TIME_DOWN.
				recLen--;
				sendMainHandlerMessage(TIME_DOWN, 0);
			}
		};
	}

	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case FIND_SUCCESS:
				// After a successful reset, the user logs in with the phone number as loginname
				// and the MD5 of the new password.
				activity.toast("修改成功!");
				tv_msg_notices.setText("修改成功!");
				UserInfo user = new UserInfo();
				user.loginname = et_re_find_phone_number.getText().toString().trim();
				user.password = CommUtils.md5(et_re_set_pwd.getText().toString().trim());
				UserManager.login(user, new ICallBack() {
					@Override
					public void onSuccess(Object... msg) {
						// The local user is passed back so that LOGIN_SUCCESS can read its userid.
						sendMainHandlerMessage(LOGIN_SUCCESS, user);
					}

					@Override
					public void onFailed(Object... msg) {
						sendMainHandlerMessage(LOGIN_FAILED, msg[0]);
					}
				});

				break;
			case FIND_FAILED:
				tv_msg_notices.setText((String) msg.obj);
				break;
			case SEND_SUCCESS:
				tv_msg_notices.setVisibility(View.VISIBLE);
				tv_msg_notices.setText("已向手机：" + et_re_find_phone_number.getText().toString() + "发送验证码");
				timeDown();
				// The first tick fires at once, so the label counts from 59 down to 0, and the
				// reset happens on the tick where recLen reaches -1, about 60 seconds after
				// sending.
				timer.schedule(task, 0, 1000);
				// The button stays unclickable until the countdown ends.
				rl_re_find_send_code.setClickable(false);
				isSendSuccess = true;
				break;
			case SEND_FAILED:
				tv_msg_notices.setText((String) msg.obj);
				break;
			case TIME_DOWN:
				rl_re_find_send_code.setBackgroundResource(R.drawable.btn_sending_code_bg);
				tv_re_find_send_code.setTextColor(Color.WHITE);
				tv_re_find_send_code.setText("(" + recLen + ")");
				// The label is drawn before this check, so at -1 it is overwritten by the resend
				// text while handling the same message.
				if (recLen < 0) {
					timer.cancel();
					task.cancel();
					rl_re_find_send_code.setClickable(true);
					tv_re_find_send_code.setText("重新发送");
					recLen = 60;
				}
				break;
			case LOGIN_SUCCESS:
				UserInfo u = (UserInfo) msg.obj;
				// Switches the active user, then sets the application's should_* flags to true.
				UserManager.getInstance().swapUser(u.userid, false);

				YinjiApplication.should_load_note_book_again = true;
				YinjiApplication.should_load_story_again = true;
				YinjiApplication.should_load_collect_book_again = true;
				YinjiApplication.should_load_short_cut_again = true;
				YinjiApplication.should_change_background = true;

				// The activity finishes before the main action is started with CLEAR_TOP and
				// SINGLE_TOP, which reuse an existing main activity in the task instead of
				// stacking a new one.
				activity.finish();
				activity.toast("登录成功!");

				Intent intent = new Intent();
				intent.setAction(YinjiApplication.getmMainAction());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

				//获取token
				UserManager.getInstance().getToken(null);
				break;
			case LOGIN_FAILED:
				// LOGIN_FAILED expects msg.obj to be a UserInfo carrying errorMsg, while
				// FIND_FAILED and SEND_FAILED expect a String.
				tv_msg_notices.setText(((UserInfo) msg.obj).errorMsg);
				break;
			default:
				break;
		}
	}


	@Override
	public void onSelected() {

	}

	@Override
	public void refresh() {

	}
}
