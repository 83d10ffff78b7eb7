/*
 * Runs the gesture-lock edit screen in one of three modes, chosen by the activity's operate type.
 * Type 2 sets a new pattern by drawing it twice. Type 1 checks the stored pattern and then clears
 * it. Type 3 checks the stored pattern, then runs the same draw-twice steps for a new one.
 * initView builds a GestureContentView whose callback carries each mode's logic, and the flags
 * mIsFirstInput and mOriginalInput carry progress from one draw to the next. Failed checks of the
 * stored pattern raise an error count kept in UserManager; at five or more, againLogin drops the
 * gesture and opens the login screen.
 */
package com.weldario.app.unit.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.GestureEditActivity;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.view.gesture.GestureContentView;
import com.weldario.app.unit.view.gesture.GestureDrawline;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.UserManager;

public class GestureEditController extends BaseController {
    private GestureEditActivity activity;

    // / 第一次输入
    private boolean mIsFirstInput = true;

    public GestureEditController(BaseActivity act) {
        super(act);
    }

    private GestureContentView mGestureContentView;

    @Override
    public void onClick(View v) {
    }

    /**
     * 保存第一个绘图密码
     */
    private String mFirstPassword = null;

    // / 第2次输入密码
    private boolean mIsSecondInput = true;

    private String mSecondPassword = null;

    // 原密码输入
    private boolean mOriginalInput = true;

    private String mOriginalPassword = null;

    // 当前错误次数
    private int count;

    @Override
    protected void initView() {
        // The cast gives access to the activity's views, so this controller must be created with a
        // GestureEditActivity; any other activity type throws ClassCastException here.
        activity = (GestureEditActivity) currAct;
        // The operate type must be 1, 2 or 3, because mGestureContentView is only created in these
        // branches and is used unconditionally after them.
        if (activity.mGestureOperateType == 2) {
            // 手势密码设置
            mGestureContentView = new GestureContentView(activity, false, "", new GestureDrawline.GestureCallBack() {
                @Override
                public void onGestureCodeInput(String inputCode) {
                    // Empty codes and codes shorter than four characters are refused before
                    // mIsFirstInput is touched, so the user stays on the same step; a code of
                    // length 3, for example, shows the retry hint and is cleared at once.
                    if (!isInputPassValidate(inputCode)) {
                        activity.mTextTip.setTextColor(activity.getResources().getColor(R.color.gesture_notices_normal));
                        activity.mTextTip.setText(Html.fromHtml("<font color='#f16868'>" + "最少链接4个点, 请重新输入" + "</font>"));
                        mGestureContentView.clearDrawlineState(0);
                        return;
                    }
                    // On the first valid draw the code is only kept in memory and shown on the
                    // lock indicator; nothing is saved until a second draw matches it.
                    if (mIsFirstInput) {
                        mFirstPassword = inputCode;
                        updateCodeList(inputCode);
                        mGestureContentView.clearDrawlineState(0);
                        activity.mTextReset.setClickable(true);
                        activity.mTextReset.setText(R.string.gesture_tips_draw_again);
                    } else {
                        // A matching second draw stores the pattern, zeroes the error count and
                        // closes the screen. A mismatch keeps mFirstPassword, so the user can
                        // retry the second draw any number of times or press reset to start over.
                        if (inputCode.equals(mFirstPassword)) {
                            Toast.makeText(activity, "设置成功", Toast.LENGTH_SHORT).show();
                            mGestureContentView.clearDrawlineState(0);
                            UserManager.setGesture(inputCode);
                            UserManager.setGestureError(0);
                            activity.finish();
                        } else {
                            activity.mTextTip.setText(Html.fromHtml("<font color='#f16868'>"
                                    + "与上一次绘制不一致，请重新绘制" + "</font>"));
                            // 左右移动动画
                            Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                            activity.mTextTip.startAnimation(shakeAnimation);
                            // 保持绘制的线，1秒后消失
                            mGestureContentView.clearDrawlineState(1000L);
                        }
                    }
                    // This runs after the first draw and after every mismatch, so later draws are
                    // compared with mFirstPassword until the reset text sets the flag back to
                    // true.
                    mIsFirstInput = false;
                }

                // Left empty because this mode compares codes itself in onGestureCodeInput.
                @Override
                public void checkedSuccess() {
                }

                @Override
                public void checkedFail() {
                }
            });
        } else if (activity.mGestureOperateType == 1) {
            // 手势密码验证
            activity.mLockIndicator.setVisibility(View.INVISIBLE);
            activity.mTextTip.setText(activity.getResources().getString(R.string.gesture_tips_original));
            activity.tv_title.setText(activity.getResources().getString(R.string.title_close_gesture));
            // Here the stored gesture is passed in, onGestureCodeInput is left empty, and the
            // logic lives in checkedSuccess and checkedFail.
            mGestureContentView = new GestureContentView(activity, true, UserManager.getGesture(), new GestureDrawline.GestureCallBack() {
                @Override
                public void onGestureCodeInput(String inputCode) {
                }

                @Override
                public void checkedSuccess() {
                    mGestureContentView.clearDrawlineState(0L);

                    // A correct draw in this mode turns the gesture lock off by storing an empty
                    // gesture, and resets the error count.
                    UserManager.setGesture("");// 清空原密码
                    UserManager.setGestureError(0);
                    activity.finish();
                }

                @Override
                public void checkedFail() {
                    mGestureContentView.clearDrawlineState(1300L);
                    activity.mTextTip.setVisibility(View.VISIBLE);

                    // The count is read back from UserManager before incrementing, so it keeps
                    // growing across screens and restarts. For example, a stored 4 becomes 5, is
                    // saved, is shown in the tip and triggers againLogin.
                    count = UserManager.getGestureError();
                    UserManager.setGestureError(++count);
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    // The pattern {0, 50} waits 0 ms and then vibrates for 50 ms; a repeat index
                    // of -1 plays it once.
                    vibrator.vibrate(new long[]{0, 50}, -1);
                    activity.mTextTip.setText(activity.getString(R.string.gesture_error_times, count));
                    // 左右移动动画
                    Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                    activity.mTextTip.startAnimation(shakeAnimation);

                    if (UserManager.getGestureError() >= 5) {
                        againLogin();
                        // The count is zeroed after againLogin, so a later lock starts counting
                        // from zero.
                        UserManager.setGestureError(0);
                    }
                }
            });
        } else if (activity.mGestureOperateType == 3) {
            // 手势密码修改
            activity.mLockIndicator.setVisibility(View.INVISIBLE);
            activity.mTextTip.setText(activity.getResources().getString(R.string.gesture_tips_original));
            activity.tv_title.setText(activity.getResources().getString(R.string.title_modify_gesture));
            // This passes false, as set mode does, so the callback checks the original itself by
            // comparing with UserManager.getGesture() and then calls its own checkedSuccess or
            // checkedFail.
            mGestureContentView = new GestureContentView(activity, false, UserManager.getGesture(), new GestureDrawline.GestureCallBack() {

                @Override
                public void onGestureCodeInput(String inputCode) {
                    if (!isInputPassValidate(inputCode)) {
                        activity.mTextTip.setTextColor(activity.getResources().getColor(R.color.gesture_notices_normal));
                        activity.mTextTip.setText(Html.fromHtml("<font color='#f16868'>" + "最少链接4个点, 请重新输入" + "</font>"));
                        mGestureContentView.clearDrawlineState(0);
                        return;
                    }
                    // mOriginalInput stays true until the stored gesture is drawn correctly; only
                    // after that do draws go to the new-pattern branch below.
                    if (mOriginalInput) { // 在原密码输入操作之前
                        if (inputCode.equals(UserManager.getGesture())) {
                            mOriginalPassword = inputCode;
                            checkedSuccess();
                        } else {
                            checkedFail();
                        }
                    } else {
                        // From here the flow matches set mode: the first draw is kept, the second
                        // is compared with it, and a match is saved.
                        if (mIsFirstInput) {
                            mFirstPassword = inputCode;
                            updateCodeList(inputCode);
                            mGestureContentView.clearDrawlineState(0);
                            activity.mTextReset.setClickable(true);
                            activity.mTextReset.setText(R.string.gesture_tips_draw_again);
                        } else {
                            if (inputCode.equals(mFirstPassword)) {
                                Toast.makeText(activity, "设置成功", Toast.LENGTH_SHORT).show();
                                mGestureContentView.clearDrawlineState(0);

                                UserManager.setGesture(inputCode);
                                UserManager.setGestureError(0);
                                activity.finish();
                            } else {
                                activity.mTextTip.setText(Html.fromHtml("<font color='#f16868'>"
                                        + "与上一次绘制不一致，请重新绘制" + "</font>"));
                                // 左右移动动画
                                Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                                activity.mTextTip.startAnimation(shakeAnimation);
                                // 保持绘制的线，1秒后消失
                                mGestureContentView.clearDrawlineState(1000L);
                            }
                        }
                        mIsFirstInput = false;
                    }
                }

                @Override
                public void checkedSuccess() {
                    // The guard makes this switch happen only once, when the original is first
                    // accepted.
                    if (mOriginalInput) {
                        mGestureContentView.clearDrawlineState(0L);
                        activity.mTextTip.setText(R.string.gesture_tips_new_code);
                        activity.mTextReset.setClickable(true);
                        activity.mTextReset.setText(R.string.gesture_tips_new_code);
                        // Flipping this flag sends later draws to the new-pattern branch;
                        // mIsFirstInput is still true, so the next valid draw becomes
                        // mFirstPassword.
                        mOriginalInput = false;
                        activity.mLockIndicator.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void checkedFail() {
                    // Errors are counted only while checking the original; mismatches on the new
                    // pattern are handled in onGestureCodeInput and never add to the count.
                    if (mOriginalInput) {
                        mGestureContentView.clearDrawlineState(1300L);
                        activity.mTextTip.setVisibility(View.VISIBLE);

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
                            UserManager.setGestureError(0);
                        }
                    }
                }
            });
        }
        // Attaches the drawing view to the activity's container, then clears the lock indicator.
        mGestureContentView.setParentView(activity.mGestureContainer);
        updateCodeList("");
    }

    // 重新登录
    private void againLogin() {
        // The gesture is dropped and the user switched through swapUser with the device id before
        // the reload flags are raised and the login screen opens with the gestureLogin extra. This
        // screen is then finished so Back does not return to it.
        UserManager.resetGesture();
        UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);

        YinjiApplication.should_load_note_book_again = true;  // 需要重加载笔记本
        YinjiApplication.should_load_story_again = true;
        YinjiApplication.should_load_collect_book_again = true;
        YinjiApplication.should_change_background = true;
        YinjiApplication.should_load_short_cut_again = true;

        Intent intent = new Intent(activity, LoginRegisterActivity.class);
        intent.putExtra("gestureLogin", true);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEventListener() {
    }

    /**
     * 输入的密码是否符合
     *
     * @param inputPassword 输入的密码
     * @return 是否是有效解锁
     */
    private boolean isInputPassValidate(String inputPassword) {
        // Null and empty input both fail through TextUtils.isEmpty; otherwise at least four
        // characters are needed, so length 4 passes and length 3 fails.
        return !TextUtils.isEmpty(inputPassword) && inputPassword.length() >= 4;
    }

    @Override
    public void onViewClick(View view) {
        super.onViewClick(view);

        if (view.getId() == R.id.iv_back) {
            activity.finish();
        }

        // Reset restarts only the two-draw step. In modify mode mOriginalInput stays false, so the
        // original does not have to be drawn again.
        if (view.getId() == R.id.text_reset) {
            mIsFirstInput = true;
            updateCodeList("");
            activity.mTextTip.setTextColor(ContextCompat.getColor(activity, R.color.gesture_notices_normal));
            activity.mTextTip.setText(activity.getString(R.string.draw_release_map));
        }
    }

    /**
     * 更新状态
     */
    private void updateCodeList(String password) {
        // 更新输入密码，更变UI显示状态
        activity.mLockIndicator.setPath(password);
    }
}
