/*
 * Shows the account's settings and changes them. initData fills or hides the rows from the current
 * account, and onResume refreshes them and finishes a pending WeChat bind. Each click opens the
 * phone or email page, or starts a password change, a bind or an unbind. All server changes go
 * through runAccountCall: it runs an AccountCall on a background task, then posts ACCOUNT_CHANGED
 * or OPERATE_FAILED, and the handler closes the loading dialog and shows the text. On success the
 * account is stored and the rows are filled again.
 */
package com.weldario.app.unit.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.BindingPhoneActivity;
import com.weldario.app.unit.activity.SettingsActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.entity.OAuthModel;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.IOException;

/**
 * 账号设置：显示账号、绑定手机、绑定邮箱、QQ/微信绑定状态，修改密码，绑定或解绑 QQ/微信。
 * The account rows are shown only for a logged-in account.
 */
public class SettingsController extends BaseController {

	// Message codes; the activity's other controllers share the handler, so these stay apart
	// from theirs (and from 100/300, the loading dialog's).
	private static final int ACCOUNT_CHANGED = 201;
	/**
	 * Carries the error text to show as msg.obj.
	 */
	private static final int OPERATE_FAILED = 202;

	/**
	 * Channel names passed to NetManager. confirmUnbind also uses them to choose which field to
	 * clear.
	 */
	private static final String CHANNEL_QQ = "qq";
	private static final String CHANNEL_WX = "wx";

	private SettingsActivity mActivity;
	/**
	 * Set once a WeChat auth request for binding is sent. onResume checks it for the returned
	 * code.
	 */
	private boolean isWxAuthBind = false;

	public SettingsController(SettingsActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mActivity = (SettingsActivity) currAct;
		// The rows are filled as soon as the activity is known. onResume fills them again.
		initData();
	}

	@Override
	protected void initEventListener() {
		mActivity.rl_user_phone.setOnClickListener(this);
		mActivity.rl_user_pwd_info.setOnClickListener(this);
		mActivity.ll_email.setOnClickListener(this);
		mActivity.ll_auth_login.setOnClickListener(this);
		mActivity.ll_auth_login_qq.setOnClickListener(this);
	}

	/** Fills the rows from the current account. */
	@Override
	protected void initData() {
		UserInfo user = UserManager.getInstance().getUserInfo();
		// When isDidUser is true, every account row is hidden and the method returns early. The
		// fields below are read only for a logged-in account.
		boolean login = !UserManager.isDidUser(user.userid);
		int visibility = login ? View.VISIBLE : View.GONE;
		View[] accountViews = {mActivity.rl_account_info, mActivity.rl_user_phone, mActivity.rl_user_pwd_info,
				mActivity.ll_email, mActivity.ll_auth_login, mActivity.ll_auth_login_qq,
				(View) mActivity.delete_user.getParent(),
				mActivity.divider_top_logout, mActivity.divider_account, mActivity.divider_bind_phone,
				mActivity.divider_email, mActivity.divider_modify_password, mActivity.divider_wx};
		// Null entries in the array are skipped.
		for (View view : accountViews) {
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
		if (!login) {
			return;
		}
		// An empty login name falls back to the user name.
		mActivity.tv_user_account.setText(user.loginname.isEmpty() ? user.username : user.loginname);
		// Only an 11-character number is masked. Any other length, including an empty one, shows
		// 未绑定.
		mActivity.tv_user_phone2.setText(user.phoneNumber.length() == 11
				? BindingPhoneActivity.coverPhoneNumber(user.phoneNumber) : "未绑定");
		mActivity.tv_email.setText(user.useremail.isEmpty() ? "未绑定" : user.useremail);
		// A channel counts as bound when its id string is non-empty.
		mActivity.tv_auth_state.setText(user.userwx.isEmpty() ? "未绑定" : "已绑定");
		mActivity.tv_auth_state_qq.setText(user.userqq.isEmpty() ? "未绑定" : "已绑定");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The phone and email pages change the account while this screen waits.
		initData();
		OAuthModel oAuthModel = OAuthModel.getInstances();
		if (isWxAuthBind && !oAuthModel.WXEntryOAuthCode.isEmpty()) {
			isWxAuthBind = false;
			// The data string is built before the code is cleared. The bind itself runs later on a
			// background task.
			bindThird("{\"code\":\"" + oAuthModel.WXEntryOAuthCode + "\"}", CHANNEL_WX, "", "");
			oAuthModel.WXEntryOAuthCode = "";
		}
	}

	@Override
	public void onClick(View v) {
		UserInfo user = UserManager.getInstance().getUserInfo();
		if (v == mActivity.rl_user_phone) {
			Intent intent = new Intent(mActivity, BindingPhoneActivity.class);
			// The phone page's mode depends on whether a number is already stored.
			intent.putExtra(BindingPhoneActivity.START_MODE, user.phoneNumber.isEmpty()
					? BindingPhoneActivity.MODE_U_REG_NOT_BIND : BindingPhoneActivity.MODE_U_REG_BOUND);
			mActivity.startActivity(intent);
		} else if (v == mActivity.rl_user_pwd_info) {
			showModifyPasswordDialog();
		} else if (v == mActivity.ll_email) {
			Intent intent = new Intent(mActivity, WebViewActivity.class);
			intent.putExtra("URL_Channel", "fromEMailBind");
			intent.putExtra("dataTitle", "绑定邮箱");
			mActivity.startActivity(intent);
		} else if (v == mActivity.ll_auth_login) {
			// The same row binds when no id is stored and asks to unbind when one is.
			if (user.userwx.isEmpty()) {
				bindWx();
			} else {
				confirmUnbind(CHANNEL_WX, "微信");
			}
		} else if (v == mActivity.ll_auth_login_qq) {
			if (user.userqq.isEmpty()) {
				bindQq();
			} else {
				confirmUnbind(CHANNEL_QQ, "QQ");
			}
		}
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case ACCOUNT_CHANGED:
				// Both results close the loading dialog shown in runAccountCall. Only a success
				// re-reads the account into the rows.
				loadingDialog.dissmis();
				ToastUtil.makeText(mActivity, (String) msg.obj);
				initData();
				break;
			case OPERATE_FAILED:
				loadingDialog.dissmis();
				ToastUtil.makeText(mActivity, (String) msg.obj);
				break;
			default:
				break;
		}
	}

	/** Runs an account call on the current account off the main thread, storing the account on success. */
	private void runAccountCall(final AccountCall call, final String successText) {
		// Without a network, only a toast shows. No dialog is opened, so no message follows.
		if (!CommUtils.isNetAvailable(mActivity)) {
			ToastUtil.makeText(mActivity, R.string.net_error);
			return;
		}
		loadingDialog.show("请稍候…");
		final UserInfo user = UserManager.getInstance().getUserInfo();
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The shared account object is changed on the background thread. errorMsg is reset
				// first so an earlier failure's text is not shown again.
				user.errorMsg = "";
				boolean ok = false;
				try {
					// An IOException leaves ok false. With errorMsg still empty, the toast shows
					// 操作失败.
					ok = call.run(user);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (ok) {
					// The account is stored only after the call succeeds, with the field changes
					// the call made.
					UserManager.modifyUserInfo(user);
					sendMainHandlerMessage(ACCOUNT_CHANGED, successText);
				} else {
					sendMainHandlerMessage(OPERATE_FAILED, user.errorMsg.isEmpty() ? "操作失败" : user.errorMsg);
				}
			}
		});
	}

	/**
	 * Returns true on success. It may update fields of the account passed in, and the caller
	 * stores them.
	 */
	private interface AccountCall {
		boolean run(UserInfo user) throws IOException;
	}

	/********** 修改密码 **********/

	private void showModifyPasswordDialog() {
		LinearLayout form = new LinearLayout(mActivity);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText etOld = passwordInput(form, "原密码");
		final EditText etNew = passwordInput(form, "新密码（6-32位）");
		final EditText etConfirm = passwordInput(form, "确认新密码");
		new MaterialDialog.Builder(mActivity)
				.title("修改密码")
				.customView(form, false)
				.positiveText("确定")
				.negativeText("取消")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						// All three inputs are trimmed before the checks.
						modifyPassword(etOld.getText().toString().trim(), etNew.getText().toString().trim(),
								etConfirm.getText().toString().trim());
					}
				})
				.show();
	}

	private EditText passwordInput(LinearLayout form, String hint) {
		EditText editText = new EditText(mActivity);
		editText.setHint(hint);
		editText.setSingleLine(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(editText);
		return editText;
	}

	private void modifyPassword(String oldPwd, String newPwd, String confirmPwd) {
		final UserInfo user = UserManager.getInstance().getUserInfo();
		String error = null;
		// The checks run in order and only the first failure is shown. With a correct old
		// password, a 3-character new one stops at the length check.
		if (!CommUtils.md5(oldPwd).equals(user.password)) {
			error = "原密码错误";
		} else if (newPwd.length() < 6 || newPwd.length() > 32) {
			error = "密码长度为6-32位";
		} else if (CommUtils.isHasChar(newPwd)) {
			error = "密码不能包含中文字符";
		} else if (!newPwd.equals(confirmPwd)) {
			error = "两次输入的密码不一致";
		}
		if (error != null) {
			ToastUtil.makeText(mActivity, error);
			return;
		}
		// The new password is hashed the same way the login hashes it. account.password is
		// replaced only after the server accepts the change.
		final String md5New = CommUtils.md5(newPwd);
		runAccountCall(new AccountCall() {
			@Override
			public boolean run(UserInfo account) throws IOException {
				account.newPassword = md5New;
				if (!NetManager.modifyPassword(account)) {
					return false;
				}
				account.password = md5New;
				return true;
			}
		}, "密码修改成功");
	}

	/********** QQ / 微信 绑定 **********/

	private void confirmUnbind(final String channel, String name) {
		new MaterialDialog.Builder(mActivity)
				.content("确定解除与" + name + "的绑定吗？")
				.positiveText("解除绑定")
				.negativeText("取消")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						runAccountCall(new AccountCall() {
							@Override
							public boolean run(UserInfo account) {
								// The local id is cleared only after the server reports the unbind
								// succeeded, so the refreshed row then shows 未绑定.
								if (!NetManager.unbindUser(account, channel)) {
									return false;
								}
								if (CHANNEL_QQ.equals(channel)) {
									account.userqq = "";
								} else {
									account.userwx = "";
								}
								return true;
							}
						}, "已解除绑定");
					}
				})
				.show();
	}

	private void bindThird(final String data, final String channel, final String openid, final String unionid) {
		final String packageName = mActivity.getPackageName();
		runAccountCall(new AccountCall() {
			@Override
			public boolean run(UserInfo account) throws IOException {
				// Only the returned boolean decides success. Success shows 绑定成功 and refills the
				// rows.
				return NetManager.bindOauth(account, data, channel, openid, unionid, packageName);
			}
		}, "绑定成功");
	}

	private void bindQq() {
		if (!CommUtils.isQQClientAvailable(mActivity)) {
			ToastUtil.makeText(mActivity, R.string.OAuth_qq_is_not_install);
			return;
		}
		final Tencent tencent = YinjiApplication.getTencentAPI();
		// Any valid session is logged out first, as on the login screen.
		if (tencent.isSessionValid()) {
			tencent.logout(mActivity);
		}
		// The QQ SDK's sign-in from an activity (this screen is not a FragmentActivity).
		tencent.login(mActivity, "all", qqListener);
	}

	private final IUiListener qqListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			if (response instanceof JSONObject) {
				JSONObject values = (JSONObject) response;
				// The whole QQ response is the bind data, with its openid and an empty union id.
				bindThird(values.toString(), CHANNEL_QQ, values.optString("openid"), "");
			}
		}

		@Override
		public void onError(UiError error) {
			ToastUtil.makeText(mActivity, "QQ授权失败");
		}

		@Override
		public void onCancel() {
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The QQ SDK's result for this screen is delivered to qqListener.
		Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
	}

	private void bindWx() {
		IWXAPI wxApi = YinjiApplication.getWXapi();
		if (wxApi == null || !wxApi.isWXAppInstalled()) {
			ToastUtil.makeText(mActivity, R.string.wx_not_install);
			return;
		}
		SendAuth.Req req = new SendAuth.Req(new Bundle());
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk";
		// The flag is set after the request is sent. onResume picks up the code and binds.
		wxApi.sendReq(req);
		isWxAuthBind = true;
	}
}
