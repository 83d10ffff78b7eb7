package com.weldario.app.unit.controller;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.manager.UserManager;

/**
 * A web page that knows the account by its token: the token is fetched, set as a cookie for the
 * page's host, and the page is loaded with a progress bar; without a network the error page
 * shows, and its reload button starts again.
 */
public abstract class TokenWebPageController extends BaseController {

	private static final int GET_TOKEN = 401;
	private static final String COOKIE_KEY = "yijin_token";
	private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

	private String token;

	protected TokenWebPageController(BaseActivity act) {
		super(act);
	}

	protected abstract WebView getWebView();

	protected abstract SampleColorProgressBar getProgressBar();

	protected abstract String getPageUrl();

	/** The host the token cookie is set for. */
	protected abstract String getCookieUrl();

	/** Hands the fetched token (null when none) to the screen. */
	protected abstract void setToken(String token);

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void initView() {
		WebView webView = getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				getProgressBar().setVisibility(View.INVISIBLE);
				view.loadUrl(ERROR_PAGE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					getProgressBar().setVisibility(View.INVISIBLE);
				} else {
					getProgressBar().setProgress(newProgress);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				ToastUtil.makeText(currAct, message);
				result.confirm();
				return true;
			}
		});
		// The error page's reload button calls back through this name; without a token yet, it
		// starts again from fetching one.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void clickOnAndroidAndCallReload() {
				if (token != null) {
					sendMainHandlerMessage(GET_TOKEN, token);
				} else {
					currAct.runOnUiThread(new Runnable() {
						public void run() {
							initData();
						}
					});
				}
			}
		}, "JSInterface");
		initData();
	}

	@Override
	protected void initEventListener() {
	}

	/** The page knows the account by its token, so the token is fetched before loading. */
	@Override
	protected void initData() {
		if (!CommUtils.hasInternet()) {
			getProgressBar().setVisibility(View.INVISIBLE);
			getWebView().loadUrl(ERROR_PAGE);
			return;
		}
		UserManager.getInstance().getToken(new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(GET_TOKEN, msg[0]);
			}

			@Override
			public void onFailed(Object... msg) {
				sendMainHandlerMessage(GET_TOKEN, null);
			}
		});
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		if (msg.what == GET_TOKEN) {
			token = (String) msg.obj;
			setToken(token);
			if (token != null) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(getCookieUrl(), COOKIE_KEY + "=" + token);
			}
			getProgressBar().setVisibility(View.VISIBLE);
			getWebView().loadUrl(getPageUrl());
		}
	}

	@Override
	public void onClick(View v) {
	}
}
