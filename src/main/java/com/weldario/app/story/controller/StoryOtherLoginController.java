/*
 * Handles the username-and-password login screen. The clear buttons empty their fields, back
 * leaves the screen, forgot-password opens ResetPasswordActivity, and the login button validates
 * input before calling UserManager.login. Results arrive as main-thread messages: 61 swaps the
 * local user, 62 shows the error under the form, and 63 refreshes shared state, opens the main
 * screen and finishes the login activity. The loading dialog shown before the request is dismissed
 * on 62 or 63.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.ResetPasswordActivity;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.fragment.StoryOtherLoginFragment;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.Storage;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.BaseWorker;

public class StoryOtherLoginController extends BaseController{
    StoryLoginActivity mActivity;
    StoryOtherLoginFragment mFragment;
    /**
     * Holds only the latest dialog made by showLoadingDialog; dismissLoadingDialog clears it.
     */
    public MaterialDialog materialDialog;

    public StoryOtherLoginController(BaseFragmentActivity act, BaseFragment frag, View currFragView) {
        super(act, frag, currFragView);
    }

    @Override
    protected void initView() {
        // These casts throw ClassCastException unless the base fields hold a StoryLoginActivity
        // and a StoryOtherLoginFragment.
        mActivity = (StoryLoginActivity) currFragAct;
        mFragment = (StoryOtherLoginFragment) currFrag;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {
        mFragment.tv_login.setOnClickListener(this);
        mFragment.iv_back.setOnClickListener(this);
        mFragment.tv_forget_password.setOnClickListener(this);
        mFragment.iv_erase_username.setOnClickListener(this);
        mFragment.iv_password_erase.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                mActivity.onBackPressed();
                break;
            case R.id.iv_erase_username:
                mFragment.et_username.setText("");
                break;
            case R.id.iv_password_erase:
                mFragment.et_pwd.setText("");
                break;
            case R.id.tv_login:
                checkLogin();
                break;
            case R.id.tv_forget_password:
                forgotPassword();
                break;
        }
    }

    /**
     * Because of &&, checkPassword runs only after checkUserName passes. With no connection the
     * error shows in tv_msg_notices and no request is made. Otherwise the notice is cleared and
     * the keyboard hidden before the request.
     */
    public void checkLogin() {
        if (mFragment.checkUserName() && mFragment.checkPassword()) {
            if (CommUtils.hasInternet() == false) {
                mFragment.tv_msg_notices.setText(mActivity.getResources().getString(R.string.net_error));
            } else {
                mFragment.tv_msg_notices.setText("");
                CommUtils.hintKbTwo(mFragment.et_username);
                doLogin();
            }
        }
    }

    /**
     * 登录
     */
    private void doLogin() {
        // The loading dialog is shown before the request so that 62 or 63 can dismiss it.
        UserInfo user = new UserInfo();
        showLoadingDialog(R.string.being_login);
        user.loginname = mFragment.et_username.getText().toString().trim();
        // The password is trimmed and then MD5-hashed before sending; for example "  secret " is
        // hashed as "secret".
        user.password = CommUtils.md5(mFragment.et_pwd.getText().toString().trim());
        UserManager.login(user, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                // Posts the UserInfo built here and passed to login, not the callback argument, so
                // message 61 works on that same object.
                sendMainHandlerMessage(61, user);
            }

            @Override
            public void onFailed(Object... msg) {
                // The first failure argument must be a UserInfo, because case 62 casts it to read
                // errorMsg.
                sendMainHandlerMessage(62, msg[0]);
            }
        });
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            // A user with a non-empty userid that needs a data update is swapped on a worker,
            // which posts 63 when done. Otherwise the swap happens inline and 63 is posted at
            // once.
            case 61:
                CommLog.d( "login ok...");
                final UserInfo user = (UserInfo) msg.obj;
                if (user.userid != null && !user.userid.isEmpty() && UserManager.getInstance().isNeedUpdateUserInfo(user)) {
                    ToastUtil.makeText(mActivity, "数据正在升级,请稍后...");

                    AsyncTaskUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            UserManager.getInstance().swapUserToUserId(user);
                            sendMainHandlerMessage(63, user);
                        }
                    });

                } else {
                    UserManager.getInstance().swapUser(user.userid, false);
                    sendMainHandlerMessage(63, user);
                }
                UserManager.getInstance().expireNeedUpdateUserInfo();
                break;
            case 62:
                dismissLoadingDialog();
                // The server's error text replaces any earlier notice under the form.
                mFragment.tv_msg_notices.setText(((UserInfo) msg.obj).errorMsg);
                break;
            // Asks for profile data, clears the cached Storage.list and flags stories for reload.
            // It then returns to the main activity with SINGLE_TOP and CLEAR_TOP and finishes this
            // one.
            case 63:
                UserInfo userInfo = (UserInfo) msg.obj;
                //pull data
                BaseWorker.broadcastPullProfileData(userInfo.userid);
                dismissLoadingDialog();
                //重新加载
                YinjiApplication.should_load_story_again = true;
                if (Storage.list != null) {
                    Storage.list = null;
                }
                DataManager.updateDataForNewVersion();
                Intent intent = new Intent();
                intent.setAction(YinjiApplication.getmMainAction());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                mActivity.finish();
                ToastUtil.makeText(mActivity, "登录成功!");
                UserManager.getInstance().getToken(null);
                break;
        }
    }
    public void showLoadingDialog(int id_res) {
        // Each call replaces materialDialog with a new indeterminate progress dialog.
        materialDialog = new MaterialDialog.Builder(mActivity).title(R.string.please_wait_a_moment).content(mActivity.getResources().getString(id_res)).progress(true, 0).show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog is held or it is hidden; the field is cleared only after a
        // dismiss.
        if (null != materialDialog && materialDialog.isShowing()) {
            materialDialog.dismiss();
            materialDialog = null;
        }
    }

    /**
     * 忘记密码
     */
    private void forgotPassword() {
        Intent intent = new Intent(mActivity, ResetPasswordActivity.class);
        mActivity.startActivity(intent);
    }
}
