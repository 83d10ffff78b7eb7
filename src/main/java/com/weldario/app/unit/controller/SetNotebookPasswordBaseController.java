/*
 * Handles input on the six-digit notebook password pad. PasswordChange receives each change from
 * GridPasswordView and branches on mActivity.mType. Type 0 verifies and then clears the password;
 * types 1 and 2 create one in two steps through setCreate; types 3, 4 and 5 verify and then open
 * the note list or NotebookPasswordActivity, broadcast a delete, or open the editor. A failed
 * check goes to errorNotice, which shows the remaining attempts. From code 5 up, it wipes the
 * password, switches to the device user, raises the reload flags and calls the subclass's reLogin.
 */
package com.weldario.app.unit.controller;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.weldario.app.unit.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.NotebookPasswordActivity;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.app.unit.view.gridpasswordview.GridPasswordView;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.UserManager;

/**
 * Function： 笔记本密码
 **/
public abstract class SetNotebookPasswordBaseController extends BaseController {

    /**
     * Set in initView; initEventListener uses it, so initView must have run first.
     */
    public SetNotebookPasswordActivity mActivity;
    /**
     * True while waiting for the first entry of a new password. setCreate sets it to false after
     * that entry and back to true on a mismatch.
     */
    boolean isFirst = true;
    boolean isModify = true;

    public SetNotebookPasswordBaseController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        mActivity = (SetNotebookPasswordActivity) currAct;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEventListener() {
        mActivity.password_view.setOnPasswordChangedListener(new PasswordChange());
    }

    @Override
    public void onClick(View v) {

    }

    class PasswordChange implements GridPasswordView.OnPasswordChangedListener {

        @Override
        public void onTextChanged(String psw) {
            // 0 from verifyPassword means a match. Any other value goes to errorNotice, which
            // reads it as the number of failed tries.
            int verifyCode;
            switch (mActivity.mType) {
                case 0:
                    // Only a full six-character entry is acted on; shorter partial input is
                    // ignored.
                    if (psw.length() == 6) {
                        // Empties the pad after 200 ms so the next attempt starts blank.
                        mActivity.password_view.clearPasswordDelay(200, mActivity);

                        verifyCode = NotebookManager.verifyPassword(psw);
                        if (verifyCode == 0) {
                            // A correct password here removes the password by storing an empty
                            // string.
                            NotebookManager.setPassword("");
                            CommUtils.hintKbTwo(mActivity.et_ghost);
                            mActivity.finish();
                        } else {
                            errorNotice(verifyCode);
                        }
                    }
                    break;
                case 1:
                    setCreate(psw);
                    break;
                case 2:
                    setCreate(psw);
                    break;
                case 3:
                    if (psw.length() == 6) {
                        mActivity.password_view.clearPasswordDelay(200, mActivity);

                        verifyCode = NotebookManager.verifyPassword(psw);
                        if (verifyCode == 0) {
                            Intent intent = new Intent();
                            // checkChannel must not be null, because equals is called on it.
                            if (mActivity.checkChannel.equals("fromMain")) {
                                intent.putExtra("DataInfo", mActivity.mDataInfo);
                                intent.setAction("com.weldario.app.NOTELIST");
                                intent.putExtra("isNew", false);
                                intent.setPackage(mActivity.getPackageName());
                            } else {
                                intent.setClass(mActivity, NotebookPasswordActivity.class);
                            }
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        } else {
                            errorNotice(verifyCode);
                        }
                    }
                    break;
                case 4:
                    if (psw.length() == 6) {
                        mActivity.password_view.clearPasswordDelay(200, mActivity);

                        verifyCode = NotebookManager.verifyPassword(psw);
                        // Both conditions must hold; otherwise errorNotice runs with the code as
                        // returned.
                        if (verifyCode == 0 && mActivity.checkChannel.equals("fromMain")) {
                            Intent intent = new Intent();
                            intent.setAction("com.weldario.app.MEMO_NOTEBOOK_DELETE");
                            mActivity.sendBroadcast(intent);
                            mActivity.finish();
                        } else {
                            errorNotice(verifyCode);
                        }
                    }
                    break;
                case 5:
                    if (psw.length() == 6) {
                        mActivity.password_view.clearPasswordDelay(200, mActivity);

                        verifyCode = NotebookManager.verifyPassword(psw);
                        if (verifyCode == 0 && mActivity.checkChannel.equals("fromMain")) {
                            Intent intent = new Intent();
                            intent.setAction("com.weldario.app.NOTEBOOK_EDIT");
                            intent.putExtra("DataInfo", mActivity.mDataInfo);
                            intent.putExtra("isNew", false);
                            intent.setPackage(mActivity.getPackageName());
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        } else {
                            errorNotice(verifyCode);
                        }
                    }
                    break;
            }

        }

        @Override
        public void onInputFinish(String psw) {

        }
    }

    private void setCreate(String psw) {
        boolean isSuccess;
        // First full entry: remember it in mFirstPwd, ask for it again and clear the pad.
        if (psw.length() == 6 && isFirst) {
            mActivity.notices.setText(mActivity.getResources().getString(R.string.please_record_notebook_password_once_more));
            mActivity.password_view.clearPasswordDelay(200, mActivity);
            isFirst = false;
            mActivity.mFirstPwd = psw;
        } else if (psw.length() == 6 && !isFirst) {
            // Second full entry must equal the first.
            if (psw.equals(mActivity.mFirstPwd)) {
                Log.d("SetNotebookPasswordAct", "password set success");
                // If saving reports false, the failure is only logged and the screen stays open.
                isSuccess = NotebookManager.setPassword(psw);
                if (isSuccess) {
                    Log.d("SetNotebookPasswordAct", "password set success");
                    ToastUtil.makeText(mActivity, R.string.set_success);
                    mActivity.finish();
                } else {
                    Log.d("SetNotebookPasswordAct", "undefined error");
                }
            } else {
                Log.d("SetNotebookPasswordAct", "password doesn't match the previous one, try again!");
                Animation shakeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shake);
                mActivity.password_view.startAnimation(shakeAnimation);
                mActivity.error_notices.setVisibility(View.VISIBLE);
                mActivity.error_notices.setText(mActivity.getResources().getString(R.string.notebook_password_not_match));
                mActivity.notices.setText(mActivity.getResources().getString(R.string.please_record_notebook_password));
                // A mismatch returns to the first step, so both entries must be typed again.
                isFirst = true;
                mActivity.password_view.clearPasswordDelay(200, mActivity);
            }
        }
    }

    public void errorNotice(int verifyCode) {

        String errorMsg;
        // Lockout from 5 failures on.
        if (verifyCode > 4) {

            ToastUtil.makeText(mActivity, R.string.five_error_times);
            //清空笔记本密码
            NotebookManager.setPassword("");
            // Reads the current user's id before swapUser, so the count is reset for that account.
            NotebookManager.resetErrorCount(UserManager.getInstance().getUserInfo().userid);
            //登录自己
            UserManager.getInstance().swapUser(CommUtils.getDeviceId(), false);
            //通知需要去刷新数据
            YinjiApplication.should_load_note_book_again = true;
            YinjiApplication.should_load_story_again = true;
            YinjiApplication.should_load_collect_book_again = true;
            YinjiApplication.should_load_short_cut_again = true;
            YinjiApplication.should_change_ui_if_notebook_pwd_error = true;
            //去登陆界面
            reLogin();
        }
        // Also runs after the lockout branch. Example: verifyCode 3 formats the message with 2,
        // and verifyCode 5 with 0.
        Animation shakeAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.shake);
        mActivity.password_view.startAnimation(shakeAnimation);
        errorMsg = mActivity.getResources().getString(R.string.notebook_password_times, 5 - verifyCode);
        mActivity.error_notices.setVisibility(View.VISIBLE);
        mActivity.error_notices.setText(errorMsg);
    }

    /**
     * The subclass decides where to go after a lockout.
     */
    public abstract void reLogin();
}
