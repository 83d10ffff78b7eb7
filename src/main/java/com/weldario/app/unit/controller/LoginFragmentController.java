/*
 * Runs three sign-in paths that all end in loginCallBack and then in the main handler. The
 * password path validates the form, hashes the password and calls UserManager.login. The QQ path
 * uses the Tencent SDK, then asks for the union id, then calls UserManager.loginOAuth. The WeChat
 * path sends an auth request and picks up its code from OAuthModel in onResume. LOGIN_OK may move
 * old data off the main thread first. Every successful path reaches loginDone through LOGIN_DONE,
 * which resets the app's reload flags and returns to the main screen.
 */
package com.weldario.app.unit.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.activity.ReFindPasswordActivity;
import com.weldario.app.unit.compoment.Storage;
import com.weldario.app.unit.fragment.LoginFragment;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.entity.OAuthModel;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.BaseWorker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * 登录页控制：账号密码登录、QQ/微信登录、清空输入、密码明暗文、找回密码。
 */
public class LoginFragmentController extends BaseController {

	/**
	 * Codes for processMainHandleMessage. Network callbacks post them so the UI work that follows
	 * runs on the main handler.
	 */
	private static final int LOGIN_OK = 61;
	private static final int LOGIN_FAILED = 62;
	private static final int LOGIN_DONE = 63;
	private static final int QQ_UNION_ID = 64;
	private static final int QQ_UNION_ID_FAILED = 65;

	private LoginRegisterActivity mActivity;
	private LoginFragment mFragment;

	/** Set while a WeChat authorisation is out; its code arrives in OAuthModel on resume. */
	private boolean isWxAuthLogin = false;
	/**
	 * The QQ open id and the raw QQ response are saved in onComplete and read later when
	 * QQ_UNION_ID arrives. They carry state across the two asynchronous steps, and each new QQ
	 * sign-in overwrites them.
	 */
	private String qqOpenId = "";
	private String qqAuthData = "";

	public LoginFragmentController(BaseFragmentActivity act, BaseFragment frag, View currFragView) {
		super(act, frag, currFragView);
	}

	@Override
	protected void initView() {
		mActivity = (LoginRegisterActivity) currFragAct;
		mFragment = (LoginFragment) currFrag;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initEventListener() {
		mFragment.tv_login.setOnClickListener(this);
		mFragment.tv_forget_pwd.setOnClickListener(this);
		mFragment.iv_erase_username.setOnClickListener(this);
		mFragment.iv_password_erase.setOnClickListener(this);
		mFragment.iv_pwd_eye.setOnClickListener(this);
		mFragment.login_qq.setOnClickListener(this);
		mFragment.login_wx.setOnClickListener(this);
		mFragment.login_wb.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_login) {
			checkLogin();
		} else if (id == R.id.tv_forget_pwd) {
			chooseTheWayToReFindPassword();
		} else if (id == R.id.iv_erase_username) {
			mFragment.et_username.setText("");
		} else if (id == R.id.iv_password_erase) {
			mFragment.et_pwd.setText("");
		} else if (id == R.id.iv_pwd_eye) {
			mFragment.changePwdEyesMode();
		} else if (id == R.id.login_qq) {
			loginQq();
		} else if (id == R.id.login_wx) {
			loginWx();
		} else if (id == R.id.login_wb) {
			// Neither a Weibo sign-in SDK nor a Weibo channel of the backend's third-party login
			// is available.
			ToastUtil.makeText(mActivity, "暂不支持微博登录");
		}
	}

	private void checkLogin() {
		// Both fragment checks must pass. The && stops at the first one, so the password is not
		// checked when the user name fails.
		if (mFragment.checkUserName() && mFragment.checkPassword()) {
			if (!CommUtils.hasInternet()) {
				mFragment.tv_msg_notices.setText(R.string.net_error);
				return;
			}
			CommUtils.hintKbTwo(mFragment.et_username);
			UserInfo user = new UserInfo();
			user.loginname = mFragment.et_username.getText().toString().trim();
			// Only the MD5 of the trimmed password is sent. SettingsController compares the same
			// hash with user.password when the password is changed.
			user.password = CommUtils.md5(mFragment.et_pwd.getText().toString().trim());
			mFragment.showLoadingDialog(R.string.being_login);
			UserManager.login(user, loginCallBack);
		}
	}

	/** Both the password and the third-party logins answer here with a UserInfo. */
	private final ICallBack loginCallBack = new ICallBack() {
		@Override
		public void onSuccess(Object... msg) {
			// msg[0] is taken to be the signed-in UserInfo. It is cast when LOGIN_OK is handled.
			sendMainHandlerMessage(LOGIN_OK, msg[0]);
		}

		@Override
		public void onFailed(Object... msg) {
			// The failure payload may not be a UserInfo. LOGIN_FAILED checks its type before
			// reading errorMsg.
			sendMainHandlerMessage(LOGIN_FAILED, msg[0]);
		}
	};

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case LOGIN_OK:
				final UserInfo user = (UserInfo) msg.obj;
				// Migration is skipped for an empty user id. Otherwise it runs on a background
				// task. Both branches post LOGIN_DONE, so loginDone runs only after
				// swapUserToUserId has finished.
				if (!user.userid.isEmpty() && UserManager.getInstance().isNeedUpdateUserInfo(user)) {
					// Data kept under the account's name by an earlier version moves to its id.
					ToastUtil.makeText(mActivity, "数据正在升级,请稍后...");
					AsyncTaskUtils.execute(new Runnable() {
						@Override
						public void run() {
							UserManager.getInstance().swapUserToUserId(user);
							sendMainHandlerMessage(LOGIN_DONE, user);
						}
					});
				} else {
					UserManager.getInstance().swapUser(user.userid, false);
					sendMainHandlerMessage(LOGIN_DONE, user);
				}
				// This runs right after the migration is scheduled, on the main thread, without
				// waiting for the background task.
				UserManager.getInstance().expireNeedUpdateUserInfo();
				break;
			case LOGIN_FAILED:
				mFragment.dismissLoadingDialog();
				Object failed = msg.obj;
				// A UserInfo payload shows its errorMsg. Any other payload, such as a string,
				// shows 登录失败.
				mFragment.tv_msg_notices.setText(failed instanceof UserInfo ? ((UserInfo) failed).errorMsg : "登录失败");
				break;
			case LOGIN_DONE:
				loginDone((UserInfo) msg.obj);
				break;
			case QQ_UNION_ID:
				mFragment.showLoadingDialog(R.string.being_login);
				// Uses the open id and auth data saved in onComplete, plus the union id in
				// msg.obj. It answers through the same loginCallBack as the password login.
				UserManager.loginOAuth(qqAuthData, "qq", qqOpenId, (String) msg.obj, mActivity.getPackageName(), loginCallBack);
				break;
			case QQ_UNION_ID_FAILED:
				ToastUtil.makeText(mActivity, "QQ登录失败");
				break;
			default:
				break;
		}
	}

	private void loginDone(UserInfo userInfo) {
		// The flags are set and Storage.list is cleared so the screens reload their data for the
		// new account instead of showing the previous user's.
		BaseWorker.broadcastPullProfileData(userInfo.userid);
		mFragment.dismissLoadingDialog();
		YinjiApplication.should_load_note_book_again = true;
		YinjiApplication.should_load_story_again = true;
		YinjiApplication.should_load_collect_book_again = true;
		YinjiApplication.should_load_short_cut_again = true;
		YinjiApplication.should_change_background = true;
		Storage.list = null;
		DataManager.updateDataForNewVersion();

		Intent intent = new Intent();
		intent.setAction(YinjiApplication.getmMainAction());
		intent.setPackage(mActivity.getPackageName());
		// CLEAR_TOP with SINGLE_TOP brings an existing main screen to the front and closes the
		// screens above it, instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mActivity.startActivity(intent);
		mActivity.finish();
		ToastUtil.makeText(mActivity, R.string.login_success);
		// The token is requested only after the login screen has been finished and the toast
		// shown.
		UserManager.getInstance().getToken(null);
	}

	/** 选择找回密码方式：手机或邮箱 */
	private void chooseTheWayToReFindPassword() {
		final Intent intent = new Intent(mActivity, ReFindPasswordActivity.class);
		final Dialog dialog = new Dialog(mActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_find_pwd_selector, null);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				int id = v.getId();
				// Cancel only closes the dialog. The two re-find rows pass phoneReFind or
				// emailReFind as openState.
				if (id == R.id.tv_phone_re_find || id == R.id.tv_email_re_find) {
					intent.putExtra("openState", id == R.id.tv_phone_re_find ? "phoneReFind" : "emailReFind");
					mActivity.startActivity(intent);
				}
			}
		};
		view.findViewById(R.id.tv_phone_re_find).setOnClickListener(listener);
		view.findViewById(R.id.tv_email_re_find).setOnClickListener(listener);
		view.findViewById(R.id.tv_cancel).setOnClickListener(listener);
		dialog.setContentView(view);
		dialog.show();
	}

	/********** QQ **********/

	private final IUiListener qqLoginListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// A response that is not a JSONObject ends the sign-in silently.
			if (!(response instanceof JSONObject)) {
				return;
			}
			JSONObject values = (JSONObject) response;
			String token = values.optString("access_token");
			qqOpenId = values.optString("openid");
			qqAuthData = values.toString();
			Tencent tencent = YinjiApplication.getTencentAPI();
			// The token, its expires_in value and the open id are handed to the shared Tencent
			// session before the union id is requested.
			tencent.setAccessToken(token, values.optString("expires_in"));
			tencent.setOpenId(qqOpenId);
			NetManager.getTencentUnionID(token, new ICallBack() {
				@Override
				public void onSuccess(Object... msg) {
					// msg[0] is the union id. It is cast to String when QQ_UNION_ID is handled.
					sendMainHandlerMessage(QQ_UNION_ID, msg[0]);
				}

				@Override
				public void onFailed(Object... msg) {
					sendMainHandlerMessage(QQ_UNION_ID_FAILED, null);
				}
			});
		}

		@Override
		public void onError(UiError error) {
			ToastUtil.makeText(mActivity, "QQ登录失败");
		}

		@Override
		public void onCancel() {
		}
	};

	private void loginQq() {
		if (!CommUtils.isQQClientAvailable(mActivity)) {
			ToastUtil.makeText(mActivity, R.string.OAuth_qq_is_not_install);
			return;
		}
		Tencent tencent = YinjiApplication.getTencentAPI();
		// Any valid session is logged out first, so each sign-in starts without one.
		if (tencent.isSessionValid()) {
			tencent.logout(mActivity);
		}
		// Signing in from the fragment lets the result return through onActivityResult below.
		tencent.login(mFragment, "all", qqLoginListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// QQ hands its sign-in result back through the page that started it.
		Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
	}

	/********** 微信 **********/

	private void loginWx() {
		IWXAPI wxApi = YinjiApplication.getWXapi();
		if (wxApi == null || !wxApi.isWXAppInstalled()) {
			ToastUtil.makeText(mActivity, R.string.wx_not_install);
			return;
		}
		SendAuth.Req req = new SendAuth.Req(new Bundle());
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk";
		// The flag is set after the request is sent. The code comes back in OAuthModel and is read
		// in onResume.
		wxApi.sendReq(req);
		isWxAuthLogin = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		OAuthModel oAuthModel = OAuthModel.getInstances();
		// Only a pending WeChat sign-in with a non-empty code continues. Code abc becomes the data
		// {"code":"abc"}.
		if (isWxAuthLogin && !oAuthModel.WXEntryOAuthCode.isEmpty()) {
			isWxAuthLogin = false;
			mFragment.showLoadingDialog(R.string.being_login);
			String oAuthData = "{\"code\":\"" + oAuthModel.WXEntryOAuthCode + "\"}";
			// The shared code is cleared once read, so a later resume on this or another screen
			// does not use it again.
			oAuthModel.WXEntryOAuthCode = "";
			UserManager.loginOAuth(oAuthData, "wx", "", "", mActivity.getPackageName(), loginCallBack);
		}
	}
}
