/*
 * Trims the account fragment and routes profile taps to either a login screen or a user-info
 * screen. initView casts the base controller's fragment and activity fields, then hides a fixed
 * set of menu rows together with their dividers. initEventListener then attaches this controller
 * to the header area and the profile row. onClick reads both cached fields, so initView has to run
 * before either of the other two.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.view.View;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.unit.activity.AccountActivity;
import com.weldario.app.unit.activity.UserInfoActivity;
import com.weldario.app.unit.fragment.AccountFragment;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.UserManager;

public class AccountFragmentController extends BaseController {

    private AccountFragment mFragment;
    private AccountActivity mActivity;

    public AccountFragmentController(AccountActivity act, AccountFragment frag, View currFragView) {
        super(act, frag, currFragView);
    }

    @Override
    protected void initView() {
        mFragment=(AccountFragment)currFrag;
        mActivity=(AccountActivity)currFragAct;
        // Each row is hidden together with its divider so no stray separator line remains; the
        // night-mode row has no paired divider here and is hidden alone.
        mFragment.ll_collection_assistant.setVisibility(View.GONE);
        mFragment.divider_coll.setVisibility(View.GONE);
        mFragment.ll_editor_def_settings.setVisibility(View.GONE);
        mFragment.editor_settings_divider.setVisibility(View.GONE);
        mFragment.ll_download_manager.setVisibility(View.GONE);
        mFragment.divider_download_manager.setVisibility(View.GONE);
        mFragment.ll_helper.setVisibility(View.GONE);
        mFragment.divider_helper.setVisibility(View.GONE);
        mFragment.ll_activities.setVisibility(View.GONE);
        mFragment.divider_activities.setVisibility(View.GONE);
        mFragment.ll_share_diary.setVisibility(View.GONE);
        mFragment.divider_share.setVisibility(View.GONE);
        mFragment.ll_night_mode.setVisibility(View.GONE);

        mFragment.tv_main_style.setText(mFragment.getString(R.string.notebook_view));
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {
        mFragment.left_menu_part_one.setOnClickListener(this);
        mFragment.ll_profile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both the header area and the profile row fall through to the same branch.
            case R.id.left_menu_part_one:
            case R.id.ll_profile:
                // The choice rests on the stored "userid" preference: when UserManager.isDidUser
                // returns true for it, the login screen opens, otherwise the user-info screen.
                boolean isDevUser = UserManager.isDidUser(CommUtils.getPreference("userid"));
                Intent intent;
                if(isDevUser){
                    intent=new Intent(mActivity,StoryLoginActivity.class);
                }else{
                    intent=new Intent(mActivity,UserInfoActivity.class);
                }
                mActivity.startActivity(intent);
                // Both targets open with the same right-to-left slide-in, while the current screen
                // keeps its place.
                mActivity.overridePendingTransition(R.anim.anim_tra_f_right_t_left_show,R.anim.anim_not_change);
                break;

        }
    }
}
