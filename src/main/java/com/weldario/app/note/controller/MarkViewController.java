/*
 * Shows one stored comment read-only in the activity's DiaryViewer container and handles the edit,
 * share and delete buttons. initView takes the comment from the activity, then calls initData.
 * initData asks TemplateManager to recover the comment's theme and letter paper, and its callback
 * posts a code to the main handler. On success, loadPage builds the paper page and loads it. When
 * the container reports the page loaded, showContent passes the comment's text and date to the
 * page's script and stops the loading animation. A failed recovery and a finished delete each show
 * a toast and close the activity.
 */
package com.weldario.app.note.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectMarkListActivity;
import com.weldario.app.note.activity.MarkViewActivity;
import com.weldario.app.note.activity.WebCollectEditorActivity;
import com.weldario.app.note.fragment.NoteViewFragment;
import com.weldario.app.unit.compoment.ShareLoadUrlUtils;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.TrashManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one comment (摘记) on its digest letter paper, read-only, with edit, share and delete.
 */
public class MarkViewController extends BaseController {

	/**
	 * The manager callbacks pass their results through these codes to processMainHandleMessage, so
	 * page loading, toasts and finish all run there.
	 */
	private static final int LOAD_THEME_SUCCESS = 10201;
	private static final int LOAD_THEME_FAIL = 10202;
	private static final int DELETE_SUCCESS = 10203;

	private MarkViewActivity mActivity;
	private MarkDataInfo markInfo;
	/**
	 * Both are set in initData and reused by loadPage to build the paper's file paths.
	 */
	private String themeName;
	private String paperName;
	private ShareLoadUrlUtils shareLoadUrlUtils;

	public MarkViewController(BaseActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		// The controller works only with a MarkViewActivity; any other activity fails this cast.
		mActivity = (MarkViewActivity) currAct;
		markInfo = mActivity.markDataInfo;
		shareLoadUrlUtils = new ShareLoadUrlUtils(mActivity);
		// The listener is registered before initData starts any load, so the finish of the paper
		// page loaded later reaches showContent.
		mActivity.mContainer.setLoadFinishListener(new DiaryViewer.LoadFinishListener() {
			@Override
			public void loadFinish() {
				showContent();
			}
		});
		initData();
	}

	@Override
	protected void initEventListener() {
		mActivity.mark_edit.setOnClickListener(this);
		mActivity.iv_mark_view_share.setOnClickListener(this);
		mActivity.iv_mark_view_delete.setOnClickListener(this);
		mActivity.view_bg.setOnClickListener(this);
		mActivity.tv_share_cancel.setOnClickListener(this);
		mActivity.go_to_weixin.setOnClickListener(this);
		mActivity.go_to_pengyouquan.setOnClickListener(this);
		mActivity.go_to_sina.setOnClickListener(this);
		mActivity.go_to_qq.setOnClickListener(this);
		mActivity.go_to_qqzone.setOnClickListener(this);
	}

	/**
	 * Makes sure the comment's letter paper is installed, then loads it.
	 */
	@Override
	protected void initData() {
		if (markInfo == null) {
			CommUtils.showToast("摘记不存在");
			mActivity.finish();
			return;
		}
		// A null or empty ntype falls back to the digest theme, and the next line does the same
		// for the paper name with the default digest paper.
		themeName = isEmpty(markInfo.ntype) ? WebCollectEditorActivity.DIGEST_THEME : markInfo.ntype;
		paperName = isEmpty(markInfo.templateName) ? WebCollectEditorActivity.defaultDigestName() : markInfo.templateName;
		TemplateManager.tryToRecoverThemeTemplate(themeName, paperName, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(LOAD_THEME_SUCCESS, null);
			}

			@Override
			public void onFailed(Object... msg) {
				sendMainHandlerMessage(LOAD_THEME_FAIL, null);
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The letter paper's page with the browsing scripts of the theme viewer; the content is put in
	 * once it has loaded (showContent).
	 */
	private void loadPage() {
		// basePath ends with a separator, so index.html and js/browsedPage.js are appended
		// directly. The same path is the base URL of the loaded page.
		String basePath = ResourceManager.THEME_PATH + File.separator + themeName + File.separator + paperName + File.separator;
		Document doc;
		try {
			// A missing or unreadable index.html ends the view with a toast instead of loading a
			// page.
			doc = Jsoup.parse(new File(basePath + "index.html"), "UTF-8", "");
		} catch (IOException e) {
			CommUtils.showToast(mActivity.getResources().getString(R.string.template_no_exists));
			mActivity.finish();
			return;
		}
		StringBuilder fonts = new StringBuilder("<style type=\"text/css\">\n");
		for (String font : new String[] {"def", "young", "kai", "xingkai"}) {
			fonts.append("@font-face {font-family: \"").append(font).append("\";src:url(\"file://").append(ResourceManager.FONT_PATH)
					.append("/").append(font).append(".ttf\") format('truetype');}\n");
		}
		fonts.append("</style>\n");
		// Each prepend goes to the top of the body, so the last one prepended comes first. The
		// body therefore opens with the font styles, then the theme stylesheet, then jQuery and
		// the audio icon variable. This puts jQuery ahead of the three scripts appended at the
		// end.
		doc.body().prepend("<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js\"></script>\n"
				+ "<script>var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";</script>\n");
		doc.body().prepend("<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_THEME_CSS_PATH + "\">\n");
		doc.body().prepend(fonts.toString());
		doc.body().append("<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/new_browster.js\"></script>\n");
		doc.body().append("<script src=\"file://" + ResourceManager.THEME_PATH + File.separator + themeName + "/theme.js\"></script>\n");
		doc.body().append("<script src=\"file://" + basePath + "js/browsedPage.js\"></script>\n");
		// Relative references inside index.html resolve against the paper's own directory because
		// of this base URL.
		mActivity.mContainer.loadDataWithBaseURL("file://" + basePath, doc.toString(), "text/html", "utf-8", null);
	}

	private void showContent() {
		if (markInfo == null) {
			return;
		}
		// Null content is shown as an empty comment rather than the text "null".
		String content = markInfo.dataContent == null ? "" : markInfo.dataContent;
		// The content is placed inside a single-quoted script string, so it goes through
		// formatThemeHtml first.
		mActivity.mContainer.loadUrl("javascript:cj_editor.init('" + CommUtils.formatThemeHtml(content) + "','android')");
		// createTime is written into the call unquoted, as a number literal.
		mActivity.mContainer.loadUrl("javascript:cj_editor.setDate(" + markInfo.createTime + ")");
		mActivity.animationDrawable.stop();
		mActivity.animationIV.setVisibility(View.GONE);
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case LOAD_THEME_SUCCESS:
				loadPage();
				break;
			case LOAD_THEME_FAIL:
				// The toast depends on the network: offline, it says recovery needs a connection;
				// online, it says the template does not exist.
				CommUtils.showToast(CommUtils.hasInternet() ? mActivity.getResources().getString(R.string.template_no_exists) : "恢复需要联网");
				mActivity.finish();
				break;
			case DELETE_SUCCESS:
				CommUtils.showToast("删除成功");
				mActivity.finish();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mark_edit) {
			// The editor gets the same comment as "markinfo" with isNew false, so it edits rather
			// than creates.
			Intent intent = new Intent(mActivity, WebCollectEditorActivity.class);
			intent.putExtra("isNew", false);
			intent.putExtra("markinfo", markInfo);
			mActivity.startActivity(intent);
			// The editor opens a fresh view of the comment once it is saved.
			mActivity.finish();
		} else if (id == R.id.iv_mark_view_share) {
			// Opening is skipped when the panel is already open; a tap on the background or on
			// cancel closes it.
			if (!mActivity.isOpenShare) {
				mActivity.selectShare(true);
			}
		} else if (id == R.id.view_bg || id == R.id.tv_share_cancel) {
			if (mActivity.isOpenShare) {
				mActivity.selectShare(false);
			}
		} else if (id == R.id.iv_mark_view_delete) {
			showDeleteDialog();
		} else if (id == R.id.go_to_weixin) {
			share(ShareContentUtils.ShareType.WEIX);
		} else if (id == R.id.go_to_pengyouquan) {
			share(ShareContentUtils.ShareType.FRIEND);
		} else if (id == R.id.go_to_sina) {
			share(ShareContentUtils.ShareType.SINA);
		} else if (id == R.id.go_to_qq) {
			share(ShareContentUtils.ShareType.QQ);
		} else if (id == R.id.go_to_qqzone) {
			share(ShareContentUtils.ShareType.QZONE);
		}
	}

	private void share(ShareContentUtils.ShareType type) {
		// The panel is closed before the share starts.
		mActivity.selectShare(false);
		shareLoadUrlUtils.shareLink(type, markInfo);
	}

	/**
	 * The comment goes to the trash; the comment list and the collected page's marks are reloaded
	 * when they show again.
	 */
	private void showDeleteDialog() {
		new MaterialDialog.Builder(mActivity).content("确认删除这条摘记?").positiveText("删除").positiveColor(Color.RED)
				.negativeText("取消")
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						// The trash call takes a batch, so the single id goes in a one-element
						// list.
						ArrayList<String> ids = new ArrayList<String>();
						ids.add(markInfo.dataId);
						TrashManager.asyncMoveToTrashBatch(ids, new ICallBack() {
							@Override
							public void onSuccess(Object... msg) {
								CollectMarkListActivity.shoud_load_agin_mark_list = true;
								NoteViewFragment.should_async_save_favorite = true;
								sendMainHandlerMessage(DELETE_SUCCESS, null);
							}

							@Override
							public void onFailed(Object... msg) {
							}
						});
					}
				}).show();
	}

	/**
	 * Back closes the share panel first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false after closing the open share panel, and true for any other key or when the
		// panel is closed.
		if (keyCode == KeyEvent.KEYCODE_BACK && mActivity.isOpenShare) {
			mActivity.selectShare(false);
			return false;
		}
		return true;
	}
}
