package com.weldario.app.unit.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;

import java.io.File;

/**
 * Shares a note's link or a picture to the chat apps. Each target is checked first (WeChat
 * through the WeChat SDK link, QQ and Weibo through their installed packages) and a missing app is
 * reported to the user. The content is handed to the app with the system's send intent. QQ and
 * QQ-zone shares are started under the QQ SDK's share request codes, so the screen's
 * onActivityResult passes their outcome to the QQ SDK, which reports it to QQShareListener.
 */
public class ShareContentUtils {

	public enum ShareType {
		/**
		 * The share window offers every type but COPY.
		 */
		QQ, QZONE, WEIX, FRIEND, SINA, COPY
	}

	/** Request codes of the QQ SDK for a share to QQ and to QQ zone. */
	public static final int REQUEST_QQ_SHARE = 10103;
	/**
	 * The QQ SDK hands a result on only under these codes, so no other request of the screen may
	 * use them.
	 */
	public static final int REQUEST_QZONE_SHARE = 10104;

	private static final String WX_PACKAGE = "com.tencent.mm";
	private static final String WX_SESSION_UI = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String WX_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";

	/** The outcome of a QQ or QQ-zone share. */
	public static IUiListener QQShareListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// The QQ SDK calls these after the screen's onActivityResult passes the result on.
			CommUtils.showToast("分享成功");
		}

		@Override
		public void onError(UiError error) {
			CommUtils.showToast("分享失败" + (error != null && error.errorMessage != null ? "：" + error.errorMessage : ""));
		}

		@Override
		public void onCancel() {
			CommUtils.showToast("分享已取消");
		}
	};

	/**
	 * A row of share targets under anchor; a tap closes it and passes the tapped view, whose tag
	 * is its ShareType, to listener.
	 */
	public static void showContentShareWindow(Activity activity, View anchor, final View.OnClickListener listener) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundColor(Color.WHITE);
		int pad = dp(activity, 12);
		row.setPadding(pad, pad, pad, pad);
		// A focusable window closes on the back key and keeps touches from the screen below while
		// open.
		final PopupWindow window = new PopupWindow(row, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		String[] names = {"微信", "朋友圈", "QQ", "QQ空间", "微博"};
		ShareType[] types = {ShareType.WEIX, ShareType.FRIEND, ShareType.QQ, ShareType.QZONE, ShareType.SINA};
		for (int i = 0; i < names.length; i++) {
			TextView item = new TextView(activity);
			item.setText(names[i]);
			// The tag carries the type, so one listener serves every item through v.getTag().
			item.setTag(types[i]);
			item.setGravity(Gravity.CENTER);
			item.setTextColor(Color.parseColor("#333333"));
			item.setPadding(0, pad, 0, pad);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The window closes before the listener runs, so it is gone when the share
					// screen opens.
					window.dismiss();
					if (listener != null) {
						listener.onClick(v);
					}
				}
			});
			// Width 0 with weight 1 gives five equal columns.
			row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// A background drawable makes outside touches close the window.
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	/**
	 * Shares the record's link (shareUrl) to a WeChat chat (WEIX) or the WeChat moments (FRIEND).
	 * from names the screen the share starts from.
	 */
	public static void ShareContent(Activity activity, ShareType type, BaseDataInfo dataInfo, String from) {
		// Every type but FRIEND opens the WeChat chat screen.
		if (!checkWeixin(activity)) {
			return;
		}
		Intent intent = textIntent(dataInfo);
		// The explicit component picks WeChat's share activity by class name. If it isn't there,
		// start reports a failed share.
		intent.setComponent(new ComponentName(WX_PACKAGE, type == ShareType.FRIEND ? WX_TIMELINE_UI : WX_SESSION_UI));
		start(activity, intent, -1);
	}

	/** Shares the record's link to a QQ friend. */
	public static void shareContentToQQ(Activity activity, BaseDataInfo dataInfo) {
		if (!checkQQ(activity)) {
			return;
		}
		Intent intent = textIntent(dataInfo);
		intent.setPackage(QQ_PACKAGE);
		// The QQ request code routes the outcome to QQShareListener.
		start(activity, intent, REQUEST_QQ_SHARE);
	}

	/** Shares the record's link to the QQ zone. */
	public static void shareContentToQZone(Activity activity, BaseDataInfo dataInfo) {
		if (!checkQQ(activity)) {
			return;
		}
		Intent intent = textIntent(dataInfo);
		intent.setPackage(QQ_PACKAGE);
		start(activity, intent, REQUEST_QZONE_SHARE);
	}

	/** Shares the record's link to Weibo. from names the screen the share starts from. */
	public static void shareContentToSINA(Activity activity, BaseDataInfo dataInfo, String from) {
		if (!isInstalled(activity, WEIBO_PACKAGE)) {
			ToastUtil.makeText(activity, "您还没有安装微博客户端");
			return;
		}
		Intent intent = textIntent(dataInfo);
		intent.setPackage(WEIBO_PACKAGE);
		start(activity, intent, -1);
	}

	/** Shares the picture file to a WeChat chat (isSession) or to the WeChat moments. */
	public static void sharePictoFriend(Activity activity, boolean isSession, String path) {
		if (!checkWeixin(activity) || !checkFile(activity, path)) {
			return;
		}
		Intent intent = imageIntent(path);
		intent.setComponent(new ComponentName(WX_PACKAGE, isSession ? WX_SESSION_UI : WX_TIMELINE_UI));
		start(activity, intent, -1);
	}

	/** Shares the picture file to a QQ friend. */
	public static void shareFileImageToQQ(Activity activity, String path) {
		if (!checkQQ(activity) || !checkFile(activity, path)) {
			return;
		}
		Intent intent = imageIntent(path);
		intent.setPackage(QQ_PACKAGE);
		start(activity, intent, REQUEST_QQ_SHARE);
	}

	/** Shares the picture file to the QQ zone. */
	public static void shareImageToQZone(Activity activity, String path) {
		if (!checkQQ(activity) || !checkFile(activity, path)) {
			return;
		}
		Intent intent = imageIntent(path);
		intent.setPackage(QQ_PACKAGE);
		start(activity, intent, REQUEST_QZONE_SHARE);
	}

	/** Puts the record's link on the clipboard. */
	public static void copyLink(Context context, BaseDataInfo dataInfo) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link goes on the clipboard as it is, under the label "link".
		clipboard.setPrimaryClip(ClipData.newPlainText("link", dataInfo.shareUrl));
		ToastUtil.makeText(context, "链接已复制");
	}

	// ---------------------------------------------------------------- helpers

	private static boolean checkWeixin(Activity activity) {
		IWXAPI api = YinjiApplication.getWXapi();
		// A null api (WeChat SDK not registered) is reported the same as a missing app.
		if (api == null || !api.isWXAppInstalled()) {
			ToastUtil.makeText(activity, "您还没有安装微信客户端");
			return false;
		}
		return true;
	}

	private static boolean checkQQ(Activity activity) {
		if (!CommUtils.isQQClientAvailable(activity)) {
			ToastUtil.makeText(activity, "您还没有安装QQ客户端");
			return false;
		}
		return true;
	}

	private static boolean checkFile(Activity activity, String path) {
		// A missing path and a directory both fail.
		if (path == null || !new File(path).isFile()) {
			ToastUtil.makeText(activity, "图片不存在，分享失败");
			return false;
		}
		return true;
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Title, summary and link of the record as plain text. */
	private static Intent textIntent(BaseDataInfo dataInfo) {
		StringBuilder text = new StringBuilder();
		String title = CommUtils.getDateTitle(dataInfo.dataTitle, "");
		// An empty title and a blank summary are left out. The link always comes last, each part
		// on its own line.
		if (!title.isEmpty()) {
			text.append(title).append('\n');
		}
		if (dataInfo.dataDescribe != null && !dataInfo.dataDescribe.trim().isEmpty()) {
			text.append(dataInfo.dataDescribe.trim()).append('\n');
		}
		text.append(dataInfo.shareUrl);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		return intent;
	}

	private static Intent imageIntent(String path) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		return intent;
	}

	/** Starts the share; requestCode -1 starts it without waiting for a result. */
	private static void start(Activity activity, Intent intent, int requestCode) {
		try {
			// -1 starts the share without a result, and no QQ callback follows.
			if (requestCode < 0) {
				activity.startActivity(intent);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (ActivityNotFoundException e) {
			ToastUtil.makeText(activity, "分享失败");
		}
	}

	private static int dp(Context context, int dp) {
		// +0.5 rounds: 12 dp at density 2.625 is 31.5 and becomes 32 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
