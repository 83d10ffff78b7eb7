/*
 * Checks the input, the network and the login in turn, and the first check that fails stops with a
 * toast. It then shows a progress dialog and calls DataManager.shareUrl. Both callbacks move to
 * the UI thread and close the dialog. On success the note goes to the target picked in share; on
 * failure a toast shows the reason. mDialog is the only state kept between the call and its
 * callback.
 */
package com.weldario.app.unit.compoment;

import android.app.Activity;
import android.app.ProgressDialog;

import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.app.unit.util.ShareContentUtils.ShareType;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.UserManager;

/**
 * Shares a note by its link: the link is asked from the server first when the note has none
 * (DataManager.shareUrl, which needs a logged-in account), then handed to the chosen target.
 */
public class ShareLoadUrlUtils {

	private final Activity mActivity;
	private ProgressDialog mDialog;

	public ShareLoadUrlUtils(Activity activity) {
		mActivity = activity;
	}

	public void shareLink(final ShareType type, final BaseDataInfo dataInfo) {
		if (dataInfo == null) {
			return;
		}
		if (!CommUtils.hasInternet()) {
			ToastUtil.makeText(mActivity, "分享需要联网");
			return;
		}
		UserInfo user = UserManager.getInstance().getUserInfo();
		if (!UserManager.getInstance().isLogin()) {
			ToastUtil.makeText(mActivity, "登录后才能分享");
			return;
		}
		mDialog = ProgressDialog.show(mActivity, null, "正在生成分享链接...");
		DataManager.shareUrl(user, dataInfo, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						share(type, dataInfo);
					}
				});
			}

			@Override
			public void onFailed(final Object... msg) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						// The reason is msg[0] when it is present and non-empty. With no
						// arguments, or a null or empty first one, the toast falls back to 分享失败.
						Object reason = msg != null && msg.length > 0 ? msg[0] : null;
						ToastUtil.makeText(mActivity, reason != null && !reason.toString().isEmpty()
								? reason.toString() : "分享失败");
					}
				});
			}
		});
	}

	private void share(ShareType type, BaseDataInfo dataInfo) {
		// A type with no case here does nothing, and the progress dialog has already been closed
		// by then.
		switch (type) {
			case WEIX:
			case FRIEND:
				ShareContentUtils.ShareContent(mActivity, type, dataInfo, "from_diary");
				break;
			case SINA:
				ShareContentUtils.shareContentToSINA(mActivity, dataInfo, "from_diary");
				break;
			case QQ:
				ShareContentUtils.shareContentToQQ(mActivity, dataInfo);
				break;
			case QZONE:
				ShareContentUtils.shareContentToQZone(mActivity, dataInfo);
				break;
			case COPY:
				ShareContentUtils.copyLink(mActivity, dataInfo);
				break;
		}
	}

	private void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The field is cleared even when the dialog is not showing, so a second dismissDialog call
		// finds nothing to close.
		mDialog = null;
	}
}
