/*
 * Recovers a password by one of two routes, chosen by the "openState" extra. The value
 * "emailReFind" loads the mail reset page in a WebView. Any other value, or no value, adds
 * ReFindPhoneFragment. The WebView falls back to a bundled error page, and that page's reload
 * button returns to the reset page through a JavaScript bridge.
 */
package com.weldario.app.unit.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.weldario.app.unit.R;
import com.weldario.app.unit.fragment.ReFindPhoneFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.CommUtils;

/**
 * 找回密码。Extra "openState": "phoneReFind" shows ReFindPhoneFragment (SMS code and a new
 * password), "emailReFind" the mail reset page.
 */
public class ReFindPasswordActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String EMAIL_RESET_URL = "https://m.reset.example/sdk_email/email_resetpwd/index.php";
	private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

	private WebView mWebView;
	/**
	 * This handler is created with the activity on the main thread. JavaScript bridge calls arrive
	 * on a WebView background thread, so the reload is posted here to touch the WebView on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_re_find_password);
		findViewById(R.id.tv_re_find_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.tv_re_find_title);
		if ("emailReFind".equals(getIntent().getStringExtra("openState"))) {
			title.setText("邮箱找回密码");
			initEmailPage((FrameLayout) findViewById(R.id.fl_re_find_container));
		} else {
			title.setText("手机找回密码");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fl_re_find_container, new ReFindPhoneFragment());
			ft.commit();
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void initEmailPage(FrameLayout container) {
		mWebView = new WebView(this);
		container.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView, so the flow never leaves for an
				// external browser.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error replaces the page with the bundled error page.
				view.loadUrl(ERROR_PAGE);
			}
		});
		// The error page's reload button calls back through this name.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void clickOnAndroidAndCallReload() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(EMAIL_RESET_URL);
					}
				});
			}
		}, "JSInterface");
		// With no connection the user starts on the error page, whose reload button then retries
		// the reset URL.
		mWebView.loadUrl(CommUtils.hasInternet() ? EMAIL_RESET_URL : ERROR_PAGE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_re_find_back) {
			onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first. On the phone route mWebView is null, so
		// the key goes straight to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
