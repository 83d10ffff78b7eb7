/*
 * Sets up the download management screen: a tab indicator over a ViewPager under a titled bar,
 * themed for day or night. DownloadManagementController is created after initView, so the public
 * indicator, pager and back button are already bound when it receives the activity.
 */
package com.weldario.app.unit.activity;

import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.controller.DownloadManagementController;
import com.weldario.app.unit.view.indicator.SearchTabViewPagerIndicator;
import com.weldario.mark.common.base.BaseFragmentActivity;

public class DownloadManagementActivity extends BaseFragmentActivity {
    private Context mContext;

    public SearchTabViewPagerIndicator indicator;
    public ViewPager viewPager;
    public TextView tv_title; //页面名称
    public ImageView iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
        } else {
            setTheme(R.style.DayTheme);
        }

        setContentView(R.layout.act_download_management);
        // Must be set before initView, which reads the title string through mContext.
        mContext = this;
        initView();
        baseController = new DownloadManagementController(this);
    }

    private void initView() {
        indicator = (SearchTabViewPagerIndicator) findViewById(R.id.indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(mContext.getString(R.string.title_download_manage));
        tv_title.setVisibility(View.VISIBLE);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
