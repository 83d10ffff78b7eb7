/*
 * Adapts the search screen: initView sets the story search hint, hides the page indicator, passes
 * false to the pager's setScanScroll and gives the content area a transparent background. Unlike
 * the other controllers here, it reads the activity from currFragAct rather than currAct.
 */
package com.weldario.app.story.controller;

import androidx.core.content.ContextCompat;
import android.view.View;

import com.weldario.app.note.activity.SearchActivity;
import com.weldario.app.story.R;
import com.weldario.mark.common.base.BaseController;

public class SearchController extends BaseController {

    SearchActivity mActivity;

    public SearchController(SearchActivity act){
        super(act);
    }
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initView() {
        mActivity=(SearchActivity)currFragAct;
        mActivity.et_search.setHint(R.string.search_hint_story);
        mActivity.search_indicator.setVisibility(View.GONE);
        mActivity.search_pager.setScanScroll(false);
        mActivity.rl_content_bg.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.transparent));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {

    }
}
