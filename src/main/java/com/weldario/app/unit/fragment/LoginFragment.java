/*
 * Login screen fragment for LoginRegisterActivity. onViewCreated looks up the views, wires focus
 * and text listeners that toggle erase icons and hints, hides third-party login rows for missing
 * clients, and hands the fragment to a LoginFragmentController. A second controller with the same
 * class name under the app's package is added by reflection. The public view fields and methods
 * let code holding this fragment reach the inputs. That includes checkUserName and checkPassword,
 * which write one shared message line and border colours, the password-visibility toggle and the
 * loading dialog.
 */
package com.weldario.app.unit.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.LoginRegisterActivity;
import com.weldario.app.unit.activity.ReFindPasswordActivity;
import com.weldario.app.unit.controller.LoginFragmentController;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;

import java.lang.reflect.Constructor;

/**

 注册页面登录控制类
 */
public class LoginFragment extends BaseFragment {
    /**
     * Cast in onCreate, so the fragment must be hosted by a LoginRegisterActivity or a
     * ClassCastException follows.
     */
    private LoginRegisterActivity activity;
    public TextView tv_login, tv_forget_pwd, tv_yin_ji;
    // 用户密码
    public EditText et_username, et_pwd;
    // 用户提示
    public TextView tv_msg_notices;
    // 用户密码
    public ImageView iv_erase_username, iv_password_erase, iv_pwd_eye;

    public ImageView iv_logo_frg_login;

    public RelativeLayout rl_username_login, rl_pwd_login;

    public RelativeLayout rl_login_wx, rl_login_qq, rl_login_wb;// 三方登录

    // 三方登录图标
    public ImageView login_qq, login_wx, login_wb;
    public TextView mTokenText;
    public LinearLayout ll_content_parent, layout_other_platform;

    public MaterialDialog materialDialog; // dialog

    /**
     * Hold the results of the most recent checkUserName and checkPassword calls.
     */
    private boolean isUserNameOk, isPwdOk;


    // 三方登录请求
    private static final int AUTHORIZE_QQ = 102;
    private static final int AUTHORIZE_WB = 103;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (LoginRegisterActivity) getActivity();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against the
        // container.
        return inflater.inflate(R.layout.frg_login_unit, null);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 登录按钮
        tv_login = (TextView) view.findViewById(R.id.tv_login);
        // 忘记密码
        tv_forget_pwd = (TextView) view.findViewById(R.id.tv_forget_pwd);

        // setFlags replaces all paint flags with just the underline, which is why anti-aliasing is
        // switched back on right after.
        tv_forget_pwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);// 下划线
        tv_forget_pwd.getPaint().setAntiAlias(true);// 抗锯齿

        // 用户名输入框
        rl_username_login = (RelativeLayout) view.findViewById(R.id.rl_username_login);
        // 密码输入框
        rl_pwd_login = (RelativeLayout) view.findViewById(R.id.rl_pwd_login);
        // 清空用户输入
        iv_erase_username = (ImageView) view.findViewById(R.id.iv_erase_username);
        // 密码明暗文
        iv_pwd_eye = (ImageView) view.findViewById(R.id.iv_pwd_eye);
        // 清空密码输入
        iv_password_erase = (ImageView) view.findViewById(R.id.iv_password_erase);
        //用户名输入框
        et_username = (EditText) view.findViewById(R.id.et_username);
        //密码输入框
        et_pwd = (EditText) view.findViewById(R.id.et_pwd);

        // While the password box has focus, its hint is cleared and the erase icon shown; on blur
        // both are restored.
        et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    et_pwd.setHint("");
                    iv_password_erase.setVisibility(View.VISIBLE);
                } else {
                    et_pwd.setHint(getResources().getString(R.string.password_hint));
                    iv_password_erase.setVisibility(View.INVISIBLE);
                }
            }
        });

        // 用户名输入监听
        et_username.addTextChangedListener(new UserNameInputListener());
        // 获取焦点处理
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The erase icon shows only for non-empty text, but losing focus hides it regardless
            // and puts the account hint back.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String str = et_username.getText().toString();
                if (str.isEmpty()) {
                    iv_erase_username.setVisibility(View.GONE);
                    rl_username_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
                } else {
                    iv_erase_username.setVisibility(View.VISIBLE);
                }
                if (!hasFocus) {
                    iv_erase_username.setVisibility(View.GONE);
                    et_username.setHint(getResources().getString(R.string.account_hint));
                } else {
                    et_username.setHint("");
                }
            }
        });

        // 用户提示
        tv_msg_notices = (TextView) view.findViewById(R.id.tv_msg_notices);
        tv_yin_ji = (TextView) view.findViewById(R.id.tv_yin_ji);

        ll_content_parent = (LinearLayout) view.findViewById(R.id.ll_content_parent);

        // logo
        iv_logo_frg_login = (ImageView) view.findViewById(R.id.iv_logo_frg_login);
        // 三方登录图标
        login_wx = (ImageView) view.findViewById(R.id.login_wx);
        login_qq = (ImageView) view.findViewById(R.id.login_qq);
        login_wb = (ImageView) view.findViewById(R.id.login_wb);
        // 显示用户登录Token
        mTokenText = (TextView) view.findViewById(R.id.tv_sina_token);
        // 三方登录父RelativeLayout
        rl_login_wx = (RelativeLayout) view.findViewById(R.id.rl_login_wx);
        rl_login_qq = (RelativeLayout) view.findViewById(R.id.rl_login_qq);
        rl_login_wb = (RelativeLayout) view.findViewById(R.id.rl_login_wb);
        layout_other_platform = (LinearLayout) view.findViewById(R.id.layout_other_platform);

        /**
         * 是否显示QQ wx 登录
         */
        renderView();// 渲染View

        // 注册页面登录逻辑控制类
        baseController = new LoginFragmentController(activity, this, view);
        String packageName = activity.getPackageName();
        if (!packageName.equals("")) {
            try {
                // Builds "<packageName>.controller.LoginFragmentController", e.g.
                // "com.example.app.controller.LoginFragmentController". The class needs a public
                // (LoginRegisterActivity, LoginFragment, View) constructor; otherwise the
                // exception is printed and no extra controller is added.
                Class<?> clazz = Class.forName(packageName.concat(".controller.LoginFragmentController"));
                Constructor<?> constructor = clazz.getConstructor(LoginRegisterActivity.class, LoginFragment.class, View.class);
                Object instance = constructor.newInstance(activity, this, view);
                otherControllers.add((BaseController) instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 密码明暗文
    private boolean eyesMode = false;

    /**
     * Trims the input before checking. Empty fails with a blue border, text that
     * CommUtils.isHasChar flags fails with a red border, and anything else clears the message. The
     * erase icon is shown whenever the text is non-empty.
     */
    public boolean checkUserName() {
        String username = et_username.getText().toString().trim();
        if (username.isEmpty()) {
            tv_msg_notices.setText("用户名不能为空。");
            isUserNameOk = false;
            rl_username_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
        } else {
            iv_erase_username.setVisibility(View.VISIBLE);
            if (CommUtils.isHasChar(username)) {
                tv_msg_notices.setText("用户名不能包含中文字符!");
                isUserNameOk = false;
                rl_username_login.setBackgroundResource(R.drawable.shape_corner_red_error);
            } else {
                tv_msg_notices.setText("");
                isUserNameOk = true;
                rl_username_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
            }
        }
        return isUserNameOk;
    }

    /**
     * Checks in order: empty, then isHasChar, then a length of 6 to 32 inclusive on the trimmed
     * text. For example, "abc12" (5) fails with the length message and a red border, while
     * "abc123" passes. All checks share tv_msg_notices, so the last check run decides the message
     * shown.
     */
    public boolean checkPassword() {
        // 验证密码
        String password = et_pwd.getText().toString().trim();
        if (password.isEmpty()) {
            tv_msg_notices.setText(getResources().getString(R.string.password_can_not_be_null));
            isPwdOk = false;
            rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
        } else {
            if (CommUtils.isHasChar(password)) {
                tv_msg_notices.setText(getResources().getString(R.string.password_can_not_include_ch_char));
                isPwdOk = false;
                rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_red_error);
            } else {
                if (password.length() < 6 || password.length() > 32) {
                    tv_msg_notices.setText(getResources().getString(R.string.password_length_limit));
                    isPwdOk = false;
                    rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_red_error);
                } else {
                    isPwdOk = true;
                    rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
                    tv_msg_notices.setText("");
                }
            }
        }
        return isPwdOk;
    }


    class UserNameInputListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reads the field rather than the Editable argument; both hold the same text.
            String str = et_username.getText().toString();
            if (str.isEmpty()) {
                iv_erase_username.setVisibility(View.GONE);
                rl_username_login.setBackgroundResource(R.drawable.shape_corner_blue_default);
            } else {
                iv_erase_username.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 更改明暗文模式
     */
    public void changePwdEyesMode() {
        // true means plain text is currently shown, so this branch masks the password; the else
        // branch reveals it.
        if (eyesMode) {
            iv_pwd_eye.setImageResource(R.mipmap.btn_password_hidden);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);  //暗文
        } else {
            iv_pwd_eye.setImageResource(R.mipmap.btn_password_display);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);   //明文
        }
        // Puts the cursor back at the end of the text after the input type change.
        et_pwd.setSelection(et_pwd.getText().length());
        eyesMode = !eyesMode;
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
    }


    /**
     * 选择找回密码方式
     */
    private void chooseTheWayToReFindPassword() {

        final Intent intent = new Intent(activity, ReFindPasswordActivity.class);

        final Dialog dialog = new Dialog(activity);
        // 去掉默认的标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        View findPwdDialogView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_find_pwd_selector, null);//找回方法的对话框
        //手机找回
        findPwdDialogView.findViewById(R.id.tv_phone_re_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                intent.putExtra("openState", "phoneReFind");
                startActivity(intent);
            }
        });
        //邮箱找回
        findPwdDialogView.findViewById(R.id.tv_email_re_find).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                intent.putExtra("openState", "emailReFind");
                startActivity(intent);
            }
        });

        //取消
        findPwdDialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(findPwdDialogView);
        dialog.show();

    }


    @Override
    public void onSelected() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // 渲染View
    private void renderView() {
        // 判断是否安装mobileQQ
        boolean avilible_QQ = CommUtils.isQQClientAvailable(activity);

        // 判断是否安装微信
        boolean avilible_weixin = CommUtils.isWeixinAvilible(activity);

        // 未安装qq 微信 隐藏图标
        if (!avilible_QQ) {
            rl_login_qq.setVisibility(View.GONE);
        }

        if (!avilible_weixin) {
            rl_login_wx.setVisibility(View.GONE);
        }
        // 未安装qq 微信 隐藏提示
        if (!avilible_QQ && !avilible_weixin) {
            layout_other_platform.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showLoadingDialog(int resId) {
        // Each call builds a new indeterminate progress dialog and overwrites materialDialog, so
        // dismissLoadingDialog reaches only the latest one.
        materialDialog = new MaterialDialog.Builder(activity)
                .title(R.string.please_wait_a_moment)
                .content(activity.getResources().getString(resId))
                .progress(true, 0).show();
    }

    public void dismissLoadingDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
            // Nulling the field makes a second dismiss call do nothing.
            materialDialog = null;
        }
    }

}
