/*
 * Shows a web page in a WebView under a title bar with a colour progress bar, and lets the back
 * key step back through page history before leaving the screen. onCreate binds the views, sets the
 * title and dataUrl, and then creates CollectionAssistantController with this activity. The
 * controller can reach the public WebView, progress bar and URL fields.
 */
package com.weldario.app.unit.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.controller.CollectionAssistantController;
import com.weldario.app.unit.view.SampleColorProgressBar;
import com.weldario.mark.common.base.BaseActivity;

public class CollectionAssistantActivity extends BaseActivity implements View.OnClickListener{
    public static final String COOKIE_KEY = "yijin_token";
    public static final String COOKIE_URL = "m.notes-app.example";

    private ImageView ivBack;
    public TextView tv_title;

    public SampleColorProgressBar colorProgress;
    public WebView mWebView;
    public String dataUrl;
    public String tokenOrCookies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_collection_assistant);
        initView();
        tv_title.setText(getResources().getString(R.string.title_collection_assistant));
        // Assigned before the controller is created, so it is already set when the controller
        // receives this activity.
        dataUrl = "https://m.notes-app.example/sdk_wxlove/index.php";
        baseController = new CollectionAssistantController(this);
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        colorProgress = (SampleColorProgressBar) findViewById(R.id.sb_progress);
        mWebView = (WebView) findViewById(R.id.webview_container);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_back) {
            onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int KeyBackCode = 4;
        boolean result;
        // 4 equals KeyEvent.KEYCODE_BACK. With page history the WebView goes back and the key is
        // consumed. Without history, or for other keys, the default key handling applies.
        if(keyCode == KeyBackCode && mWebView.canGoBack()){
            mWebView.goBack();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
