/*
 * Runs the gesture unlock screen, giving the drawing view the stored gesture to check against. A
 * correct draw zeroes the error count and closes the screen, and also clears the gesture when the
 * activity's isCancel is set. Each wrong draw adds to the stored error count, reddens the avatar
 * border, vibrates and shakes the tip. At five or more errors, or when the user confirms the
 * re-login dialog, againLogin resets the gesture, switches the user and opens the login screen.
 * initView also shows the logged-in name and avatar, and onDestroy clears
 * YinjiApplication.isGesture.
 */
package com.weldario.app.unit.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.GestureVerifyActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.view.gesture.GestureContentView;
import com.weldario.app.unit.view.gesture.GestureDrawline;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.GlideImageLoader;

import java.io.File;

public class GestureVerifyController extends BaseController {
    private GestureVerifyActivity activity;
    private GestureContentView mGestureContentView;

    // 当前错误次数
    private int count;

    public GestureVerifyController(BaseActivity act) {
        super(act);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void initView() {
        // The cast gives access to the activity's views, so this controller must be created with a
        // GestureVerifyActivity.
        activity = (GestureVerifyActivity) currAct;
        mGestureContentView = new GestureContentView(activity, true, UserManager.getGesture(), new GestureDrawline.GestureCallBack() {

            @Override
            public void onGestureCodeInput(String inputCode) {
            }

            @Override
            public void checkedSuccess() {
                mGestureContentView.clearDrawlineState(0);

                // When isCancel is set, a successful check also turns the lock off by storing an
                // empty gesture.
                if (activity.isCancel) {
                    UserManager.setGesture("");// 清空原密码
                }
                UserManager.setGestureError(0);
                activity.finish();
            }

            @Override
            public void checkedFail() {
                mGestureContentView.clearDrawlineState(500L);
                activity.mTextTip.setVisibility(View.VISIBLE);
                activity.iv_login.setBorderColor(ContextCompat.getColor(activity, R.color.gesture_red));

                // The count is read back from UserManager and incremented, so it persists across
                // screens; a stored 4 becomes 5, is shown in the tip and triggers againLogin.
                count = UserManager.getGestureError();
                UserManager.setGestureError(++count);
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(new long[]{0, 50}, -1);
                activity.mTextTip.setText(activity.getString(R.string.gesture_error_times, count));
                // 左右移动动画
                Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                activity.mTextTip.startAnimation(shakeAnimation);

                if (UserManager.getGestureError() >= 5) {
                    againLogin();
                }
            }
        });
        mGestureContentView.setParentView(activity.mGestureContainer);

        displayUserName();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {
        // Lets a user who forgot the pattern leave through re-login, but only after confirming the
        // dialog; the cancel button just dismisses it.
        activity.tv_re_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(activity)
                        .positiveText(activity.getResources().getString(R.string.re_login))
                        .positiveColor(ContextCompat.getColor(activity, R.color.template_selected_text_color))
                        .negativeText(R.string.cancel)
                        .content(activity.getResources().getString(R.string.lost_gesture))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                againLogin();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The application-wide flag is lowered whenever this screen is destroyed, including after
        // againLogin finishes it.
        YinjiApplication.isGesture = false;
        super.onDestroy();
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);
    }

    // 重新登录
    private void againLogin() {
        UserManager.resetGesture();
        UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);

        YinjiApplication.should_load_note_book_again = true;  // 需要重加载笔记本
        YinjiApplication.should_load_story_again = true;
        YinjiApplication.should_load_collect_book_again = true;
        YinjiApplication.should_load_short_cut_again = true;
        YinjiApplication.should_change_background = true;

        Intent intent = new Intent(activity, LoginRegisterActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a LoginRegisterActivity already in the task
        // and removes the activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("gestureLogin", true);
        activity.startActivity(intent);
        activity.finish();
    }

    private void displayUserName() {
        // A user whose id equals the device id is shown as not logged in; otherwise the login name
        // and avatar are shown.
        if (UserManager.getInstance().getUserInfo() != null && !UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId())) {
            activity.text_user_name.setText(UserManager.getInstance().getUserInfo().loginname);
            String headerImgPath = ProfileManager.getProfile().headImg;
            if (!headerImgPath.isEmpty()) {
                if (new File(headerImgPath).isFile()) {
                    GlideImageLoader.displayImage("file://" + headerImgPath, activity.iv_login);
                } else {
                    activity.iv_login.setImageResource(R.mipmap.pic_faces_normal);
                }
            } else {
                activity.iv_login.setImageResource(R.mipmap.pic_faces_normal);
            }
        } else {
            activity.text_user_name.setText(activity.getResources().getString(R.string.no_login));
        }
    }

}
