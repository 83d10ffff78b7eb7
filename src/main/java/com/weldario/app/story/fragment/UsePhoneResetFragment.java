/*
 * Runs a reset-password screen: the user enters a phone number, requests an SMS code, types the
 * code and a new password, and then submits. Three text watchers update the validity flags and the
 * notice line, and each one ends by calling checkCanBind, which sets isCanBind and the submit
 * button's background. Network callbacks never touch views. They post message codes through
 * sendMainHandlerMessage, and processMainHandleMessage handles those codes. A successful reset
 * triggers a login with the new password, and a successful login then reopens the main screen.
 */
package com.weldario.app.story.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.ResetPasswordActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.util.ValidatorUtil;
import com.weldario.app.unit.view.VerifyCodeView;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.UserManager;

public class UsePhoneResetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Written only by PhoneTextChange: true when the field holds exactly 11 characters and
     * ValidatorUtil.isMobile accepts them.
     */
    public boolean isPhoneNumOk = false;
    /**
     * Written only by PasswordTextChange: true for a non-empty password of 6 to 32 characters that
     * CommUtils.isHasChar rejects.
     */
    public boolean isPasswordOk = false;

    public ImageView phone_icon, pass_code_icon;
    public ImageView password_icon;
    public EditText et_phone_number;
    public EditText et_pass_code;
    public EditText et_password;
    public VerifyCodeView verify_code_view;
    public RelativeLayout submit;
    public TextView tv_msg_notices;
    public ImageView iv_password_eye;  //眼睛

    /**
     * Written only by checkCanBind, and doSubmit sends nothing while it is false.
     */
    public boolean isCanBind = false;

    /**
     * Codes for the reset and SMS callbacks. The login result comes back as the literal codes 61
     * and 62, so those two numbers must stay distinct from these four.
     */
    private static final int FIND_SUCCESS = 65;
    private static final int FIND_FAILED = 66;
    private static final int SEND_SUCCESS = 67;
    private static final int SEND_FAILED = 68;

    /**
     * False at start and flipped by each changePwdEyesMode call; when true, the password is shown
     * as visible text.
     */
    private boolean eyesMode = false;
    private ResetPasswordActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // ResetPasswordActivity.
        mActivity = (ResetPasswordActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_use_phone, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, because the listeners wired in initListener dereference the
        // view fields it assigns.
        initView(view);
        initListener();
    }

    private void initView(View v) {
        et_phone_number = (EditText) v.findViewById(R.id.et_phone_number);
        et_pass_code = (EditText) v.findViewById(R.id.et_pass_code);
        verify_code_view = (VerifyCodeView) v.findViewById(R.id.verify_code_view);
        submit = (RelativeLayout) v.findViewById(R.id.submit);
        phone_icon = (ImageView) v.findViewById(R.id.phone_icon);
        pass_code_icon = (ImageView) v.findViewById(R.id.pass_code_icon);
        et_password = (EditText) v.findViewById(R.id.et_password);
        password_icon = (ImageView) v.findViewById(R.id.password_icon);
        tv_msg_notices = (TextView) v.findViewById(R.id.tv_msg_notices);
        iv_password_eye = (ImageView) v.findViewById(R.id.iv_password_eye);//眼睛

    }

    private void initListener() {
        //手机号
        et_phone_number.addTextChangedListener(new PhoneTextChange());
        verify_code_view.setOnClickListener(this);
        // setOnClickListener makes a view clickable, so this call has to come after it to keep the
        // code button disabled at first.
        verify_code_view.setClickable(false);
        submit.setOnClickListener(this);
        et_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each focus listener swaps its field's icon between a highlighted image while
                    // focused and a grey or normal image otherwise.
                    phone_icon.setImageResource(R.mipmap.icon_story_phone_red);
                } else {
                    phone_icon.setImageResource(R.mipmap.icon_story_phone_grey);
                }
            }
        });
        //验证码
        et_pass_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pass_code_icon.setImageResource(R.mipmap.icon_story_shield_red);
                } else {
                    pass_code_icon.setImageResource(R.mipmap.icon_story_shield_grey);
                }
            }
        });
        et_pass_code.addTextChangedListener(new VerifyCodeInputTextWatcher());
        //密码
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    password_icon.setImageResource(R.mipmap.icon_story_pwd_high_light);
                } else {
                    password_icon.setImageResource(R.mipmap.icon_story_pwd_normal);
                }
            }
        });
        et_password.addTextChangedListener(new PasswordTextChange());
        //眼睛
        iv_password_eye.setOnClickListener(this);
    }

    @Override
    public void onSelected() {

    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        // Runs on the main thread, so every view update driven by a network callback happens here.
        switch (msg.what) {
            case FIND_SUCCESS: {
                ToastUtil.makeText(mActivity, R.string.modify_success);
                final UserInfo user = new UserInfo();
                // Rebuilds the credentials from the current fields: the trimmed phone number as
                // login name and the MD5 of the trimmed password, matching the hash that was sent
                // in doSubmit.
                user.loginname = et_phone_number.getText().toString().trim();
                user.password = CommUtils.md5(et_password.getText().toString().trim());
                UserManager.login(user, new ICallBack() {
                    @Override
                    public void onSuccess(Object... msg) {
                        // Passes the locally built user object to the 61 branch, which reads its
                        // userid after login.
                        sendMainHandlerMessage(61, user);
                    }

                    @Override
                    public void onFailed(Object... msg) {
                        // Case 62 casts this payload to UserInfo, so the login failure callback
                        // has to supply a UserInfo as its first argument.
                        sendMainHandlerMessage(62, msg[0]);
                    }
                });
            }
            break;
            case FIND_FAILED: {
                // Both failure branches cast msg.obj to String, so their callbacks must pass a
                // String as the first argument.
                tv_msg_notices.setText((String) msg.obj);
            }
            break;
            case SEND_SUCCESS: {
                // The code view goes to status 4 once the SMS request succeeds; status 3 was set
                // when the request started.
                verify_code_view.setStatus(4);
            }
            break;
            case SEND_FAILED: {
                tv_msg_notices.setText((String) msg.obj);
            }
            break;
            case 62: {
                tv_msg_notices.setText(((UserInfo) msg.obj).errorMsg);
            }
            break;
            case 61:
                UserInfo u = (UserInfo) msg.obj;
                // Switches the session to the logged-in user, then sets the application flags so
                // the notebook, story and background data are reloaded.
                UserManager.getInstance().swapUser(u.userid, false);
                YinjiApplication.should_load_note_book_again = true;
                YinjiApplication.should_load_story_again = true;
                YinjiApplication.should_change_background = true;
                // Closes the reset activity and starts the main action with CLEAR_TOP and
                // SINGLE_TOP, so an existing main activity is brought to the front instead of a
                // new one being stacked on it.
                mActivity.finish();
                Intent intent = new Intent();
                intent.setAction(YinjiApplication.getmMainAction());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                UserManager.getInstance().getToken(null);
                break;
            default:
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_code_view:
                String phoneNum = et_phone_number.getText().toString().trim();
                // Only the trimmed length is checked here, not isPhoneNumOk, so any 11-character
                // entry sends a request.
                if (phoneNum.length() == 11) {
                    // Status 3 is set before the asynchronous request begins.
                    verify_code_view.setStatus(3);
                    UserManager.sendSetPasswordBySms(UserManager.getInstance().getUserInfo(), phoneNum, new ICallBack() {
                        @Override
                        public void onSuccess(Object... msg) {
                            sendMainHandlerMessage(SEND_SUCCESS, 0);
                        }

                        @Override
                        public void onFailed(Object... msg) {
                            sendMainHandlerMessage(SEND_FAILED, msg[0]);
                        }
                    });
                }
                break;
            case R.id.iv_password_eye:
                changePwdEyesMode();
                break;
            case R.id.submit:
                doSubmit();
                break;
        }
    }

    /**
     * 提交
     */
    private void doSubmit() {
        // A tap is ignored unless checkCanBind last enabled the button. The two inner checks
        // repeat the same flags and show their messages when a flag is false.
        if (isCanBind) {
            if (!isPhoneNumOk) {
                tv_msg_notices.setText(mActivity.getString(R.string.phone_number_is_not_correct));
            }
            else if (!isPasswordOk) {
                tv_msg_notices.setText(mActivity.getString(R.string.password_can_not_include_ch_char));
            }
            else {
                final String phoneNumber = et_phone_number.getText().toString().trim();
                String code = et_pass_code.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                // The same MD5 hash of the trimmed password is passed for both password arguments.
                UserManager.SetPasswordBySms(UserManager.getInstance().getUserInfo(), phoneNumber, code, CommUtils.md5(password), CommUtils.md5(password), new ICallBack() {
                    @Override
                    public void onSuccess(Object... msg) {
                        sendMainHandlerMessage(FIND_SUCCESS, 0);
                    }

                    @Override
                    public void onFailed(Object... msg) {
                        sendMainHandlerMessage(FIND_FAILED, msg[0]);
                    }
                });
            }
        }
    }

    /**
     * 判断是否可以定亮
     */
    private void checkCanBind() {
        // The code field only needs at least 4 characters after trimming. For example, "123" keeps
        // the button dim and "1234" lights it, provided both flags are true.
        if (et_pass_code.getText().toString().trim().length() >= 4 && isPhoneNumOk && isPasswordOk) {
            submit.setBackgroundResource(R.drawable.shape_story_common_border_bright_red);
            isCanBind = true;
        } else {
            submit.setBackgroundResource(R.drawable.shape_story_common_border_light_red);
            isCanBind = false;
        }
    }

    /**
     * 改变密码显示方式
     */
    public void changePwdEyesMode() {
        // The branch follows the state before the toggle: if the password is currently visible it
        // is hidden again, otherwise it is shown.
        if (eyesMode) {
            iv_password_eye.setImageResource(R.mipmap.icon_story_password_hidden);
            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            iv_password_eye.setImageResource(R.mipmap.icon_story_password_higt_light);
            et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Changing the input type moves the cursor back to the start, so this puts it after the
        // last character.
        et_password.setSelection(et_password.getText().length());
        eyesMode = !eyesMode;
    }

    //手机号
    private class PhoneTextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty field resets the code view to status 1 and prompts for a number.
            if (s.length() == 0) {
                isPhoneNumOk = false;
                tv_msg_notices.setText(mActivity.getResources().getString(R.string.input_phone_number));
                verify_code_view.setStatus(1);
            } else if (s.length() == 11 && ValidatorUtil.isMobile(s.toString())) {
                isPhoneNumOk = true;
                tv_msg_notices.setText("");
                // Status 2 is set only here. The invalid branch below leaves the status unchanged,
                // so shortening a valid number from 11 to 10 characters keeps status 2 while
                // isPhoneNumOk becomes false.
                verify_code_view.setStatus(2);
            } else {
                isPhoneNumOk = false;
                tv_msg_notices.setText(mActivity.getResources().getString(R.string.please_enter_the_correct_phone_number));
            }
            checkCanBind();
        }
    }

    private class PasswordTextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks run in this order: empty, then the isHasChar test, then length. The rejection
            // message therefore takes priority over the length message.
            if (s.toString().isEmpty()) {
                tv_msg_notices.setText(mActivity.getResources().getString(R.string.input_password));
                isPasswordOk = false;
            }
            else if (CommUtils.isHasChar(s.toString())) {
                tv_msg_notices.setText(mActivity.getResources().getString(R.string.password_can_not_include_ch_char));
                isPasswordOk = false;
            }
            else if (s.length() >= 6 && s.length() <= 32) {
                tv_msg_notices.setText("");
                isPasswordOk = true;
            } else {
                tv_msg_notices.setText(mActivity.getResources().getString(R.string.password_length_limit));
                isPasswordOk = false;
            }
            checkCanBind();
        }
    }

    private class VerifyCodeInputTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Code input sets no flag of its own. checkCanBind reads the code length directly, so
            // each edit only needs a recheck.
            checkCanBind();
        }
    }
}
