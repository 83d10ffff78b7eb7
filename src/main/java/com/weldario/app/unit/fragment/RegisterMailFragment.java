/*
 * Shows an email-registration web page in a WebView, with a progress bar while it loads and a
 * bundled error page when offline or when a load fails. onViewCreated sets up the views, clients
 * and JavaScript bridge, then initData picks the page to load. Page scripts call back through a
 * bridge whose work is posted to the shared handler, so the page can reload itself, switch the
 * host to login, or open the terms page.
 */
package com.weldario.app.unit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;

public class RegisterMailFragment extends BaseFragment implements View.OnClickListener {
	private WebView webview_container;
	private SampleColorProgressBar sb_progress;
	private boolean receiverError = false;
	/**
	 * Cast in onCreate, so the host must be a LoginRegisterActivity or a ClassCastException is
	 * thrown.
	 */
	private LoginRegisterActivity activity;
	/**
	 * Bridge calls arrive off the main thread and are posted here before they touch views.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (LoginRegisterActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_webview_unit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		initData();
	}

	private void init(View view) {
		sb_progress = (SampleColorProgressBar) view.findViewById(R.id.sb_progress);
		webview_container = (WebView) view.findViewById(R.id.webview_container);
		// The page's alerts and bridge calls need JavaScript enabled.
		webview_container.getSettings().setJavaScriptEnabled(true);
		webview_container.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		webview_container.setWebViewClient(new WebViewClient(){
			// Loads each link in this same WebView and returns true, so no outside browser opens.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			// Hides the bar and replaces the failed page with the bundled error page.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				operateProgressBar(false);
				webview_container.loadUrl("file:///android_asset/error_page.html");
				receiverError = true;
			}
		});
		
		webview_container.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden instead of being set, so a full bar never stays on
				// screen.
				if (newProgress == 100) {
					operateProgressBar(false);
				} else {
					sb_progress.setProgress(newProgress);
				}
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Page alerts become toasts, and confirm() lets the page's alert call return.
				ToastUtil.makeText(activity, message);
				result.confirm();
				return true;
			}
		});
		// Page scripts reach the annotated methods below as JSInterface.methodName().
		webview_container.addJavascriptInterface(new MailJavaScriptInterface(), "JSInterface");
	}
	
	private void initData() {
		// When offline, the remote page is not tried and the error page loads at once.
		boolean hasInternet = CommUtils.hasInternet();
		if(hasInternet) {
			operateProgressBar(true);
			webview_container.loadUrl("https://m.mailreg.example/sdk_email/email_reg/index.php");
		} else {
			operateProgressBar(false);
			webview_container.loadUrl("file:///android_asset/error_page.html");
		}
	}
	@Override
	public void onClick(View v) {}

	@Override
	public void onSelected() {
		
	}

	@Override
	public void refresh() {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True only when the WebView used the back press to step back in its history; false leaves
		// it to the caller.
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK && webview_container.canGoBack()) {
			webview_container.goBack();
			result = true;
		}
		return result;
	}

	private void operateProgressBar(boolean flag) {
		if(flag) {
			sb_progress.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the bar's layout space, so the page does not shift when the bar
			// hides.
			sb_progress.setVisibility(View.INVISIBLE);
		}
	}

	// Methods called from the registration page's JavaScript
	class MailJavaScriptInterface {
		@JavascriptInterface
		public void clickOnAndroidAndCallReload() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					operateProgressBar(true);
					webview_container.loadUrl("https://m.mailreg.example/sdk_email/email_reg/index.php");
					receiverError = true;
				}
			});
		}

		@JavascriptInterface
		public void clickOnAndroidCallLogin() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The host activity performs the switch to the login screen.
					activity.goLoginFrg();
				}
			});
		}
		
		@JavascriptInterface
		public void goTearmsOfService() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Opens the terms in WebViewActivity, which gets its URL and title from the
					// "dataUrl" and "dataTitle" extras.
					String userServiceProvisionUrl = "https://m.mailreg.example/useragreement/index.html";
					Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("dataUrl", userServiceProvisionUrl);
					intent.putExtra("dataTitle", activity.getResources().getString(R.string.title_service_terms));
					activity.startActivity(intent);
				}
			});
		}
	}
	
}
