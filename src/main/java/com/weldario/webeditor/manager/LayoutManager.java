/*
 * Runs the editor's bottom area, which either reserves room for the soft keyboard or hosts one of
 * several tool panels, and keeps the toolbar button icons and tags in step with it. The
 * constructor reads the buttons from the activity, restores a saved keyboard height, and registers
 * keyboard and focus listeners; panel managers such as the emoji manager read its public fields
 * and call showLayout, hideOthers and hideBottom. A button's tag is 1 while its panel or the
 * keyboard is active and null otherwise, and each toggle is decided by that tag. Three static
 * flags record whether the bottom area is expanded, the keyboard is open and the editor has focus.
 */
package com.weldario.webeditor.manager;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.webeditor.R;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.utils.SoftKeyBoardListener;
import com.weldario.webeditor.utils.SoftKeyboardState;
import com.weldario.webeditor.view.DiaryWriteViewer;

/**
 * 功能描述：文本输入框的顶部布局管理器
 */
public class LayoutManager {

    /**
     * Static, so these flags are shared by every instance and by other classes that read them,
     * such as the emoji manager checking webIsFocus.
     */
    public static boolean bottomIsShow = false;//表情、字体大小颜色、录音布局显示与否
    public static boolean keyBoardIsOpen = false;//键盘是否打开
    public static boolean webIsFocus = false;//编辑器是否获得焦点

    //内部依赖的类
    public LayoutInflater mInflater;//布局生成器
    public HtmlManager htmlManager;//Html代码生成器
    public DiaryWriteViewer diaryWriteViewer;//笔记输入区
    public Activity mActivity;//此布局所在的activity

    public LinearLayout view_bottom;//底部布局
    public TextView tv_no_height_tip;//第一次键盘未打开无高度提示
    public ImageView iv_change_template;//改变笔记模板

    protected int mSysCurrentTheme = 0;//当前主题的颜色

    /**
     * Height given to the expanded bottom area so a panel takes exactly the keyboard's space; it
     * stays 0 until a saved or measured value arrives, and until then showBottom yields a
     * zero-height area.
     */
    public int keyBoardHeight;
    //底部响应按钮 图片、字体、音频、emoj、board
    public ImageButton rb_image;
    public ImageButton rb_size_color;
    public ImageButton rb_record;
    public ImageButton rb_emoj;
    public ImageButton rb_board;

    /**
     * Fields are assigned before init because initView and the listeners use mActivity,
     * diaryWriteViewer and htmlManager.
     */
    LayoutManager(Activity activity, HtmlManager htmlManager, DiaryWriteViewer diaryWriteViewer
            , LinearLayout view_bottom, ImageView iv_change_template) {
        this.mActivity = activity;
        this.view_bottom = view_bottom;
        this.diaryWriteViewer = diaryWriteViewer;
        this.iv_change_template = iv_change_template;
        this.mInflater = LayoutInflater.from(activity);
        this.htmlManager = htmlManager;
        init();
    }

    /**
     * initView must run first: initKeyBoardHeight may show tv_no_height_tip, and the keyboard
     * listener uses the buttons.
     */
    protected void init() {
        initView();
        initKeyBoardHeight();//初始化键盘高度
        initKeyBoardListener();//键盘监听
        initWriteViewer();//输入区焦点监听
    }

    /**
     * 焦点监听，记录输入区是否获得焦点
     */
    private void initWriteViewer() {
        // Keeps webIsFocus current; the keyboard and emoji toggles read it to choose between
        // reopening the keyboard and collapsing the bottom area.
        diaryWriteViewer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    webIsFocus = true;
                } else {
                    webIsFocus = false;
                }
            }
        });
    }

    private void initView() {
        tv_no_height_tip = ((TextView)mActivity.findViewById(R.id.tv_no_height_tip));
        rb_image = (ImageButton) mActivity.findViewById(R.id.iv_edit_pic_select);
        rb_size_color = (ImageButton) mActivity.findViewById(R.id.iv_edit_size_and_color_select);
        rb_record = (ImageButton) mActivity.findViewById(R.id.iv_edit_record_select);
        rb_emoj = (ImageButton) mActivity.findViewById(R.id.iv_edit_emoj_select);
        rb_board = (ImageButton) mActivity.findViewById(R.id.iv_edit_board_select);
    }

    /**
     * 键盘高度初始化
     */
    private void initKeyBoardHeight() {
        // Reads the height saved by the keyboard listener; when it is not positive the tip stays
        // visible until the keyboard first opens.
        int height = CommUtils.getPreferenceInt("BoardKeyHeight");
        if (height > 0) {
            keyBoardHeight = height;
        } else {
            //还没有保存的键盘高度时显示提示
            tv_no_height_tip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 键盘监听
     */
    private void initKeyBoardListener() {
        SoftKeyBoardListener.setListener(mActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void initKeyboardHeight(int h) {
                // Only positive measurements are stored, so a zero reading never overwrites a good
                // saved height.
                if (h > 0) {
                    keyBoardHeight = h;
                    CommUtils.savePreference("BoardKeyHeight", keyBoardHeight);
                }
            }

            @Override
            public void keyBoardState(SoftKeyboardState keyBoardstate) {

                // On API levels above 19, every keyboard open or hide first calls
                // htmlManager.loadWhoTouchFocus.
                if (Build.VERSION.SDK_INT > 19) {
                    CommLog.e("web", "手机版本大于");
                    htmlManager.loadWhoTouchFocus();
                }
                // On open the bottom area is expanded to keyboard height, emptied of any panel,
                // the other buttons are reset, and the keyboard button is marked active with tag
                // 1.
                if (keyBoardstate == SoftKeyboardState.STATE_OPEN) {
                    tv_no_height_tip.setVisibility(View.GONE);
                    keyBoardIsOpen = true;
                    showBottom();
                    clearLayout();
                    hideOthersSaveKeyboard(rb_board);
                    rb_board.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.btn_keyboard_activation));
                    rb_board.setTag(1);
                } else if (keyBoardstate == SoftKeyboardState.STATE_HIDE) {
                    keyBoardIsOpen = false;
                    // Collapses only if the keyboard button was still active; when a panel
                    // replaces the keyboard, hideOthers has already cleared this tag, so the area
                    // stays expanded for the panel.
                    if (rb_board.getTag() != null) {
                        hideBottom();
                    }

                    // Night mode, read from preferences, picks the inactive icon variant; the same
                    // choice is repeated in every reset below.
                    if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                        rb_board.setImageDrawable(
                                mActivity.getResources().getDrawable(R.mipmap.btn_keyboard_unactivated_night));
                    } else {
                        rb_board.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.btn_keyboard_unactivated));
                    }
                    rb_board.setTag(null);

                }
            }
        });
    }

    /**
     * 隐藏布局，恢复按钮默认图片
     * @param rb            改变底部按钮颜色
     * @param normal_color  底部按钮默认颜色
     */
    private void hideLayout(ImageButton rb, int normal_color) {
        // Empties the whole bottom container whichever button is passed, so any panel shown there
        // is removed; the area's height is left unchanged.
        rb.setImageDrawable(mActivity.getResources().getDrawable(normal_color));
        view_bottom.removeAllViews();
        rb.setTag(null);
    }

    /**
     * 清除底部布局
     */
    private void clearLayout() {
        if (view_bottom != null) {
            view_bottom.removeAllViews();
        }
    }

    /**
     * 显示底部布局下的对应布局
     * @param rb        改变底部按钮颜色
     * @param view      显示的布局
     * @param activated 按钮颜色
     */
    protected void showLayout(ImageButton rb, View view, int activated) {
        // The bottom area is only expanded when not already shown; the callers here empty it first
        // through hideOthers, so the new view is normally its only child.
        rb.setImageDrawable(mActivity.getResources().getDrawable(activated));
        view_bottom.addView(view);
        if (!bottomIsShow) showBottom();
        rb.setTag(1);
    }

    /**
     * 降低底部布局高度，隐藏底部布局
     */
    protected void hideBottom() {
        // Collapses by setting the height to 0 rather than removing the view, and shows the
        // template button again.
        bottomIsShow = false;
        if (iv_change_template != null) iv_change_template.setVisibility(View.VISIBLE);
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * 升高底部布局高度，显示底部布局
     */
    private void showBottom() {
        bottomIsShow = true;
        if (iv_change_template != null) iv_change_template.setVisibility(View.GONE);
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyBoardHeight));
    }

    /**
     * 收起底部布局
     */
    public void hideAllLayout() {
        // Unlike hideOthers, every button including the keyboard button is reset and the keyboard
        // is not closed.
        hideBottom();
        if (rb_size_color != null) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated_night);
            } else {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
            }
        }
        if (rb_record != null) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated_night);
            } else {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
            }
        }
        if (rb_emoj != null) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated_night);
            } else {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
            }
        }

        if (rb_board != null) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated_night);
            } else {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
            }
        }
    }

    /**
     * 隐藏除了当前点击对象其他的布局
     * @param myRb
     */
    protected void hideOthers(ImageButton myRb) {
        // Closes the keyboard before resetting the other buttons so the area can host the chosen
        // panel.
        if (keyBoardIsOpen) {
            EditorUtils.hideKeyBoard(diaryWriteViewer);
        }

        if (rb_size_color != null && rb_size_color != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated_night);
            } else {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
            }
        }
        if (rb_record != null && rb_record != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated_night);
            } else {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
            }
        }
        if (rb_emoj != null && rb_emoj != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated_night);
            } else {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
            }
        }

        if (rb_board != null && rb_board != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated_night);
            } else {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
            }
        }
    }

    /**
     * 隐藏除了当前点击对象其他的布局，不收起键盘
     * @param myRb
     */
    protected void hideOthersSaveKeyboard(ImageButton myRb) {

        // Same resets as hideOthers but the keyboard is left open; the keyboard listener uses it
        // on open so only the keyboard button stays active.
        if (rb_size_color != null && rb_size_color != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated_night);
            } else {
                hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
            }
        }
        if (rb_record != null && rb_record != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated_night);
            } else {
                hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
            }
        }
        if (rb_emoj != null && rb_emoj != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated_night);
            } else {
                hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
            }
        }

        if (rb_board != null && rb_board != myRb) {
            if (CommUtils.getPreferenceBoolean("night_mode", false)) {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated_night);
            } else {
                hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
            }
        }
    }

    /**
     * 设置当前主题的数字
     */
    public void setThemeValue(int sysCurrentTheme) {
        this.mSysCurrentTheme = sysCurrentTheme;
    }

    /**
     * 键盘隐藏显示控制
     */
    public void setOnBoardClick() {
        // With the keyboard button inactive, other panels are reset and the keyboard is opened if
        // the editor has focus, otherwise everything collapses; when active, the keyboard is
        // hidden and the area collapsed, or everything collapses if the editor lost focus.
        if (rb_board.getTag() == null) {
            hideOthers(rb_board);//隐藏非键盘布局
            if (webIsFocus){
                EditorUtils.showKeyBoard(diaryWriteViewer);
            }else {
                //没有焦点时收起所有布局
                hideAllLayout();
            }
        } else {
            if (webIsFocus){
                EditorUtils.hideKeyBoard(diaryWriteViewer);
                hideBottom();
            }else {
                hideAllLayout();
            }
        }
    }
}
