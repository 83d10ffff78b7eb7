/*
 * Sets up the about screen and sends taps on the privacy-policy row to an in-app web view.
 * initView stores the activity and sets the title, the launcher icon and the visible belong label.
 * initEventListener then registers this controller on the row. initView must run first, or
 * mActivity is still null.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.view.View;

import com.weldario.app.story.R;
import com.weldario.app.unit.activity.AboutUsActivity;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.mark.common.base.BaseController;

public class AboutUsController extends BaseController {

    AboutUsActivity mActivity;

    /**
     * Fixed privacy-policy address, passed unchanged as the web view's "dataUrl" extra.
     */
    private String userPrivacyPolicyUrl="https://m.diary.example/htmlfile/diaryuseragreement/index.html";

    public AboutUsController(AboutUsActivity act){
        super(act);
    }
    @Override
    protected void initView() {
        mActivity = (AboutUsActivity)currAct;
        mActivity.tv_title.setText(R.string.title_about_story);
        mActivity.iv_login.setImageResource(R.mipmap.ic_launcher);
        mActivity.tv_belong.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener(){
        mActivity.ll_privacy_policy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_privacy_policy:
                // WebViewActivity gets the page address and a localized title under the keys
                // "dataUrl" and "dataTitle".
                Intent intent=new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("dataUrl",userPrivacyPolicyUrl);
                intent.putExtra("dataTitle",mActivity.getResources().getString(R.string.title_privacy_policy));
                mActivity.startActivity(intent);
                break;
        }
    }
}
