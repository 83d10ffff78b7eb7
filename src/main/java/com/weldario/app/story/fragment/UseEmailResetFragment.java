/*
 * Hosts a JavaScript-enabled WebView that loads the email password-reset page and shows its load
 * progress on a color progress bar. onViewCreated calls initView to bind the views and set up the
 * WebView clients, then initData shows the bar and starts the load. Link navigation stays inside
 * the WebView, page alerts become toasts, and a load error hides the bar and loads a bundled error
 * page. Page script can call clickOnAndroidAndCallReload through the JSInterface bridge, which
 * shows the bar again and reloads the reset page on the handler's thread.
 */
package com.weldario.app.story.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.ResetPasswordActivity;
import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.ToastUtil;

/**
 * 邮箱验证重置密码
 */
public class UseEmailResetFragment extends BaseFragment implements View.OnClickListener {
    private SampleColorProgressBar sb_progress;
    private WebView web_view_container;
    private ResetPasswordActivity mActivity;
    /**
     * The handler is created with the fragment, so it posts to the looper of the thread that
     * constructs the fragment, normally the main thread; the JS bridge relies on it to run WebView
     * calls there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because of this cast, only a ResetPasswordActivity can host the fragment; any other host
        // throws ClassCastException.
        mActivity = (ResetPasswordActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_use_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    @Override
    public void onSelected() {

    }

    private void initView(View view) {
        sb_progress = (SampleColorProgressBar) view.findViewById(R.id.sb_progress);
        web_view_container = (WebView) view.findViewById(R.id.webview_container);
        web_view_container.getSettings().setJavaScriptEnabled(true);
        web_view_container.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        web_view_container.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Loading each requested URL here and returning true keeps link navigation inside
                // this WebView instead of handing it to another app.
                view.loadUrl(request.getUrl() + "");
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                //加载出错时关闭进度条，加载本地错误页面
                operateProgressBar(false);
                // This callback can fire for any failed request the page makes, and each call
                // replaces the current page with the asset error page.
                web_view_container.loadUrl("file:///android_asset/error_page.html");
            }

        });
        web_view_container.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Values below 100 only move the bar; making it visible again is left to
                // operateProgressBar(true), which is called before each load.
                if (newProgress == 100) {
                    sb_progress.setVisibility(View.INVISIBLE);
                } else {
                    sb_progress.setProgress(newProgress);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The alert text is shown as a toast, and confirm() lets the page's alert call
                // return; returning true suppresses the default dialog.
                ToastUtil.makeText(mActivity, message);
                result.confirm();
                return true;
            }
        });
        // Page script can call this object's @JavascriptInterface methods under the name
        // JSInterface.
        web_view_container.addJavascriptInterface(new MailJavaScriptInterface(), "JSInterface");
    }

    private void initData() {
        operateProgressBar(true);
        web_view_container.loadUrl("https://m.reset.example/sdk_email/email_resetpwd/index.php");
    }

    /**
     * 与页面相关的一些JS接口
     */
    class MailJavaScriptInterface {
        //点击重新加载时显示进度条，直接加载
        @JavascriptInterface
        public void clickOnAndroidAndCallReload() {
            // Bridge calls arrive on a thread other than the main thread, so the reload is posted
            // to mHandler before it touches the progress bar or the WebView.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    operateProgressBar(true);
                    web_view_container.loadUrl("https://m.reset.example/sdk_email/email_resetpwd/index.php");
                }
            });
        }
    }

    /**
     * 进度条的显示，隐藏
     */
    private void operateProgressBar(boolean isStart) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
        // shift the WebView.
        if (isStart) {
            sb_progress.setVisibility(View.VISIBLE);
        } else {
            sb_progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
    }

}
