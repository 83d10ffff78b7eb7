package com.weldario.app.note.controller;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.app.note.activity.ScoopBottleActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.manager.UserManager;

/**
 * 捞漂流瓶：带着账号的 token（cookie）打开漂流瓶页面；瓶子、回信和评论都由这个页面向服务器读写。
 */
public class ScoopBottleController extends BaseController {

	private static final int GET_TOKEN = 402;
	private static final String COOKIE_KEY = "yijin_token";
	private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

	private ScoopBottleActivity mActivity;

	public ScoopBottleController(BaseActivity act) {
		super(act);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void initView() {
		mActivity = (ScoopBottleActivity) currAct;
		WebView webView = mActivity.mWebView;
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
				mActivity.colorProgress.setVisibility(View.INVISIBLE);
				view.loadUrl(ERROR_PAGE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					mActivity.colorProgress.setVisibility(View.INVISIBLE);
				} else {
					mActivity.colorProgress.setProgress(newProgress);
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				ToastUtil.makeText(mActivity, message);
				result.confirm();
				return true;
			}
		});
		// The error page's reload button calls back through this name.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void clickOnAndroidAndCallReload() {
				sendMainHandlerMessage(GET_TOKEN, mActivity.tokenOrCookies);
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
			mActivity.colorProgress.setVisibility(View.INVISIBLE);
			mActivity.mWebView.loadUrl(ERROR_PAGE);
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
			mActivity.tokenOrCookies = (String) msg.obj;
			if (mActivity.tokenOrCookies != null) {
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(Uri.parse(mActivity.dataUrl).getHost(), COOKIE_KEY + "=" + mActivity.tokenOrCookies);
			}
			mActivity.colorProgress.setVisibility(View.VISIBLE);
			mActivity.mWebView.loadUrl(mActivity.dataUrl);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
