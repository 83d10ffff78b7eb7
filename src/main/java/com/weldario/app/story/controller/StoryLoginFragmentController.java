/*
 * Drives the social-login screen: taps on the WeChat and QQ buttons start each SDK's
 * authorization, and each result reaches processMainHandleMessage as a numbered main-thread
 * message. WeChat comes back through the shared OAuthModel code, which bindOAuthResume submits on
 * the next onResume. QQ comes back through onActivityResult, which stores the openid and token and
 * fetches a unionId over the network (64 or 65); it then reads the QQ profile and submits it.
 * Server login replies become 61 or 62, and 61 swaps the local user before 63 opens the main
 * screen and finishes this activity.
 */
package com.weldario.app.story.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.fragment.StoryLoginFragment;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.Storage;
import com.weldario.app.unit.util.Util;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.entity.OAuthModel;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NetManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.BaseWorker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryLoginFragmentController extends BaseController {
    private static final String TAG = "StoryLoginFragmentController";
    private StoryLoginActivity mActivity;
    private StoryLoginFragment mFragment;
    private OAuthModel mOAuthModel;
    /**
     * Static, so it is shared across controller instances; initData fills it, and loginWx fetches
     * it again if it is still null.
     */
    private static IWXAPI wxApi = null;
    //腾讯qq api接口，用于调用jar包qq接口
    public static Tencent mTencent;
    /**
     * Static, so its value outlives a single controller; loginQq clears it after each login call
     * and BaseUiListener.onCancel clears it as well.
     */
    private static boolean isServerSideLogin = false;
    /**
     * Set only after loginWx sends the auth request, so bindOAuthResume ignores codes on resumes
     * that did not follow a WeChat tap; cleared once the code is submitted.
     */
    private boolean isWxAuthLogin = false;
    public MaterialDialog mMaterialDialog;
    /**
     * Written by message 64 and read by userUIListener when the QQ profile is sent to the server.
     */
    private String unionId;
    /**
     * Filled in onActivityResult before the unionId request starts, so it is already set when
     * userUIListener runs; it stays empty until then.
     */
    private String qqOpenId = "";

    public StoryLoginFragmentController(BaseFragmentActivity act, BaseFragment frag, View currFragView) {
        super(act, frag, currFragView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_wx:
                CommLog.d(TAG, "wx");
                loginWx();
                break;
            //qq登陆
            case R.id.login_qq:
                CommLog.d(TAG, "qq.......");
                loginQq();
                break;
            case R.id.rl_other_way:
                mActivity.changeFragment();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        // These casts throw ClassCastException unless the base fields hold a StoryLoginFragment
        // and a StoryLoginActivity.
        mFragment = (StoryLoginFragment) currFrag;
        mActivity = (StoryLoginActivity) currFragAct;
        // initData is called from here, so the SDK handles are in place once the view is set up.
        initData();
    }

    @Override
    protected void initData() {
        mOAuthModel = OAuthModel.getInstances();
        //腾讯qq api接口，用于调用jar包qq接口
        mTencent = YinjiApplication.getTencentAPI();
        //获取微信登录对象
        wxApi = YinjiApplication.getWXapi();
    }

    @Override
    protected void initEventListener() {
        mFragment.login_wx.setOnClickListener(this);
        mFragment.login_qq.setOnClickListener(this);
        mFragment.rl_other_way.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending WeChat code is looked for only here, when the screen returns to the foreground
        // after loginWx.
        bindOAuthResume();
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            // Server login succeeded and msg.obj is the returned UserInfo. A user with a non-empty
            // userid that needs its stored data updated is swapped on a worker through
            // AsyncTaskUtils, which posts 63 when done. Otherwise the swap happens inline and 63
            // is posted at once.
            case 61:
                CommLog.d(TAG, "login ok...");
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
                // Runs right after the branch above on the main thread, whichever branch was
                // taken.
                UserManager.getInstance().expireNeedUpdateUserInfo();
                break;
            case 62:
                dismissLoadingDialog();
                // msg.obj must be a UserInfo here, because it is cast to read errorMsg.
                CommLog.d(TAG, "login failed" + ((UserInfo) msg.obj).errorMsg);
                break;
            // Final step of every login path: ask for profile data, close the dialog, mark stories
            // for reload, drop the cached Storage.list and open the main screen.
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
                // SINGLE_TOP together with CLEAR_TOP reuses an existing instance of the main
                // activity and clears the activities above it in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(intent);
                mActivity.finish();
                ToastUtil.makeText(mActivity, R.string.login_success);
                UserManager.getInstance().getToken(null);
                break;
            case 64:
                // The local shadows the field and is copied into it so userUIListener can send it.
                // The profile request uses the token that onActivityResult put on mTencent.
                String unionId = (String) msg.obj;
                this.unionId = unionId;
                com.tencent.connect.UserInfo userInfo1 = new com.tencent.connect.UserInfo(mActivity, mTencent.getQQToken());
                userInfo1.getUserInfo(userUIListener);
                break;
            // The unionId request failed; the QQ login stops here with a toast only.
            case 65:
                ToastUtil.makeText(mActivity, R.string.union_id_error);
                break;
        }
    }
    /**
     * Receives the QQ profile requested by message 64 and sends its text, with qqOpenId and
     * unionId, to the server as a "qq" OAuth login; the result arrives as 61 or 62.
     */
    IUiListener userUIListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                return;
            }
            try {
                showLoadingDialog(R.string.being_login);
                String oAuthDataStr = response.toString();
                String android_package_name = mActivity.getPackageName();
                UserManager.loginOAuth(oAuthDataStr, "qq", qqOpenId, unionId, android_package_name, new ICallBack() {
                    @Override
                    public void onSuccess(Object... msg) {
                        sendMainHandlerMessage(61, msg[0]);
                    }

                    @Override
                    public void onFailed(Object... msg) {
                        sendMainHandlerMessage(62, msg[0]);
                    }
                });
            } catch (Exception e) {

            }
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    };

    /*
    *微信登录需再次确认是否成功
    * */
    private void bindOAuthResume() {
        // Goes ahead only when the shared OAuthModel holds a WeChat code and this controller
        // started a WeChat login. The flag is cleared before the request, so a later resume cannot
        // submit the code twice.
        if (!mOAuthModel.WXEntryOAuthCode.isEmpty() && mOAuthModel.WXEntryOAuthCode.length() > 0 && isWxAuthLogin == true) {
            showLoadingDialog(R.string.being_login);
            isWxAuthLogin = false;
            // For example, the code abc123 becomes {"code":"abc123"}, and the code is inserted
            // exactly as stored.
            String oAuthDataStr = "{\"code\":\"" + mOAuthModel.WXEntryOAuthCode + "\"}";
            String android_package_name = mActivity.getPackageName();
            UserManager.loginOAuth(oAuthDataStr, "wx", "", "", android_package_name, new ICallBack() {
                @Override
                public void onSuccess(Object... msg) {
                    sendMainHandlerMessage(61, msg[0]);
                }

                @Override
                public void onFailed(Object... msg) {
                    sendMainHandlerMessage(62, msg[0]);
                }
            });
            // The shared code is cleared once the request has started, so the same code is not
            // used for a second login.
            mOAuthModel.WXEntryOAuthCode = "";
        }
    }

    /*
   *微信登陆
   * */
    private void loginWx() {
        //检查是否安装了微信
        if (null == wxApi) {
            wxApi = YinjiApplication.getWXapi();
        }
        // With no API object, or with WeChat not installed, only a toast is shown and
        // isWxAuthLogin stays unchanged.
        if (null != wxApi && wxApi.isWXAppInstalled()) {
            // This dialog is kept in mMaterialDialog; showLoadingDialog later replaces that
            // reference with its own dialog.
            mMaterialDialog = new MaterialDialog.Builder(mActivity).content(mActivity.getResources().getString(R.string.login_transfer)).progress(true, 0).show();
            final SendAuth.Req req = new SendAuth.Req(new Bundle());
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk";
            wxApi.sendReq(req);
            isWxAuthLogin = true;
        } else {
            ToastUtil.makeText(mActivity, mActivity.getResources().getString(R.string.wx_not_install));
        }
    }

    /*
    *qq登陆
    * */
    private void loginQq() {
        //检查是否安装了qq。。。。。。。。。
        if (CommUtils.isQQClientAvailable(mActivity) == false) {
            ToastUtil.makeText(mActivity, R.string.OAuth_qq_is_not_install);
            return;
        }
        // With no valid session, the QQ login starts from the fragment and its result comes back
        // through onActivityResult.
        if (!mTencent.isSessionValid()) {
            mTencent.login(mFragment, "all", loginListener);
            isServerSideLogin = false;
            Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
        } else {
            if (isServerSideLogin) { // Server-side 模式的登陆, 先退出，再进行SSO登陆
                mTencent.logout(mActivity);
                mTencent.login(mFragment, "all", loginListener);
                isServerSideLogin = false;
                Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
                return;
            }
            // A valid session that is not server-side is only logged out here; no new login starts
            // on this tap.
            mTencent.logout(mActivity);
        }
    }

    /**
     * Receives the login response from the SDK result calls in onActivityResult and passes it to
     * initOpenidAndToken.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
            initOpenidAndToken(values);
        }
    };

    /**
     * Stores the token and openid on the shared Tencent handle only when access_token, expires_in
     * and openid are all present and non-empty. A missing key makes getString throw JSONException,
     * which is caught and leaves the handle unchanged.
     */
    public static void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with request code 11101 is handled. data must then be non-null,
        // because its key_response extra is parsed as JSON.
        if (requestCode == 11101 && resultCode == Activity.RESULT_OK) {
            String key_response = data.getStringExtra("key_response");
            JSONObject object = null;
            try {
                object = new JSONObject(key_response);
                // Stored before the SDK result calls, so the later profile submission can send it.
                qqOpenId = object.getString("openid");
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
                Tencent.handleResultData(data, loginListener);
                // Read only after both SDK result calls, which hand the response to loginListener
                // so it can store the token first.
                String accessToken = mTencent.getAccessToken();
                getTencentUnionIdAndLogin(accessToken);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * 用QQ的AccessToken获取unionId并登陆服务器
    * */
    private void getTencentUnionIdAndLogin(String accessToken) {
        // Success posts 64 with the unionId as a String; failure posts 65 with no object.
        NetManager.getTencentUnionID(accessToken, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                String unionId = (String) msg[0];
                sendMainHandlerMessage(64, unionId);
            }

            @Override
            public void onFailed(Object... msg) {
                sendMainHandlerMessage(65, null);
            }
        });
    }

    public void showLoadingDialog(int id_res) {
        // Each call builds a new indeterminate progress dialog and overwrites mMaterialDialog with
        // it.
        mMaterialDialog = new MaterialDialog.Builder(mActivity).title(R.string.please_wait_a_moment).content(mActivity.getResources().getString(id_res)).progress(true, 0).show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog is held or the dialog is already hidden; the field is
        // cleared only after a dismiss.
        if (null != mMaterialDialog && mMaterialDialog.isShowing()) {
            mMaterialDialog.dismiss();
            mMaterialDialog = null;
        }
    }

    /**
     * Base QQ listener that drops null and empty JSON responses before calling doComplete, which
     * subclasses override. Errors and cancels show a toast and close the dialog held by Util.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (null == response) {
                return;
            }
            // Any non-null response must be a JSONObject, or this cast throws ClassCastException.
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                return;
            }

            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Util.toastMessage(mActivity, "onError: " + e.errorDetail);
            Util.dismissDialog();
        }

        @Override
        public void onCancel() {
            Util.toastMessage(mActivity, "onCancel: ");
            Util.dismissDialog();
            if (isServerSideLogin) {
                isServerSideLogin = false;
            }
        }
    }

}
