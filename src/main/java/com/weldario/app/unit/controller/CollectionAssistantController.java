/*
 * Supplies the hooks of TokenWebPageController from CollectionAssistantActivity: the web view, the
 * progress bar, the page address and the cookie address. It also takes back the token.
 */
package com.weldario.app.unit.controller;

import android.webkit.WebView;

import com.weldario.app.unit.activity.CollectionAssistantActivity;
import com.weldario.app.unit.view.SampleColorProgressBar;

/**
 * 收藏助手：带着账号的 token（cookie）打开收藏助手页面。
 */
public class CollectionAssistantController extends TokenWebPageController {

	public CollectionAssistantController(CollectionAssistantActivity act) {
		super(act);
	}

	private CollectionAssistantActivity activity() {
		return (CollectionAssistantActivity) currAct;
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
		return CollectionAssistantActivity.COOKIE_URL;
	}

	@Override
	protected void setToken(String token) {
		// Each new token replaces the one kept in the activity's tokenOrCookies.
		activity().tokenOrCookies = token;
	}
}
