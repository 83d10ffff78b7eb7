/*
 * Hosts the login screen. It switches one container between the main login fragment and an
 * alternative-login fragment and moves the alternative fragment's layout as the soft keyboard
 * opens or closes. changeFragment toggles between the two, creating each on first use and keeping
 * it. Back on the alternative fragment toggles back instead of leaving. A keyboard listener
 * records the keyboard height and, while the alternative fragment is shown, fades and shrinks its
 * logo and slides its content up, undoing both when the keyboard hides.
 */
package com.weldario.app.story.activity;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.WindowManager;

import com.weldario.app.story.R;
import com.weldario.app.story.fragment.StoryLoginFragment;
import com.weldario.app.story.fragment.StoryOtherLoginFragment;
import com.weldario.webeditor.utils.SoftKeyBoardListener;
import com.weldario.webeditor.utils.SoftKeyboardState;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * 登录
 *
 */
public class StoryLoginActivity extends BaseFragmentActivity {
    /**
     * 标识键盘抬起时是否已调整布局位置
     */
    private boolean isChangeLocated = false;
    public Fragment mCurrentFragment;
    /**
     * Last nonzero keyboard height reported by the listener; it stays 0 until one is reported.
     */
    public int keyboardHeight = 0;
    public StoryLoginFragment mLoginFragment;
    public StoryOtherLoginFragment mOtherWayFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_login);
        //状态栏透明
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        initView();
        initChildFragment();
        initKeyboard();
    }

    private void initView() {
    }

    private void initChildFragment() {
        mLoginFragment = new StoryLoginFragment();
        mCurrentFragment = mLoginFragment;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.add(R.id.fragment_container, mCurrentFragment);
        ft.commit();
    }


    public void changeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Only the two login fragment types are handled. With any other current fragment, the
        // transaction commits with no operations.
        if (mCurrentFragment instanceof StoryLoginFragment) {
            if (mOtherWayFragment == null) {
                mOtherWayFragment = new StoryOtherLoginFragment();
            }
            mCurrentFragment = mOtherWayFragment;
            // The animations are set before replace so that they apply to it.
            ft.setCustomAnimations(R.anim.anim_tra_f_right_t_left_show, R.anim.anim_tra_f_right_t_left_hide);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.fragment_container, mCurrentFragment);
        } else if (mCurrentFragment instanceof StoryOtherLoginFragment) {
            if (mLoginFragment == null) {
                mLoginFragment = new StoryLoginFragment();
            }
            mCurrentFragment = mLoginFragment;
            ft.setCustomAnimations(R.anim.anim_left_to_right_show, R.anim.anim_tra_f_left_t_right_hide);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.fragment_container, mCurrentFragment);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        CommUtils.isCheckClickTime();
        // Compares references: on the alternative fragment, back returns to the login fragment
        // rather than closing the activity.
        if (mCurrentFragment == mOtherWayFragment) {
            changeFragment();
        } else {
            super.onBackPressed();
        }
    }


    private void initKeyboard() {
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            // Distance the content was moved up, recomputed on each keyboard open.
            private int layoutTranslate = 0;
            private long translateDuration = 100L;
            private long logoDuration = 250L;
            private long delayTime = 100L;

            @Override
            public void initKeyboardHeight(int keyboardHeight) {
                // Zero reports are ignored, so a known height is not overwritten.
                if (keyboardHeight != 0) {
                    StoryLoginActivity.this.keyboardHeight = keyboardHeight;
                }
            }

            @Override
            public void keyBoardState(SoftKeyboardState state) {
                if (state == SoftKeyboardState.STATE_OPEN) {
                    if (mCurrentFragment instanceof StoryOtherLoginFragment) {
                        // Example: a logo_frame bottom of 400 px moves ll_content_parent up 400
                        // px, starting after a 150 ms delay, while the logo fades and scales to
                        // nothing.
                        layoutTranslate = mOtherWayFragment.logo_frame.getBottom();
                        ViewPropertyAnimator.animate(mOtherWayFragment.logo_frame).alpha(0).scaleX(0).scaleY(0).setDuration(logoDuration).start();
                        ViewPropertyAnimator.animate(mOtherWayFragment.ll_content_parent).translationY(-layoutTranslate).setDuration(translateDuration).setStartDelay(150);
                    }
                    // Set even when the login fragment is shown, so the next hide clears the flag.
                    // Each hide then undoes at most one open.
                    isChangeLocated = true;
                } else if (state == SoftKeyboardState.STATE_HIDE) {
                    if (isChangeLocated) {
                        if (mCurrentFragment instanceof StoryOtherLoginFragment) {
                            // The content slides back at once while the logo reappears after
                            // delayTime, 100 ms.
                            ViewPropertyAnimator.animate(mOtherWayFragment.ll_content_parent).translationY(0).setDuration(translateDuration).start();
                            ViewPropertyAnimator.animate(mOtherWayFragment.logo_frame).alpha(1).scaleX(1).scaleY(1).setDuration(logoDuration).setStartDelay(delayTime);
                        }
                        isChangeLocated = false;
                    }
                }
            }
        });
    }
}
