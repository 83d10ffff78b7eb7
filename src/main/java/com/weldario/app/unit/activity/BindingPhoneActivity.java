/*
 * Runs the phone-binding flow. Depending on the startMode extra, it starts with the binding
 * fragment or the already-bound fragment. It can swap between the two and moves to the
 * set-password fragment after binding. currentFragment records what the container shows, and both
 * switchFragment and goSetPasswordFragment choose the next fragment from it, reusing cached
 * instances. A soft-keyboard listener stores the keyboard height. While the binding fragment is
 * shown, it slides the container up just enough to keep the button row above the keyboard, then
 * slides it back when the keyboard hides.
 */
package com.weldario.app.unit.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.webeditor.utils.SoftKeyBoardListener;
import com.weldario.webeditor.utils.SoftKeyboardState;
import com.weldario.app.unit.fragment.BindingFragment;
import com.weldario.app.unit.fragment.BoundFragment;
import com.weldario.app.unit.fragment.SetPasswordFragment;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.BitmapUtils;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class BindingPhoneActivity extends BaseFragmentActivity implements View.OnClickListener{
    /**
     * Values of the START_MODE extra. initDataToFragment handles only these two, so any other
     * value leaves the container empty.
     */
    public static final int MODE_U_REG_NOT_BIND = 0;//用户手机号没有注册 没有绑定
    public static final int MODE_U_REG_BOUND = 1;//已经绑定过手机号
    public static final String START_MODE = "startMode";//开启模式

    private BindingFragment bindingFragment;
	private BoundFragment boundFragment;
    private SetPasswordFragment setPwdFragment;

    private TextView tv_title;
    public RelativeLayout top_bar;//顶部title栏 包括图标和标题

    private LinearLayout ll_frg_container;
    /**
     * Last non-zero height reported by the keyboard listener; 0 until one arrives.
     */
    public int keyboardHeight = 0;

    private int startMode = MODE_U_REG_NOT_BIND;
    /**
     * Starts as whichever fragment initDataToFragment added, and is updated on every switch.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
        } else {
            setTheme(R.style.DayTheme);
        }
        // Falls back to MODE_U_REG_NOT_BIND when the extra is missing.
        startMode = getIntent().getIntExtra(BindingPhoneActivity.START_MODE, MODE_U_REG_NOT_BIND);
        setContentView(R.layout.act_binding_phone_unit);
        // initView must run before initKeyboard, because the keyboard callback reads top_bar and
        // ll_frg_container.
        initView();
        initDataToFragment();
        initListener();
        initKeyboard();
    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    private void initDataToFragment() {
        FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
        if (startMode == MODE_U_REG_NOT_BIND) {//绑定手机号码或设置登录密码
            bindingFragment = new BindingFragment();
            Bundle bundle = new Bundle();
            bindingFragment.setArguments(bundle);
            currentFragment = bindingFragment;
            frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
            frgOperate.add(R.id.ll_binding_frg_container, bindingFragment);
            frgOperate.commit();
        } else if (startMode == MODE_U_REG_BOUND){ //修改绑定的手机号码
            boundFragment = new BoundFragment();
            Bundle bundle = new Bundle();
            boundFragment.setArguments(bundle);
            currentFragment = boundFragment;
            frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
            frgOperate.add(R.id.ll_binding_frg_container, boundFragment);
            frgOperate.commit();
        }
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.title_bind_phone);
        top_bar = (RelativeLayout) findViewById(R.id.top_bar);
        ll_frg_container = (LinearLayout) findViewById(R.id.ll_binding_frg_container);
    }

    /**
     * 在绑定手机号页与已绑定页之间切换
     */
    public void switchFragment() {
        FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
        // Toggles bound to binding or binding to bound. With the set-password fragment current,
        // neither branch matches and that fragment is put back in place.
        if (currentFragment instanceof BoundFragment) {
            if (bindingFragment == null) { //非空说明已有 直接从缓存取即可
                bindingFragment = new BindingFragment();
            }
            currentFragment = bindingFragment;
        } else if (currentFragment instanceof BindingFragment) {
            if (boundFragment == null) {
                boundFragment = new BoundFragment();
            }
            currentFragment = boundFragment;
        }
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
        // replace removes what the container holds, so cached fragments are swapped in rather than
        // stacked.
        frgOperate.replace(R.id.ll_binding_frg_container, currentFragment);
        frgOperate.commit();
    }

    /**
     * 绑定手机号后 跳转设置密码
     */
    public void goSetPasswordFragment() {
        // The title changes in every case, but the container moves to set-password only when the
        // binding fragment is current.
        tv_title.setText(R.string.title_set_login_password);
        FragmentTransaction frgOperate = getSupportFragmentManager().beginTransaction();
        if (currentFragment instanceof BindingFragment) {
            if (setPwdFragment == null) {
                setPwdFragment = new SetPasswordFragment();
            }
            currentFragment = setPwdFragment;
        }
        Bundle bundle = new Bundle();
        currentFragment.setArguments(bundle);
        frgOperate.setTransition(FragmentTransaction.TRANSIT_NONE);
        frgOperate.replace(R.id.ll_binding_frg_container, currentFragment);
        frgOperate.commit();
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.iv_back) {
            onBackPressed();
        }
    }

    /**
     * 隐藏中间4位手机号码
     */
    public static String coverPhoneNumber(String phoneNumber) {
        // Example: "12345678901" gives "123" + "****" + "8901" = "123****8901". Input shorter than
        // 7 characters makes substring throw StringIndexOutOfBoundsException, and null throws
        // NullPointerException.
        String frontThreeDigits = phoneNumber.substring(0, 3); //第一位到第三位
        String lastFourDigits = phoneNumber.substring(7); // 第八位到最后
        String coverFourDigits = frontThreeDigits + "****" + lastFourDigits;
        return coverFourDigits;
    }

    private void initKeyboard() {
        SoftKeyBoardListener.setListener(BindingPhoneActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            // Kept across keyboard events: how far the container was moved up, and whether it is
            // currently moved.
            private int layoutTranslate = 0;
            private boolean isChangedLocated = false; //布局是否因键盘上移过

            @Override
            public void initKeyboardHeight(int keyboardHeight) {
                // Zero reports are ignored so a height measured earlier is kept.
                if (keyboardHeight != 0) {
                    BindingPhoneActivity.this.keyboardHeight = keyboardHeight;
                }
            }

            //监听键盘状态
            @Override
            public void keyBoardState(SoftKeyboardState state) {
                if (state == SoftKeyboardState.STATE_OPEN) {
                    // Only the binding fragment is adjusted, since its ll_btn_parent is the view
                    // measured below; bindingFragment is non-null whenever it is current.
                    if (currentFragment instanceof BindingFragment) {
                            Rect r = new Rect();
                            //获取当前界面可视部分
                            BindingPhoneActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                            //状态栏的高度
                            int statusBarHeight = r.top;
                        int topBarHeight = top_bar.getHeight();
                            //获取屏幕的高度
                            int screenHeightWithEffected = BitmapUtils.getScreenPixels(BindingPhoneActivity.this).heightPixels;
                            //按钮底部到屏幕底部的距离
                            int distanceInBtnAndBottom = screenHeightWithEffected - statusBarHeight - topBarHeight - bindingFragment.ll_btn_parent.getBottom();
                            if (distanceInBtnAndBottom < keyboardHeight) {// 按钮会被键盘遮挡时上移布局
                                layoutTranslate = keyboardHeight - distanceInBtnAndBottom;
                                ViewPropertyAnimator.animate(ll_frg_container).translationY(-layoutTranslate).setDuration(100).start();
                                isChangedLocated = true;
                            }
                    }
                } else if (state == SoftKeyboardState.STATE_HIDE) {
                    // The restore depends only on isChangedLocated, so a moved layout returns to 0
                    // even if the fragment has changed since; the toggle sets the flag back to
                    // false.
                    if (currentFragment instanceof BindingFragment || isChangedLocated) {
                        if (isChangedLocated) {
                            ViewPropertyAnimator.animate(ll_frg_container).translationY(0)
                                    .setDuration(100).start();//恢复原位
                            isChangedLocated = !isChangedLocated;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
