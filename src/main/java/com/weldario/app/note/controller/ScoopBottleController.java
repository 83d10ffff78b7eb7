/*
 * Supplies the hooks of TokenWebPageController from a ScoopBottleActivity: the web view, the
 * progress bar and the page URL come from the activity, and the token is stored back on it. The
 * cookie is keyed by the host parsed from dataUrl alone.
 */
package com.weldario.app.note.controller;

import android.net.Uri;
import android.webkit.WebView;

import com.weldario.app.note.activity.ScoopBottleActivity;
import com.weldario.app.unit.controller.TokenWebPageController;
import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseActivity;

/**
 * 捞漂流瓶：带着账号的 token（cookie）打开漂流瓶页面；瓶子、回信和评论都由这个页面向服务器读写。
 */
public class ScoopBottleController extends TokenWebPageController {

	public ScoopBottleController(BaseActivity act) {
		super(act);
	}

	/**
	 * Every hook casts currAct, so this controller works only with a ScoopBottleActivity.
	 */
	private ScoopBottleActivity activity() {
		return (ScoopBottleActivity) currAct;
	}

	@Override
	protected WebView getWebView() {
		return activity().mWebView;
	}

	@Override
	protected SampleColorProgressBar getProgressBar() {
		return activity().colorProgress;
	}

	@Override
	protected String getPageUrl() {
		return activity().dataUrl;
	}

	@Override
	protected String getCookieUrl() {
		return Uri.parse(activity().dataUrl).getHost();
	}

	@Override
	protected void setToken(String token) {
		activity().tokenOrCookies = token;
	}
}
