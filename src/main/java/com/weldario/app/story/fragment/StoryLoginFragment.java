/*
 * Shows the story login layout and exposes its login_wx, login_qq and rl_other_way views as public
 * fields. Once the view exists, it builds a StoryLoginFragmentController from the host activity,
 * this fragment and the view, and stores it in baseController.
 */
package com.weldario.app.story.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.controller.StoryLoginFragmentController;
import com.weldario.mark.common.base.BaseFragment;

public class StoryLoginFragment extends BaseFragment
{

    private StoryLoginActivity mActivity;
    public LinearLayout login_wx;
    public LinearLayout login_qq;
    public RelativeLayout rl_other_way;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be a StoryLoginActivity, since the activity is cast when the fragment is
        // created.
        mActivity = (StoryLoginActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so no layout params from the container are applied.
        return inflater.inflate(R.layout.fragment_story_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // The controller is built after initView, so the public view fields are already set when
        // it receives this fragment.
        baseController = new StoryLoginFragmentController(mActivity,this,view);
    }

    private void initView(View view)
    {
        login_wx = (LinearLayout) view.findViewById(R.id.login_wx);
        login_qq = (LinearLayout) view.findViewById(R.id.login_qq);
        rl_other_way = (RelativeLayout) view.findViewById(R.id.rl_other_way);
    }

    @Override
    public void onSelected()
    {

    }
}
