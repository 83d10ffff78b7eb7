/*
 * Shows the alternate account login form and keeps each field's erase icon, hint, field icon and
 * frame border in step with typing and focus. onCreate caches the hosting StoryLoginActivity,
 * onCreateView inflates the layout, and onViewCreated binds the views before passing the activity,
 * this fragment and the root view to a StoryOtherLoginController. Two text watchers and two focus
 * listeners react to input. checkUserName and checkPassword validate when called, write to one
 * shared notice line and turn an invalid field's frame red. Each check returns its verdict and
 * also stores it in a private flag.
 */
package com.weldario.app.story.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.story.R;
import com.weldario.app.story.activity.StoryLoginActivity;
import com.weldario.app.story.controller.StoryOtherLoginController;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;

public class StoryOtherLoginFragment extends BaseFragment {
    /**
     * The views are public fields and stay null until initView binds them in onViewCreated.
     */
    public TextView tv_login, tv_forget_password, tv_msg_notices;
    public EditText et_username, et_pwd;
    public RelativeLayout rl_username_login, rl_pwd_login, logo_frame;
    public ImageView iv_erase_username, iv_password_erase, iv_back, iv_username_icon, iv_pwd_icon;
    public LinearLayout ll_content_parent;
    private StoryLoginActivity mActivity;
    /**
     * These hold the last results of checkUserName and checkPassword; both start false and change
     * only when those checks run.
     */
    private boolean isUserNameOk, isPwdOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because of this cast, only a StoryLoginActivity can host the fragment; any other host
        // throws ClassCastException.
        mActivity = (StoryLoginActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout params from the container are not
        // applied to the root view.
        return inflater.inflate(R.layout.fragment_story_other_login, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        // The controller is built after initView, so every public view field is already bound when
        // it receives this fragment and its root view.
        baseController = new StoryOtherLoginController(mActivity, this, view);
    }

    @Override
    public void onSelected() {

    }

    private void initView(View view) {
        tv_login = (TextView) view.findViewById(R.id.tv_login);
        et_username = (EditText) view.findViewById(R.id.et_username);
        et_pwd = (EditText) view.findViewById(R.id.et_pwd);
        tv_msg_notices = (TextView) view.findViewById(R.id.tv_msg_notices);
        rl_username_login = (RelativeLayout) view.findViewById(R.id.rl_username_login);
        rl_pwd_login = (RelativeLayout) view.findViewById(R.id.rl_pwd_login);
        iv_erase_username = (ImageView) view.findViewById(R.id.iv_erase_username);
        iv_password_erase = (ImageView) view.findViewById(R.id.iv_password_erase);
        // The watcher toggles the erase icon as the text changes, and the focus listener below
        // swaps the hint and icon when focus moves.
        et_username.addTextChangedListener(new UsernameInputListener());
        // This listener uses iv_username_icon, which is looked up further down in initView; that
        // works because focus events only arrive after initView has returned.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String content = et_username.getText().toString();
                if (content.isEmpty()) {
                    iv_erase_username.setVisibility(View.GONE);
                    rl_username_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
                } else {
                    iv_erase_username.setVisibility(View.VISIBLE);
                }
                // Losing focus hides the erase icon even when text remains, so the icon only shows
                // on the focused field; for example, after typing "bob" and tapping the password
                // field, the icon disappears and the normal username icon returns.
                if (!hasFocus) {
                    iv_erase_username.setVisibility(View.GONE);
                    et_username.setHint(getResources().getString(R.string.account_hint));
                    iv_username_icon.setImageResource(R.mipmap.icon_story_username_normal);
                } else {
                    // The hint is cleared while the field has focus and is restored from resources
                    // when focus leaves.
                    et_username.setHint("");
                    iv_username_icon.setImageResource(R.mipmap.icon_story_username_high_light);
                }

            }
        });
        et_pwd.addTextChangedListener(new PasswordTextChange());
        et_pwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String content = et_pwd.getText().toString();
                // Unlike the username listener, an empty password does not reset the frame here;
                // PasswordTextChange does that when the text changes.
                if (content.isEmpty()) {
                    iv_password_erase.setVisibility(View.GONE);
                } else {
                    iv_password_erase.setVisibility(View.VISIBLE);
                }
                if (!hasFocus) {
                    et_pwd.setHint(getResources().getString(R.string.password_hint));
                    iv_password_erase.setVisibility(View.GONE);
                    iv_pwd_icon.setImageResource(R.mipmap.icon_story_pwd_normal);
                } else {
                    et_pwd.setHint("");
                    iv_pwd_icon.setImageResource(R.mipmap.icon_story_pwd_high_light);
                }
            }
        });
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        tv_forget_password = (TextView) view.findViewById(R.id.tv_forget_password);
        iv_username_icon = (ImageView) view.findViewById(R.id.iv_username_icon);
        iv_pwd_icon = (ImageView) view.findViewById(R.id.iv_pwd_icon);
        logo_frame = (RelativeLayout) view.findViewById(R.id.logo_frame);
        ll_content_parent = (LinearLayout) view.findViewById(R.id.ll_content_parent);
    }

    /**
     * Shows the erase icon whenever the username has text. When the text is emptied, it hides the
     * icon and restores the normal frame, which removes any red error frame left by checkUserName.
     */
    class UsernameInputListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String usernameContent = et_username.getText().toString();
            if (usernameContent.isEmpty()) {
                iv_erase_username.setVisibility(View.GONE);
                rl_username_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
            } else {
                iv_erase_username.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * This mirrors UsernameInputListener for the password field and clears a red frame left by
     * checkPassword once the text is emptied.
     */
    public class PasswordTextChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String pwdContent = et_pwd.getText().toString();
            if (pwdContent.isEmpty()) {
                iv_password_erase.setVisibility(View.GONE);
                rl_pwd_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
            } else {
                iv_password_erase.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 校验账号是否合法
     */
    public boolean checkUserName() {
        // Trimming means a value of only spaces counts as empty. An empty name keeps the normal
        // frame and only sets the notice, while a name that CommUtils.isHasChar flags turns the
        // frame red.
        String username = et_username.getText().toString().trim();
        if (username.isEmpty()) {
            tv_msg_notices.setText(getResources().getString(R.string.username_can_not_be_null));
            isUserNameOk = false;
            rl_username_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
        } else {
            if (CommUtils.isHasChar(username)) {
                tv_msg_notices.setText(getResources().getString(R.string.username_can_not_include_ch_char));
                isUserNameOk = false;
                rl_username_login.setBackgroundResource(R.drawable.shape_corner_red_error);
            } else {
                // On success the notice is cleared. Because checkPassword writes to the same
                // notice, whichever check runs last decides what it shows; for example, a failed
                // username check followed by a valid password leaves the notice blank.
                tv_msg_notices.setText("");
                isUserNameOk = true;
                rl_username_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
            }
        }
        return isUserNameOk;
    }

    /**
     * 校验登录密码是否合法
     */
    public boolean checkPassword() {
        // The password is trimmed like the username. The checks run in the order empty,
        // CommUtils.isHasChar, then length, and the first failure sets the notice and the flag.
        String pwdLogin = et_pwd.getText().toString().trim();
        Resources res = mActivity.getResources();
        if (pwdLogin.isEmpty()) {
            tv_msg_notices.setText(res.getString(R.string.password_can_not_be_null));
            isPwdOk = false;
            rl_pwd_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
        } else {
            if (CommUtils.isHasChar(pwdLogin)) {
                tv_msg_notices.setText(res.getString(R.string.password_can_not_include_ch_char));
                isPwdOk = false;
                rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_red_error);
            } else {
                // The length bounds are inclusive: 6 to 32 characters pass after trimming. So
                // "abc12" (5) fails, "abc123" (6) passes, a 32-character value passes and 33
                // characters fail.
                if (pwdLogin.length() < 6 || pwdLogin.length() > 32) {
                    tv_msg_notices.setText(res.getString(R.string.password_length_limit));
                    isPwdOk = false;
                    rl_pwd_login.setBackgroundResource(R.drawable.shape_corner_red_error);
                } else {
                    isPwdOk = true;
                    rl_pwd_login.setBackgroundResource(R.drawable.shape_story_common_frame_border);
                    tv_msg_notices.setText("");
                }
            }
        }
        return isPwdOk;
    }

}
