/*
 * Adjusts the note list screen and makes its floating action button open the picture-story theme.
 * initView stores the activity and hides the template and shortcut icons. initEventListener needs
 * that stored activity to register this controller on the button.
 */
package com.weldario.app.story.controller;

import android.view.View;

import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.story.R;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;

public class NoteListController extends BaseController{

    private NoteListActivity mActivity;

    public NoteListController(NoteListActivity act){
        super(act);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.multiple_actions:
                // The theme screen opens only when CommUtils.isCheckClickTime() returns true.
                if(CommUtils.isCheckClickTime()){
                    mActivity.goToPicStoryTheme();
                }
                break;

        }
    }

    @Override
    protected void initView() {
        mActivity=(NoteListActivity)currAct;
        mActivity.iv_template.setVisibility(View.GONE);
        mActivity.iv_main_all_shortcut.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {

    }
    /**
     * Despite its name, this only hides the template icon; setShortCutBubble likewise only hides
     * the bubble.
     */
    public void setIconVisible(){
        mActivity.iv_template.setVisibility(View.GONE);
    }
    public void setShortCutBubble(){
        mActivity.iv_bubble.setVisibility(View.GONE);
    }

    @Override
    protected void initEventListener() {
        mActivity.multiple_actions.setOnClickListener(this);
    }
}
