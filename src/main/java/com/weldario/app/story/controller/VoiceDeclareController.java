/*
 * Fills in the voice declaration text when the view is set up. The app_story string is inserted as
 * the format argument of voice_declare_content, and the result is set on the activity's
 * voice_declare view. Clicks, data and listeners need no handling here.
 */
package com.weldario.app.story.controller;

import android.view.View;

import com.weldario.app.story.R;
import com.weldario.app.unit.activity.VoiceDeclareActivity;
import com.weldario.mark.common.base.BaseController;

public class VoiceDeclareController extends BaseController {
    private VoiceDeclareActivity mActivity;
    public VoiceDeclareController(VoiceDeclareActivity act) {
        super(act);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initView() {
        mActivity = (VoiceDeclareActivity) currAct;
        String main_title_app = mActivity.getResources().getString(R.string.app_story);
        String declare_by_string = mActivity.getResources().getString(R.string.voice_declare_content, main_title_app);
        mActivity.voice_declare.setText(declare_by_string);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {

    }


}
