package com.weldario.app.unit.compoment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.entity.OAuthModel;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.webeditor.downloadmanager.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The "share to unlock" lock of the templates. Locked templates are unlocked for an account once
 * the server says the account is bound for them (NetManager.checkTemplateBindStatus, method
 * checktemplatebind); nothing on the device can pass that check. The lock dialog offers the way
 * there: bind the account to WeChat (the WeChat sign-in, finished in bindOAuthResume through
 * NetManager.bindOauth) and share the app to the WeChat moments. checkIsLock asks the server and,
 * the first time the answer is "bound", closes the dialog and tells the screen to reload.
 */
public class ShareTemplateLock {

	/**
	 * Called on the thread that ran checkIsLock, not posted to the UI thread.
	 */
	public interface RefreshTemplateLockListener {
		void refreshTemplateLock();
	}

	private static final String SHARE_TITLE = "推荐一款好用的生活记录软件";
	private static final String SHARE_DESCRIBE = "记录生活的最贴心APP,一定要推荐给你！";
	private static final String SHARE_URL = "https://m.app.example/htmlfile/sdk_downpage/index.html";

	private final Activity mActivity;
	private RefreshTemplateLockListener mListener;
	private Dialog mDialog;
	/**
	 * Null until setDialogLayout runs, and null again after unlocking. showIsBind does nothing
	 * while it is null.
	 */
	private TextView mStatusView;
	/** A WeChat sign-in for binding was started and its code is awaited. */
	private boolean mWxAuthBind = false;
	/** The server has said "bound" once; the screen was told to reload. */
	private volatile boolean mUnlocked = false;

	public ShareTemplateLock(Activity activity) {
		mActivity = activity;
	}

	public void setRefreshTemplateLockListener(RefreshTemplateLockListener listener) {
		mListener = listener;
	}

	/**
	 * Fills the lock dialog: which template is locked, the account's binding and the buttons to
	 * bind WeChat and to share. The panel is added to dialogView (whose close button the caller
	 * handles).
	 */
	public void setDialogLayout(View dialogView, DownloadInfo downloadInfo, Dialog dialog) {
		// Kept so that checkIsLock can close the dialog on unlock.
		mDialog = dialog;
		LinearLayout panel = new LinearLayout(mActivity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(Color.WHITE);
		// Converted to pixels, for example 16dp at density 2.0 is 32 px.
		int pad = dp(16);
		panel.setPadding(pad, pad, pad, pad);

		String name = downloadInfo != null ? downloadInfo.getTemplateName() : null;
		// With a null or empty template name the title is the generic locked text.
		TextView title = text(name == null || name.isEmpty() ? "模板已上锁" : "「" + name + "」已上锁", 18, "#333333");
		panel.addView(title);
		TextView tip = text("绑定微信帐号并把应用分享到朋友圈，即可解锁全部模板。", 14, "#666666");
		tip.setPadding(0, dp(8), 0, dp(8));
		panel.addView(tip);
		mStatusView = text("", 13, "#999999");
		panel.addView(mStatusView);

		LinearLayout buttons = new LinearLayout(mActivity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setPadding(0, dp(12), 0, 0);
		TextView bind = button("绑定微信");
		bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bindWeixin();
			}
		});
		TextView share = button("分享到朋友圈");
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp();
			}
		});
		// Width 0 with weight 1 splits the row evenly between the two buttons. The 6dp margins on
		// each side leave a 12dp gap between them.
		LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		left.rightMargin = dp(6);
		LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		right.leftMargin = dp(6);
		buttons.addView(bind, left);
		buttons.addView(share, right);
		panel.addView(buttons);

		attach(dialogView, panel);
		// Fills the status line straight away from the stored account.
		showIsBind();
	}

	/**
	 * Finishes a WeChat sign-in started for binding: when its code has come back, the account is
	 * bound to WeChat on the server, then the lock is checked again.
	 */
	public void bindOAuthResume() {
		final OAuthModel oAuth = OAuthModel.getInstances();
		// Acts only on a sign-in this object started and only once a code is present. Any other
		// resume returns here.
		if (!mWxAuthBind || oAuth.WXEntryOAuthCode == null || oAuth.WXEntryOAuthCode.isEmpty()) {
			return;
		}
		// The flag and the code are cleared before the network call, so a second resume cannot
		// send the same code again.
		mWxAuthBind = false;
		final String code = oAuth.WXEntryOAuthCode;
		oAuth.WXEntryOAuthCode = "";
		final UserInfo user = UserManager.getInstance().getUserInfo();
		final String packageName = mActivity.getPackageName();
		// The bind call blocks, so it runs on its own thread. checkIsLock blocks too and also
		// stays on this thread.
		new Thread("template-bind") {
			@Override
			public void run() {
				boolean bound = false;
				try {
					String data = new JSONObject().put("code", code).toString();
					// An IOException or JSONException leaves bound false, which leads to the
					// failure toast.
					bound = NetManager.bindOauth(user, data, "wx", "", "", packageName);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (bound) {
					// The account is stored only after a successful bind.
					UserManager.modifyUserInfo(user);
				}
				final boolean ok = bound;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtil.makeText(mActivity, ok ? "绑定微信成功" : bindFailure(user));
						showIsBind();
					}
				});
				// The lock is asked again only after a successful bind.
				if (ok) {
					checkIsLock();
				}
			}
		}.start();
	}

	/** Shows in the open lock dialog whether the account is bound to WeChat. */
	public void showIsBind() {
		if (mStatusView == null) {
			return;
		}
		if (!UserManager.getInstance().isLogin()) {
			mStatusView.setText("请先登录帐号");
			return;
		}
		UserInfo user = UserManager.getInstance().getUserInfo();
		// Bound means userwx is non-empty; null counts as unbound.
		boolean wx = user.userwx != null && !user.userwx.isEmpty();
		mStatusView.setText(wx ? "当前帐号已绑定微信" : "当前帐号未绑定微信");
	}

	/**
	 * Asks the server whether the account is bound for the templates (blocking; call it off the
	 * main thread). The first "bound" closes the lock dialog and calls the listener.
	 */
	public void checkIsLock() {
		// A logged-out account returns without any request.
		if (!UserManager.getInstance().isLogin()) {
			return;
		}
		UserInfo user = UserManager.getInstance().getUserInfo();
		Boolean bound = NetManager.checkTemplateBindStatus(user);
		// A null answer counts as locked. Once mUnlocked is set, later "bound" answers are
		// ignored.
		if (bound == null || !bound || mUnlocked) {
			return;
		}
		mUnlocked = true;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				// Dropping these references stops showIsBind from writing into the closed dialog.
				mDialog = null;
				mStatusView = null;
				ToastUtil.makeText(mActivity, "模板已解锁");
			}
		});
		// Runs on the caller's thread and can run before the posted dismiss has happened.
		if (mListener != null) {
			mListener.refreshTemplateLock();
		}
	}

	private void bindWeixin() {
		if (!UserManager.getInstance().isLogin()) {
			ToastUtil.makeText(mActivity, "请先登录帐号");
			return;
		}
		// A missing API instance is treated the same as WeChat not being installed.
		IWXAPI api = YinjiApplication.getWXapi();
		if (api == null || !api.isWXAppInstalled()) {
			ToastUtil.makeText(mActivity, "您还没有安装微信客户端");
			return;
		}
		SendAuth.Req req = new SendAuth.Req(new Bundle());
		req.scope = "snsapi_userinfo";
		req.state = "template_bind";
		// True only if the request was handed to WeChat. bindOAuthResume ignores codes while this
		// is false.
		mWxAuthBind = api.sendReq(req);
		if (!mWxAuthBind) {
			ToastUtil.makeText(mActivity, "无法打开微信，请稍后重试");
		}
	}

	private void shareApp() {
		NoteDataInfo info = new NoteDataInfo();
		info.dataTitle = SHARE_TITLE;
		info.dataDescribe = SHARE_DESCRIBE;
		info.shareUrl = SHARE_URL;
		// The shared page is the app's download page, not a note.
		ShareContentUtils.ShareContent(mActivity, ShareContentUtils.ShareType.FRIEND, info, "from_template");
	}

	private static String bindFailure(UserInfo user) {
		return user.errorMsg != null && !user.errorMsg.isEmpty() ? user.errorMsg : "绑定微信失败";
	}

	/** Adds the panel at the bottom of the dialog's own layout, whatever its kind. */
	private static void attach(View dialogView, View panel) {
		// A dialog view that is not a ViewGroup gets no panel at all.
		if (!(dialogView instanceof ViewGroup)) {
			return;
		}
		ViewGroup root = (ViewGroup) dialogView;
		// RelativeLayout and FrameLayout pin the panel to the bottom. Any other ViewGroup just
		// appends it after its children.
		if (root instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			root.addView(panel, lp);
		} else if (root instanceof FrameLayout) {
			root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		} else {
			root.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	private TextView text(String s, int sp, String color) {
		TextView view = new TextView(mActivity);
		view.setText(s);
		view.setTextSize(sp);
		view.setTextColor(Color.parseColor(color));
		return view;
	}

	private TextView button(String s) {
		TextView view = text(s, 15, "#FFFFFF");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(Color.parseColor("#3CB371"));
		view.setPadding(0, dp(10), 0, dp(10));
		return view;
	}

	private int dp(int dp) {
		// Rounds to the nearest pixel, for example 6dp at density 2.75 is 16.5, which becomes 17
		// px.
		return (int) (dp * mActivity.getResources().getDisplayMetrics().density + 0.5f);
	}
}
