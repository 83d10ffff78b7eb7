/*
 * Checks the user's unlock gesture and falls back to a fresh login after repeated failures or on
 * request. initView builds a GestureContentView around the stored gesture and attaches it to the
 * activity's container. Its callbacks either finish the screen on success, or count, report,
 * vibrate and shake on failure. The failure count is kept in UserManager, so it outlives this
 * screen and is reset to zero only on success. The re-login link confirms in a dialog, then calls
 * the same againLogin used once the limit is reached.
 */
package com.weldario.app.story.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.GestureVerifyActivity;
import com.weldario.app.unit.view.gesture.GestureContentView;
import com.weldario.app.unit.view.gesture.GestureDrawline;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.GlideImageLoader;

import java.io.File;

/**
 * 手势登录
 */

public class GestureVerifyController extends BaseController{
    private GestureVerifyActivity activity;

    /**
     * Created in initView and referenced from its own callbacks to clear the drawn line after each
     * attempt.
     */
    private GestureContentView mGestureContentView;
    // 错误次数
    private int count;

    public GestureVerifyController(GestureVerifyActivity act){
        super(act);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initView() {
        activity=(GestureVerifyActivity)currAct;
        // Cleared first so a repeated initView does not stack a second gesture view in the
        // container.
        activity.mGestureContainer.removeAllViews();

        mGestureContentView = new GestureContentView(
                activity, true, UserManager.getGesture(),
                new GestureDrawline.GestureCallBack() {

                    @Override
                    public void onGestureCodeInput(String inputCode) {}

                    @Override
                    public void checkedSuccess() {
                        mGestureContentView.clearDrawlineState(0);
                        // When the screen was opened to cancel the lock, a successful check also
                        // clears the stored gesture by setting it to an empty string.
                        if(activity.isCancel){
                            UserManager.setGesture("");
                        }
                        // Success resets the stored failure counter to zero before the screen
                        // closes.
                        UserManager.setGestureError(0);
                        activity.finish();
                    }

                    @Override
                    public void checkedFail() {
                        mGestureContentView.clearDrawlineState(500L);
                        activity.mTextTip.setVisibility(View.VISIBLE);

                        activity.iv_login.setBorderColor(ContextCompat.getColor(activity,R.color.gesture_red));
                        // Reads the stored count, increments it and writes it back. For example, a
                        // stored 4 becomes 5, the tip shows 5, and the check below calls
                        // againLogin.
                        count=UserManager.getGestureError();
                        UserManager.setGestureError(++count);
                        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                        // The pattern waits 0 ms, then vibrates for 50 ms; repeat index -1 plays
                        // it once.
                        vibrator.vibrate(new long[] { 0, 50 }, -1);

                        activity.mTextTip.setText(activity.getString(R.string.gesture_error_times, count));

                        // 左右移动动画
                        Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                        activity.mTextTip.startAnimation(shakeAnimation);

                        //手势5次错误，跳转登录页面
                        if (UserManager.getGestureError() >= 5) {
                            againLogin();
                        }
                    }
                });
        // 设置手势解锁容器
        mGestureContentView.setParentView(activity.mGestureContainer);
        displayUserName();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener(){
        activity.tv_re_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(activity)
                        .positiveText(activity.getResources().getString(R.string.re_login))
                        .positiveColor(ContextCompat.getColor(activity,
                                R.color.template_selected_text_color))
                        .negativeText(R.string.cancel)
                        .content(activity.getResources().getString(R.string.lost_gesture))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog,
                                                DialogAction dialogAction) {
                                againLogin();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the application-wide gesture flag before the base class tears down.
        YinjiApplication.isGesture = false;
        super.onDestroy();
    }

    @Override
    public void onViewClick(View v) {
        super.onViewClick(v);
    }

    /**
     * Resets the gesture and switches the current user to the device id, which displayUserName
     * shows as not logged in. It then marks notebook and story data for reloading before opening
     * the login screen.
     */
    private void againLogin() {
        UserManager.resetGesture();
        UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
        YinjiApplication.should_load_note_book_again = true;
        YinjiApplication.should_load_story_again = true;

        Intent intent = new Intent(activity, StoryLoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a login screen already in the task and removes the
        // activities above it instead of stacking a new one; the "gestureLogin" extra marks this
        // entry path.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("gestureLogin", true);
        activity.startActivity(intent);
        activity.finish();
    }

    private void displayUserName() {
        // With no user info, or when the user id equals the device id, shows the not-logged-in
        // text. Otherwise it shows the login name and, if the stored head-image path names an
        // existing file, that image through a file URI; if not, the default face.
        if (UserManager.getInstance().getUserInfo() == null ||
                UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId())) {
            activity.text_user_name.setText(activity.getResources().getString(R.string.no_login));
        } else {
            activity.text_user_name.setText(UserManager.getInstance().getUserInfo().loginname);
            String headImgPath = ProfileManager.getProfile().headImg;
            if (!headImgPath.isEmpty()) {
                if (new File(headImgPath).isFile()) {
                    GlideImageLoader.displayImage("file://" + headImgPath, activity.iv_login);
                } else {
                    activity.iv_login.setImageResource(R.mipmap.pic_faces_normal);
                }
            } else {
                activity.iv_login.setImageResource(R.mipmap.pic_faces_normal);
            }
        }
    }
}
