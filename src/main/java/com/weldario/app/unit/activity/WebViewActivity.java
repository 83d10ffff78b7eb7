/*
 * Shows a web page in a WebView with a day or night theme, a progress bar and history-aware back
 * handling. The URL comes from one of three routes. The "fromEMailBind" channel uses a fixed
 * address and first fetches a token. An explicit "dataUrl" extra loads at once. Otherwise a shared
 * plain-text intent is parsed for a URL. In the token route, GET_TOKEN and then CALL_INIT_DATA
 * pass through the main handler, so the cookie is set before initData loads the page.
 */
package com.weldario.app.unit.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.manager.UserManager;

import java.lang.reflect.Constructor;

public class WebViewActivity extends BaseFragmentActivity implements View.OnClickListener
{
	public ImageView iv_back;
	public ImageView iv_big_pic_share;
	public TextView tv_title, tv_cancel, tv_save;
	public WebView webview_container;
	public String dataTitle;
	public String dataUrl;
	public String channel;
	public String tokenOrCookies;
	private static final int GET_TOKEN = 123;
	private static final int CALL_INIT_DATA = 125;
	private SampleColorProgressBar sb_progress;
	private boolean receiverError = false;
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated layout uses the night or
		// day styles.
		if (NightModeToggle.getState()) {
			this.setTheme(R.style.NightTheme);
		} else {
			this.setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_web_view);
		channel = getIntent().getStringExtra("URL_Channel");
		initView();
		if (null != channel && channel.equals("fromEMailBind")) {
			dataUrl = "https://m.diary-app.example/sdk_email/email_bind/index.php";
			UserManager.getInstance().getToken(new ICallBack() {
				@Override public void onSuccess(Object...msg) {
					// The token is not used here but forwarded to the main handler. onFailed posts
					// nothing, so on failure the page is never loaded.
					sendMainHandlerMessage(GET_TOKEN, msg[0]);
				}
				@Override public void onFailed(Object...msg) {
				}
			});
		} else {
			dataUrl = getIntent().getStringExtra("dataUrl");
			// With no dataUrl extra, a share intent is the last source; if it yields no URL, the
			// WebView stays blank.
			if (null == dataUrl) {
				handleSendText(getIntent());
			} else {
				initData();
			}
		}
		dataTitle = getIntent().getStringExtra("dataTitle");
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(dataTitle);
		// An optional controller for this package is attached by reflection; a missing class or
		// constructor is only printed.
		String packageName = this.getPackageName();
		if (!packageName.equals("")) {
			try {
				Class<?> controller = Class.forName(packageName.concat(".controller.WebViewController"));
				Constructor<?> constructor = controller.getConstructor(WebViewActivity.class);
				Object weldaRioController = constructor.newInstance(this);
				BaseController baseController = (BaseController) weldaRioController;
				otherControllers.add(baseController);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_save = (TextView) findViewById(R.id.tv_save);
		iv_big_pic_share = (ImageView) findViewById(R.id.iv_big_pic_share);
		sb_progress = (SampleColorProgressBar) findViewById(R.id.sb_progress);
		webview_container = (WebView) findViewById(R.id.webview_container);
		// JavaScript must stay enabled for the JSInterface bridge added at the end of this method
		// to be callable.
		webview_container.getSettings().setJavaScriptEnabled(true);
		webview_container.getSettings().setAppCacheEnabled(true);
		webview_container.getSettings().setDomStorageEnabled(true);
		webview_container.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview_container.getSettings().setBlockNetworkImage(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On API 21 and later, HTTP subresources inside an HTTPS page are blocked.
			webview_container.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webview_container.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return super.shouldOverrideUrlLoading(view, request);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// A load error hides the progress bar and sets receiverError.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				operateProgressBar(false);
				receiverError = true;
			}
		});

		webview_container.setWebChromeClient(new WebChromeClient() {
			@Override public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden rather than drawn full; any other value updates it.
				if (newProgress == 100) {
					operateProgressBar(false);
				} else {
					sb_progress.setProgress(newProgress);
				}
			}
			// A page alert appears as a toast. confirm() releases the waiting script, and
			// returning true stops WebView from showing its own dialog.
			@Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				ToastUtil.makeText(CommUtils.getContext(), message);
				result.confirm();
				return true;
			}
		});
		webview_container.addJavascriptInterface(new MailJavaScriptInterface(), "JSInterface");
	}

	private void initData() {
		// When offline, the bundled error page is loaded and the progress bar is not shown.
		if (CommUtils.hasInternet()) {
			operateProgressBar(true);
			webview_container.loadUrl(dataUrl);
		} else {
			webview_container.loadUrl("file:///android_asset/error_page.html");
		}
	}

	@Override
	public void onClick(View v) {
		int clickId = v.getId();
		if (clickId == R.id.iv_back) {
			// The back icon first steps through WebView history and leaves the screen only when
			// there is none.
			if (webview_container.canGoBack()) {
				webview_container.goBack();
			} else {
				onBackPressed();
			}
		} else if (clickId == R.id.iv_big_pic_share) {
			ShareContentUtils.showContentShareWindow(WebViewActivity.this, v, new View.OnClickListener() {
				@Override public void onClick(View v) {
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The hardware back key follows the same rule, and returning true consumes the key while
		// history remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview_container.canGoBack()) {
			webview_container.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so that the slide animation applies to the finishing activity.
		overridePendingTransition(R.anim.anim_tra_f_right_t_left_show, R.anim.anim_tra_f_right_t_left_hide);
	}

	private void operateProgressBar(boolean use) {
		if (use) {
			sb_progress.setVisibility(View.VISIBLE);
		} else {
			sb_progress.setVisibility(View.INVISIBLE);
		}
	}

	/** 设置Cookies */
	public void synCookies(Context context, String url, String cookies) {
		// createInstance must come before CookieSyncManager.getInstance(), which throws if no
		// instance exists. Session cookies are cleared before the new cookie is set, and sync()
		// flushes it.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	class MailJavaScriptInterface {
		@JavascriptInterface
		public void clickOnAndroidAndCallReload() {
			// Bridge methods run on a WebView background thread, so the reload is posted to
			// mHandler, created with the activity on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					operateProgressBar(true);
					webview_container.loadUrl(dataUrl);
					receiverError = true;
				}
			});
		}

		@JavascriptInterface
		public void showSource(String html) {
			CommLog.d("HTML", html);
		}
	}


	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case GET_TOKEN:
				tokenOrCookies = (String) msg.obj;
				if (null != tokenOrCookies) {
					// The cookie is "name=value"; for example, a token "abc" gives
					// "yijin_token=abc". A null token skips the cookie, but CALL_INIT_DATA is
					// still posted and the page loads without it.
					String cookies = "yijin_token=" + tokenOrCookies;
					synCookies(WebViewActivity.this, "m.diary-app.example", cookies);
				}
				sendMainHandlerMessage(CALL_INIT_DATA, null);
				break;
			case CALL_INIT_DATA:
				initData();
				break;
		}
	}

	private void handleSendText(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();
		// Only ACTION_SEND with type text/plain is handled. separateUrl pulls the URL from the
		// shared text, and a null or empty result leaves nothing loaded.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String url = intent.getStringExtra(Intent.EXTRA_TEXT);
				intent.getStringExtra(Intent.EXTRA_TITLE);
				if (null != url) {
					url = CommUtils.separateUrl(url);
					if (null != url && !url.isEmpty()) {
						dataUrl = url;
						initData();
					}
				}
			}
		}
	}
}
