/*
 * When the view is initialized, sets the click path name of WallPagerActivity's adapter to an
 * empty string. It handles no clicks, data or listeners.
 */
package com.weldario.app.story.controller;

import android.view.View;

import com.weldario.app.note.activity.WallPagerActivity;
import com.weldario.mark.common.base.BaseController;

public class WallPagerController extends BaseController {
    private WallPagerActivity mActivity;
    public WallPagerController(WallPagerActivity act) {
        super(act);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void initView() {
        mActivity = (WallPagerActivity) currAct;
        mActivity.mAdapter.setClickPathName("");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {

    }


}
