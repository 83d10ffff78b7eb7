/*
 * Lets the user preview a downloaded theme template before using it. onCreate picks the day or
 * night style, reads the template and note extras, wires the two buttons and calls loadTemplate.
 * loadTemplate checks that index.html exists, appends the base theme's theme.js to the parsed page
 * and loads it into the WebView, using the template folder as the base address. Tapping use calls
 * useTemplate, which passes the same extras on to the photo picker or the template editor, then
 * closes the static picker activity and this screen.
 */
package com.weldario.app.note.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.app.note.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.IOException;

/**
 * Preview of a downloaded theme template (THEME_PATH/baseThemeName/themeName/index.html with the
 * theme's theme.js) before it is used. "使用" starts a note with it, as the picker does, and
 * closes the picker that opened this screen (activity).
 */
public class WebTemplateBrowseActivity extends BaseActivity implements View.OnClickListener {

	/** The template picker that opened this screen; set by the caller before starting it. */
	public static Activity activity;

	public WebView wv_template_browse;
	private String mBaseThemeName;
	private String mThemeName;
	private String mBookId;
	private String mTagName;
	private long mCreateTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set before setContentView, so the inflated layout takes its attributes
		// from the chosen day or night theme.
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_web_template_browse);
		Intent intent = getIntent();
		mBaseThemeName = intent.getStringExtra("baseThemeName");
		mThemeName = intent.getStringExtra("themeName");
		mBookId = intent.getStringExtra("editorNewAddForNotebookList");
		mTagName = intent.getStringExtra("tagName");
		// Stays -1 when the caller sent no time; useTemplate passes the value on unchanged.
		mCreateTime = intent.getLongExtra("createTime", -1);

		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_template_use).setOnClickListener(this);
		wv_template_browse = (WebView) findViewById(R.id.wv_template_browse);
		loadTemplate();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadTemplate() {
		String templateDir = ResourceManager.THEME_PATH + File.separator + mBaseThemeName
				+ File.separator + mThemeName + File.separator;
		File index = new File(templateDir + "index.html");
		// A missing name or index.html shows a toast and finishes the screen. The return keeps the
		// WebView setup below from running on a screen that is closing.
		if (mBaseThemeName == null || mThemeName == null || !index.exists()) {
			CommUtils.showToast("模板不存在，请重新下载");
			finish();
			return;
		}
		WebSettings settings = wv_template_browse.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// With a plain WebViewClient set, links the page opens load inside this WebView instead of
		// going to another app.
		wv_template_browse.setWebViewClient(new WebViewClient());
		try {
			// Parsing the file lets a script tag be added without changing index.html on disk.
			Document doc = Jsoup.parse(index, "UTF-8", "");
			// the theme's own script, as the template editor adds it
			doc.body().append("<script src=\"file://" + ResourceManager.THEME_PATH + File.separator
					+ mBaseThemeName + File.separator + "theme.js\"></script>");
			// The template folder is the base URL, so relative resource references in index.html
			// resolve against it. theme.js is given as an absolute path in the base theme folder,
			// one level up.
			wv_template_browse.loadDataWithBaseURL("file://" + templateDir, doc.toString(), "text/html", "utf-8", null);
		} catch (IOException e) {
			e.printStackTrace();
			// If parsing fails, the raw file is shown as it is, without the appended theme.js.
			wv_template_browse.loadUrl("file://" + index.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_back) {
			finish();
		} else if (id == R.id.tv_template_use) {
			useTemplate();
		}
	}

	/**
	 * The picture story letter paper goes through the picture picker; every other template opens
	 * the template editor on a new note.
	 */
	private void useTemplate() {
		Intent intent;
		// Only the "PictureStoryOne" theme goes through the photo picker in story, multi-select
		// mode. Every other theme opens the editor as a new note.
		if ("PictureStoryOne".equals(mThemeName)) {
			intent = new Intent(this, PhotoMutiSelectActivity.class);
			intent.putExtra("isStory", true);
			intent.putExtra("moreSelect", true);
		} else {
			intent = new Intent(this, WebTemplateEditActivity.class);
			intent.putExtra("isNew", true);
		}
		intent.putExtra("baseThemeName", mBaseThemeName);
		intent.putExtra("themeName", mThemeName);
		intent.putExtra("editorNewAddForNotebookList", mBookId);
		intent.putExtra("tagName", mTagName);
		intent.putExtra("createTime", mCreateTime);
		startActivity(intent);
		// Closing the picker means back from the next screen skips it. Clearing the static field
		// stops it from holding a finished activity and prevents a second finish.
		if (activity != null) {
			activity.finish();
			activity = null;
		}
		finish();
	}

	@Override
	public void onDestroy() {
		if (wv_template_browse != null) {
			// The WebView is destroyed before super.onDestroy while the screen still holds it. The
			// null check covers a screen that finished before the view was found.
			wv_template_browse.destroy();
		}
		super.onDestroy();
	}
}
