/*
 * Sets up the download management screen as a ViewPager with a single tab, the paper tab. initView
 * builds that fragment, hands it to a DownloadPageAdapter with its title, and binds the activity's
 * pager and indicator. initEventListener then attaches an empty page-change listener and the back
 * button.
 */
package com.weldario.app.unit.controller;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.DownloadManagementActivity;
import com.weldario.app.unit.adapter.DownloadPageAdapter;
import com.weldario.app.unit.fragment.PaperFragment;
import com.weldario.app.unit.fragment.ThemeFragment;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;

import java.util.ArrayList;

public class DownloadManagementController extends BaseController {

    private DownloadManagementActivity activity;

    /**
     * Fragment list and title list must stay index-aligned, since the adapter receives both
     * separately.
     */
    private ArrayList<Fragment> mTabFragment = new ArrayList<Fragment>();
    private DownloadPageAdapter mFragAdapter;
    private ArrayList<String> mPageTitle = new ArrayList<String>();
    private PaperFragment paperFrag; // 信纸
    @Deprecated
    private ThemeFragment themeFrag; // 主题

    public DownloadManagementController(BaseFragmentActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        activity = (DownloadManagementActivity) currFragAct;
        // Both lists are recreated here, discarding the instances built at field initialisation.
        mTabFragment = new ArrayList<Fragment>();
        mPageTitle = new ArrayList<String>();
        // Adding at index 0 works only because the list was just emptied; the paper page is the
        // single tab.
        mPageTitle.add(0, "信纸");
        initFragment();
        initData();
    }

    private void initFragment() {
        paperFrag = new PaperFragment();
        mTabFragment.add(paperFrag);
        // The adapter uses the activity's support fragment manager to host the pages.
        mFragAdapter = new DownloadPageAdapter(activity.getSupportFragmentManager());
        mFragAdapter.setFragment(mTabFragment);
        mFragAdapter.setPageTitle(mPageTitle);
        activity.viewPager.setAdapter(mFragAdapter);
        // The indicator is bound after the pager has its adapter, so it sees the one-page set.
        activity.indicator.setViewPager(activity.viewPager);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {
        activity.viewPager.addOnPageChangeListener(mPageChangeListener);
        activity.iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            activity.onBackPressed();
        }
    }

    /**
     * Every callback is empty; page changes currently trigger nothing.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}
