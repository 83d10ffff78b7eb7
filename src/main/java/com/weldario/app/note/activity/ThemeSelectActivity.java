/*
 * Lets the user pick a note template theme and then opens the matching editor. The night or day
 * style is applied before the layout is inflated, and the notebook id, tag name and creation time
 * are read from the launching intent. The theme list loads on a worker thread and the outcome is
 * posted to the main handler. goToActivity sends a chosen theme to either a multi-photo picker or
 * the web template editor. downLoadTemplate fetches a theme, updates the download button and can
 * open a preview when the download completes.
 */
package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.controller.TemplateSelectController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.DownLoadThemeView;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.worker.TemplateWorker;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import java.io.File;
import java.util.ArrayList;

public class ThemeSelectActivity extends BaseActivity {
	/**
	 * Posted by initData: success carries the theme list, and failure carries null.
	 */
	public static final int GET_THEME_LIST_SUCCESS = 100011;
	public static final int GET_THEME_NATIVE_LIST_FAIL = 100012;

	public ImageView iv_back;
	public Gallery gl_wheel_template;
	public TextView tv_template_title;
	public TextView tv_template_des;
	public TextView tv_template_down;

	public RelativeLayout rl_net_error;

	public View view_down_bg;
	public View view_down_success_bg;
	public ProgressBar theme_progress;
	public RelativeLayout rl_template_down;
	
	public long createTime;
	public String mBookId;
	public String mTagName;

	/**
	 * setTheme must come before setContentView so the inflated views take the chosen style.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_theme_select);

		Intent intent = getIntent();
		mBookId = intent.getStringExtra("editorNewAddForNotebookList");
		mTagName = intent.getStringExtra("tagName");
		// createTime is -1 when the launching intent has no "creatTime" extra; the key must match
		// the sender's exactly.
		createTime = intent.getLongExtra("creatTime", -1);

		initView();
		// The controller is created after initView and before initData, so the views exist before
		// it is constructed and before any theme message is posted.
		baseController = new TemplateSelectController(this);
		initData();
	}

	private void initView() {
		gl_wheel_template = (Gallery) findViewById(R.id.gl_wheel_template);
		tv_template_title = (TextView) findViewById(R.id.tv_template_title);
		tv_template_des = (TextView) findViewById(R.id.tv_template_des);
		tv_template_down = (TextView) findViewById(R.id.tv_template_down);
		view_down_bg = (View) findViewById(R.id.view_down_bg);
		view_down_success_bg = (View) findViewById(R.id.view_down_success_bg);
		theme_progress = (ProgressBar) findViewById(R.id.theme_progress);
		rl_template_down = (RelativeLayout) findViewById(R.id.rl_template_down);

		iv_back = (ImageView) findViewById(R.id.iv_back);

		rl_net_error = (RelativeLayout) findViewById(R.id.rl_net_error);
	}

	/**
	 * A null list and an empty list both lead to GET_THEME_NATIVE_LIST_FAIL.
	 */
	private void initData() {
		AsyncTaskUtils.execute(new Runnable() {
			public void run() {
				ArrayList<ThemeInfo> themeInfos = TemplateManager.getThemeList(CommUtils.getContext());
				if (themeInfos != null && themeInfos.size() > 0) {
					sendMainHandlerMessage(GET_THEME_LIST_SUCCESS, themeInfos);
				} else {
					sendMainHandlerMessage(GET_THEME_NATIVE_LIST_FAIL, null);
				}
			}
		});
	}

	/**
	 * The literal is compared first, so a null letter_paper falls to the web editor branch. Both
	 * branches pass theme_id as "baseThemeName" and letter_paper as "themeName", along with the
	 * notebook id and tag.
	 */
	public void goToActivity(final ThemeInfo themeInfo) {
		if ("PictureStoryOne".equals(themeInfo.letter_paper)) {
			Intent intent = new Intent(ThemeSelectActivity.this, PhotoMutiSelectActivity.class);
			intent.putExtra("baseThemeName", themeInfo.theme_id);
			intent.putExtra("themeName", themeInfo.letter_paper);
			intent.putExtra("editorNewAddForNotebookList", mBookId);
			intent.putExtra("tagName", mTagName);
			intent.putExtra("isStory", true);
			intent.putExtra("moreSelect", true);
			startActivity(intent);
		} else {
			Intent intentAdd = new Intent(ThemeSelectActivity.this, WebTemplateEditActivity.class);
			intentAdd.putExtra("isNew", true);
			intentAdd.putExtra("baseThemeName", themeInfo.theme_id);
			intentAdd.putExtra("themeName", themeInfo.letter_paper);
			intentAdd.putExtra("editorNewAddForNotebookList", mBookId);
			intentAdd.putExtra("tagName", mTagName);
			startActivity(intentAdd);
		}
	}

	/**
	 * The button text changes and its background hides at once; the success background and the
	 * hidden progress bar appear only in the completion callback.
	 */
	public void downLoadTemplate(final ThemeInfo themeInfo, final boolean click) {
		tv_template_down.setText("下载中...");
		view_down_bg.setVisibility(View.GONE);
		DownLoadThemeView downLoadThemeView = new DownLoadThemeView(ThemeSelectActivity.this, theme_progress, themeInfo);
		// Looks for THEME_PATH/<theme_id>/theme.js. If the file is missing, a script download is
		// broadcast first, but the theme download starts either way.
		File file = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id, "theme.js");
		if (!file.exists()) {
			TemplateWorker.broadcastDownloadThemeJs(ThemeSelectActivity.this, themeInfo.theme_id, themeInfo.down_js);
		}
		downLoadThemeView.downloadTheme(new OnDownloadCompleteListener() {

			@Override
			public void onDownloadComplete() {
				tv_template_down.setText("立即使用");
				view_down_success_bg.setVisibility(View.VISIBLE);
				theme_progress.setVisibility(View.GONE);
				// When click is false the download only updates the button. When it is true, this
				// activity is stored in WebTemplateBrowseActivity's static field before the
				// preview starts.
				if (click) {
					WebTemplateBrowseActivity.activity = ThemeSelectActivity.this;
					Intent intentAdd = new Intent(ThemeSelectActivity.this, WebTemplateBrowseActivity.class);
					intentAdd.putExtra("baseThemeName", themeInfo.theme_id);
					intentAdd.putExtra("themeName", themeInfo.letter_paper);
					intentAdd.putExtra("editorNewAddForNotebookList", mBookId);
					intentAdd.putExtra("tagName", mTagName);
					startActivity(intentAdd);
				}

			}

		});
	}
}
