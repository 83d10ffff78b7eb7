package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.controller.WebMarkAddController;
import com.weldario.app.note.controller.WebMarkEditController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.multiphoto.crop.CropImageActivity;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.manager.EditorTemplateManager;
import com.weldario.webeditor.toolbar.HorizontalYJToolbar;
import com.weldario.webeditor.view.DiaryWriteViewer;

import java.util.ArrayList;

/**
 * Writes a comment (摘记) on text selected in a collected page, on a letter paper of the digest
 * theme: the selected text is the digest, the user adds his thoughts. A new comment
 * ("isNew" true) gets "originalId" (the place in the page), "selectText" and "datainfo" (the
 * collected page); an existing one comes as "markinfo". The controller (add or edit) saves it
 * through the page's getHtmlJson answer.
 */
public class WebCollectEditorActivity extends BaseActivity {

	/** The theme whose letter papers show a comment. */
	public static final String DIGEST_THEME = "DigestTheme";
	private static final String DEFAULT_DIGEST = "DigestOne";
	/** Handled by WebMarkBaseController: fill the editor. */
	private static final int DATA_INIT_OK = 1001;

	public DiaryWriteViewer dwv_diary_view;
	public TextView tv_note_save;
	public TextView tv_exit;
	public ImageView iv_back_to_last_operate;
	public ImageView iv_go_to_next_operate;
	public EditorTemplateManager editorManager;

	public boolean isNew;
	public long createTime;
	/** The comment's place in the collected page. */
	public String originalId;
	/** dataId of the collected page the comment belongs to. */
	public String commentId;
	/** Theme and letter paper the comment is written on. */
	public String baseName;
	public String digestName;
	/** The selected text of a new comment. */
	public String selectText = "";

	private LinearLayout view_bottom;
	private LinearLayout toolbar_container;
	private HorizontalYJToolbar yj_web_toolbar;
	private ImageView iv_change_template;
	private MaterialDialog exitDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, and the same value is handed to the editor
		// below.
		int theme = NightModeToggle.getState() ? R.style.NightTheme : R.style.DayTheme;
		setTheme(theme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_collect_editor);
		// The return keeps editorManager null. onKeyDown and onActivityResult check for that.
		if (!readExtras()) {
			CommUtils.showToast("摘记不存在");
			finish();
			return;
		}
		initView();

		editorManager = new EditorTemplateManager(this, view_bottom, dwv_diary_view, toolbar_container, createTime, isNew, "",
				iv_change_template, tv_note_save);
		editorManager.setThemeValue(theme);
		editorManager.registerToolbar(yj_web_toolbar, yj_web_toolbar, null);

		if (isNew) {
			baseController = new WebMarkAddController(this);
		} else {
			baseController = new WebMarkEditController(this);
		}

		// The letter paper may have to be recovered before the editor can be filled. Success goes
		// through the main handler as DATA_INIT_OK, while the failure path posts its toast and
		// finish to the UI thread itself.
		TemplateManager.tryToRecoverThemeTemplate(baseName, digestName, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(DATA_INIT_OK, null);
			}

			@Override
			public void onFailed(Object... msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommUtils.showToast(getResources().getString(R.string.template_no_exists));
						finish();
					}
				});
			}
		});
	}

	/**
	 * Fills the comment's fields from the intent; false when an existing comment was asked for
	 * without one.
	 */
	private boolean readExtras() {
		Intent intent = getIntent();
		// "isNew" defaults to true, so an intent without it opens a new comment.
		isNew = intent.getBooleanExtra("isNew", true);
		if (isNew) {
			originalId = intent.getStringExtra("originalId");
			String text = intent.getStringExtra("selectText");
			selectText = text == null ? "" : text;
			BaseDataInfo dataInfo = (BaseDataInfo) intent.getSerializableExtra("datainfo");
			// Without "datainfo" the comment has no page id.
			commentId = dataInfo == null ? null : dataInfo.dataId;
			createTime = System.currentTimeMillis();
			baseName = DIGEST_THEME;
			digestName = defaultDigestName();
			return true;
		}
		MarkDataInfo markInfo = (MarkDataInfo) intent.getSerializableExtra("markinfo");
		if (markInfo == null) {
			return false;
		}
		originalId = markInfo.originalId;
		commentId = markInfo.contentId;
		// A createTime of zero or less falls back to now.
		createTime = markInfo.createTime > 0 ? markInfo.createTime : System.currentTimeMillis();
		// An empty ntype or templateName falls back to the digest theme and its default letter
		// paper.
		baseName = isEmpty(markInfo.ntype) ? DIGEST_THEME : markInfo.ntype;
		digestName = isEmpty(markInfo.templateName) ? defaultDigestName() : markInfo.templateName;
		return true;
	}

	/** The first installed letter paper of the digest theme, else the bundled one. */
	public static String defaultDigestName() {
		ArrayList<TemplateInfo> list = TemplateManager.getAllNativeThemeTemplates(DIGEST_THEME);
		// Only the first installed paper is considered. If its protocol_name is empty, the bundled
		// DEFAULT_DIGEST is used.
		if (list != null && !list.isEmpty() && !isEmpty(list.get(0).protocol_name)) {
			return list.get(0).protocol_name;
		}
		return DEFAULT_DIGEST;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private void initView() {
		dwv_diary_view = (DiaryWriteViewer) findViewById(R.id.dwv_diary_view);
		tv_note_save = (TextView) findViewById(R.id.tv_note_save);
		tv_exit = (TextView) findViewById(R.id.tv_exit);
		iv_back_to_last_operate = (ImageView) findViewById(R.id.iv_back_to_last_operate);
		iv_go_to_next_operate = (ImageView) findViewById(R.id.iv_go_to_next_operate);
		view_bottom = (LinearLayout) findViewById(R.id.view_bottom);
		toolbar_container = (LinearLayout) findViewById(R.id.toolbar_container);
		yj_web_toolbar = (HorizontalYJToolbar) findViewById(R.id.yj_web_toolbar);
		iv_change_template = (ImageView) findViewById(R.id.iv_change_template);
		toolbar_container.setVisibility(View.GONE);
	}

	public void showExitDialog() {
		exitDialog = new MaterialDialog.Builder(this)
				.content("即将退出,是否保存？")
				.positiveText("保存")
				.negativeText("不保存")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dismissExitDialog();
						// The save and the move to the comment's view follow the page's answer.
						editorManager.getHtmlForEditor();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dismissExitDialog();
						finish();
					}
				})
				.show();
	}

	private void dismissExitDialog() {
		// Guarded because onDestroy calls this even when the dialog was never built.
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back, and back before the editor exists, get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || editorManager == null) {
			return super.onKeyDown(keyCode, event);
		}
		// With the keyboard closed, back first hides an open bottom panel. A later back offers to
		// exit.
		if (!editorManager.keyBoardIsOpen && editorManager.bottomIsShow) {
			editorManager.hideAllLayout();
		} else if (tv_note_save.getVisibility() != View.VISIBLE) {
			// The page hasn't loaded: nothing to save.
			finish();
		} else {
			showExitDialog();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The editor consumes its own request codes before the default handling.
		if (editorManager != null && editorManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// crop_need_back is reset both on resume and on destroy.
		CropImageActivity.crop_need_back = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CropImageActivity.crop_need_back = false;
		// The static config is cleared so the next editor does not pick it up.
		EditorTemplateManager.mConfig = null;
		// Unregistering is tried only when the flag says the receiver is registered. If it was not
		// registered with this context, the flag is reset instead.
		if (DownLoadFont.receiver != null && DownLoadFont.receiver.getRegisteFlag()) {
			try {
				unregisterReceiver(DownLoadFont.receiver);
			} catch (IllegalArgumentException e) {
				DownLoadFont.receiver.setRegisteFlag(false);
			}
		}
		dismissExitDialog();
	}
}
