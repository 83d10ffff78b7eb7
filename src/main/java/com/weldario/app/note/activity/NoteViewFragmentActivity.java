/*
 * Shows stored records one at a time in a swipeable pager, together with the title bar, info and
 * share panels, date picker and template controls around it. onCreate inflates the views, reads
 * the id list and starting id from the launching Intent, builds the controller and the animator
 * that shows and hides panels, and then fills the pager. Each page change reloads the current
 * record with DataManager.getDataInfoById and sets the title bar by record category. Template or
 * theme choices returned through onActivityResult are written to the database and the record is
 * reloaded. A NOTE_INIT_OK message on the main handler then rebuilds the pager at the same index.
 * Static flags and the static text-count map are shared by every instance of the activity.
 */
package com.weldario.app.note.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.controller.NoteViewFragmentController;
import com.weldario.app.note.controller.NoteViewFragmentInitAnimator;
import com.weldario.app.note.fragment.NoteViewFragment;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.compoment.ShareLoadUrlUtils;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ScreenUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.view.ViewPagerTemplateIndicator;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class NoteViewFragmentActivity extends BaseFragmentActivity {

    /**
     * Message codes handled in processMainHandleMessage; NOTE_INIT_OK is posted by resetData after
     * the record has been read again.
     */
    public static final int NOTE_INIT_OK = 12345;
    public static final int GET_MARK_LIST_SUCCESS = 12346;
    /**
     * Request codes compared against requestCode in onActivityResult to tell a template-name
     * result from a theme result.
     */
    public static final int GET_TEMPLATE_NAME = 1231;
    public static final int GET_THEME_NAME = 1232;
    public static boolean SHOULD_GET_NOTE_TIME = false;
    public static boolean SHOULD_GET_NOTE_TAG = false;
    public static boolean SHOULD_GET_NOTE_BOOK = false;
    /**
     * When this is true on resume, onResume reloads the current record and rebuilds the pager,
     * then clears the flag so the reload happens once.
     */
    public static boolean SHOULD_GET_NOTE_AGIN = false;
    /**
     * Static, so it keeps its value between instances; onCreate sets it back to true, and
     * setNoteTitle shows the template button only while it is true.
     */
    public static boolean isShowTopAndBottom = true;
    /**
     * Static map emptied in onDestroy, because its contents would otherwise outlive the activity.
     */
    public static HashMap<String, String> textCountMap = new HashMap<String, String>();

    /**
     * Record for the page at index; replaced each time setNoteTitle or resetData reads it from
     * DataManager.
     */
    public BaseDataInfo mDataInfo;
    public boolean isTheme = false;
    /**
     * Ids of all records the pager can show, in page order; the pager adapter holds this same list
     * object.
     */
    public ArrayList<String> dataIds;
    /**
     * Current page; -1 until initData finds the starting id, and written from a background thread
     * in onPageSelected.
     */
    public int index = -1;
    public boolean isNew;
    public NoteViewFragmentInitAnimator noteViewFragmentInitAnimator;

    /**
     * 动画
     */
    private AnimationDrawable animationDrawable;
    /**
     * Loading animation, started in initView and stopped and hidden when a page fragment reports
     * loadFinish.
     */
    private ImageView animationIV;

    /**
     * 标题1
     */
    private TextView diary_title;
    public ImageView diary_edit;
    public ImageView iv_change_template; //编辑模板按钮
    /**
     * 标题2
     */
    public ImageView iv_note_view_add_tag, iv_note_view_add_notebook, iv_note_view_share, iv_note_view_more;
    private ViewPager mViewpager;
    private NoteViewPagerAdapter noteViewPagerAdapter;

    /**
     * 模板标签
     */
    public ArrayList<TemplateInfo> templateList; //模板列表
    /**
     * Set when a template name comes back, so the template list is reloaded only after the
     * NOTE_INIT_OK rebuild that follows the save.
     */
    private boolean shouldInitTemplateFragment;

    /**
     * 创建时间查看
     */
    public LinearLayout ll_picker_time; //显示创建时间界面
    public ImageView iv_pick_exit; //退出日历
    public TextView tv_date; //日期
    public TextView tv_week;
    public TextView tv_time; //时:分
    public TextView tv_calendar_china; //农历
    public ImageView iv_save_create_time; //保存创建时间
    public TextView tv_pick_date; //选择日期
    public TextView tv_pick_time; //选择时间
    public Calendar calCalendar;

    /**
     * 查看，编辑弹窗
     */
    public TextView info_send_short_cut; //创建快捷方式
    public TextView info_copy_note; //复制笔记到便签
    public TextView info_edit_collect_title; //编辑摘录标题
    public TextView info_copy_text; //复制内容
    public TextView info_collect_delete; //删除摘录按钮
    public TextView info_note_time; //创建时间
    public TextView info_note_edit_time; //编辑时间
    public TextView info_mark_num; //摘录书签的个数
    public TextView info_delete; //删除
    public TextView info_text_count; //字数统计
    public TextView tv_cancel; //取消查看、编辑弹窗
    public LinearLayout ll_pic_operate;

    /**
     * 摘录底部弹窗
     */
    public TextView tv_collect_cancel;

    /**
     * 长按编辑摘录
     */
    public TextView tv_share_cancel; //取消分享
    public TextView tv_save_pic; //底部保存image
    public TextView tv_pic_share; //底部分享image

    public ImageView iv_back;
    
    /**
     * 分享到第三方
     */
    public TextView go_to_weixin;  //点击跳转到微信分享
    public TextView go_to_pengyouquan; //点击跳转到微信朋友圈分享
    public TextView go_to_qq; //点击跳转到qq朋友分享
    public TextView go_to_qqzone; //点击跳转到qq空间分享
    public TextView go_to_sina; //点击跳转到sina新浪微博分享

    public ShareLoadUrlUtils shareLoadUrlUtils; //添加分享loadurl的回调
    /**
     * Cleared when a drag passes half the screen width; while false, onPageSelected records the
     * page change as a swipe event.
     */
    public boolean isClicked = false;
    public String mBaseThemeName = "";
    public String mThemeName = "";
    /**
     * Style resource chosen from the night-mode state and applied with setTheme before the layout
     * is inflated.
     */
    public int mSysCurrentTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置夜间模式主题
        if (NightModeToggle.getState()) {
            mSysCurrentTheme = R.style.NightTheme;
        } else {
            mSysCurrentTheme = R.style.DayTheme;
        }
        setTheme(mSysCurrentTheme);
        // Reset here because the static value may still hold false from an earlier instance.
        isShowTopAndBottom = true;
        setContentView(R.layout.act_fargment_note_view);
        // initView runs first because setFragmentViewpager and setNoteTitle later write to the
        // views it looks up.
        initView();
        initData();
        
        shareLoadUrlUtils = new ShareLoadUrlUtils(NoteViewFragmentActivity.this);
        baseController = new NoteViewFragmentController(NoteViewFragmentActivity.this);
        // Builds a controller class name from the package name and, if that class exists with a
        // constructor taking this activity, adds a second instance to otherControllers; any lookup
        // or construction failure is printed and ignored, leaving only baseController.
        final String className = getPackageName();
        if (!className.equals("")) {
            try {
                Class<?> clazz = Class.forName(className + ".controller.NoteViewFragmentController");
                Constructor<?> constructor = clazz.getConstructor(NoteViewFragmentActivity.class);
                Object controller = constructor.newInstance(NoteViewFragmentActivity.this);
                otherControllers.add((BaseController) controller);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The animator is created before the pager is filled, because the fragment listeners
        // attached in getItem call into it.
        noteViewFragmentInitAnimator = new NoteViewFragmentInitAnimator(
                NoteViewFragmentActivity.this, (NoteViewFragmentController) baseController);
        setFragmentViewpager();

        initFragmentViewPagerListener();
    }

    /**
     * pager左右滑动时，统计
     */
    private void initFragmentViewPagerListener() {
        mViewpager
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {
                        // Example: on a 1080-pixel-wide screen, a drag offset above 540 pixels
                        // clears isClicked.
                        if (positionOffsetPixels > ScreenUtils.getScreenWidth(NoteViewFragmentActivity.this) / 2)
                            isClicked = false;
                    }

                    @Override
                    public void onPageSelected(final int position) {
                        // Runs off the UI thread: logs the swipe event when isClicked is false and
                        // stores the new index, then posts setNoteTitle back to the UI thread
                        // because it changes views.
                        AsyncTaskUtils.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!isClicked) {
                                    MobclickAgent.onEvent(CommUtils.getContext(), "详情页左右滑动");
                                    CommLog.e("NoteViewFragmentActivity:","详情页左右滑动");
                                    isClicked = false;
                                }
                                index = position;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setNoteTitle(position);
                                    }
                                });
                            }
                        });
                    }

                });

    }


    private void initData() {
        // Reads the Intent extras isNew, dataIds and dataId; indexOf gives -1 when dataId is not
        // in the list.
        isNew = getIntent().getBooleanExtra("isNew", false);
        dataIds = getIntent().getStringArrayListExtra("dataIds");
        if (dataIds != null) {
            String dataId = getIntent().getStringExtra("dataId");
            index = dataIds.indexOf(dataId);
        } else {
            CommUtils.showToast("查看出错,手机内存可能不足");
        }

        // Example: with three ids and dataId at position 2, that record is loaded; a missing
        // dataId (index -1) or a null list closes the activity instead.
        if (dataIds != null && index < dataIds.size() && index >= 0) {
            mDataInfo = DataManager.getDataInfoById(dataIds.get(index));// 数据库获取数据
        } else {
            finish();
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 返回
        iv_back = findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }


        });
        calCalendar = Calendar.getInstance();
        // 动画
        animationIV = findViewById(R.id.animationIV);
        // The ImageView's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        animationDrawable = (AnimationDrawable) animationIV.getDrawable();
        animationDrawable.start();

        mViewpager = findViewById(R.id.ll_fragment_note_viewpager);



        // 下方弹窗
        diary_edit = findViewById(R.id.diary_edit);
        iv_note_view_add_tag = findViewById(R.id.iv_note_view_add_tag); // 添加标签
        iv_note_view_add_notebook = findViewById(R.id.iv_note_view_add_notebook); // 添加笔记本
        iv_note_view_share = findViewById(R.id.iv_note_view_share); // 分享
        iv_note_view_more = findViewById(R.id.iv_note_view_more); // 查看更多
        diary_title = findViewById(R.id.diary_title);
        
        // 笔记查看
        info_send_short_cut = findViewById(R.id.info_send_short_cut); // 创建快捷方式
        info_copy_note = findViewById(R.id.info_copy_note); // 复制笔记到便签
        info_copy_text = findViewById(R.id.info_copy_text); // 复制内容
        info_note_edit_time = findViewById(R.id.info_note_edit_time);// 编辑时间
        info_note_time = findViewById(R.id.info_note_time); // 创建时间
        info_text_count = findViewById(R.id.info_text_count); // 字数统计
        info_delete = findViewById(R.id.info_delete); // 删除
        info_edit_collect_title = findViewById(R.id.info_edit_collect_title);
        info_mark_num = findViewById(R.id.info_mark_num); // 摘录书签的个数
        info_collect_delete = findViewById(R.id.info_collect_delete); // 删除摘录
        tv_collect_cancel = findViewById(R.id.tv_collect_cancel); // 取消查看摘录
        tv_cancel = findViewById(R.id.tv_cancel); // 取消查看、编辑弹窗

        // 分享到第三方
        go_to_weixin = findViewById(R.id.go_to_weixin); // 点击跳转到微信分享
        go_to_pengyouquan = findViewById(R.id.go_to_pengyouquan); // 点击跳转到微信朋友圈分享
        go_to_sina = findViewById(R.id.go_to_sina); // 点击跳转到sina新浪微博分享
        go_to_qq = findViewById(R.id.go_to_qq); // 点击跳转到qq朋友分享
        go_to_qqzone = findViewById(R.id.go_to_qqzone); // 点击跳转到qq空间分享

        // 编辑页长按和分享image
        tv_share_cancel = findViewById(R.id.tv_share_cancel); // 取消分享
        tv_save_pic = findViewById(R.id.tv_save_pic); // 底部保存image
        tv_pic_share = findViewById(R.id.tv_pic_share); // 底部分享image
        ll_pic_operate = findViewById(R.id.ll_pic_operate);

        // 创建时间查看
        ll_picker_time = findViewById(R.id.ll_picker_time); // 显示创建时间界面
        iv_pick_exit = findViewById(R.id.iv_pick_exit); // 退出日历
        tv_date = findViewById(R.id.tv_date); // 日期
        tv_week = findViewById(R.id.tv_week);
        tv_time = findViewById(R.id.tv_time);// 时:分
        tv_calendar_china = findViewById(R.id.tv_calendar_china); // 农历
        iv_save_create_time = findViewById(R.id.iv_save_create_time); // 保存创建时间
        tv_pick_date = findViewById(R.id.tv_pick_date); // 选择日期
        tv_pick_time = findViewById(R.id.tv_pick_time); // 选择时间

        // 切换模板
        iv_change_template = findViewById(R.id.iv_change_template); // 模板背景
    }


    /**
     * For the back key, when the animator's keycodeBack() returns false this returns false without
     * calling super, so super.onKeyDown never sees the key; all other keys go to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!noteViewFragmentInitAnimator.keycodeBack()) {
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (textCountMap != null)
            textCountMap.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SHOULD_GET_NOTE_AGIN) {
            resetData();
            SHOULD_GET_NOTE_AGIN = false;
        }
        // keycodeBack() is called on every resume and its result is ignored.
        noteViewFragmentInitAnimator.keycodeBack();
    }

    /**
     * Reloads the record at the current index and posts NOTE_INIT_OK with argument 0, so the pager
     * is rebuilt from the main handler rather than inline; dataIds must be non-null and index in
     * range.
     */
    public void resetData() {
        mDataInfo = DataManager.getDataInfoById(dataIds.get(index)); // 数据库获取数据
        sendMainHandlerMessage(NOTE_INIT_OK, 0);
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case NOTE_INIT_OK:
                // Writes the reloaded record's id back into the same slot, which keeps the list
                // length and page positions unchanged, then rebuilds the adapter at index.
                noteViewFragmentInitAnimator.hide();
                dataIds.remove(index);
                dataIds.add(index, mDataInfo.dataId);
                setFragmentViewpager();
                // A pending template save reloads the template list only now, after the pager has
                // been rebuilt.
                if (shouldInitTemplateFragment) {
                    shouldInitTemplateFragment = false;
                    setSaveTemplateName();
                }
                break;
            case GET_MARK_LIST_SUCCESS:
                // msg.obj must hold an ArrayList of FavoriteInfo; its size fills the mark count
                // label before the collect info panel is shown.
                ArrayList<FavoriteInfo> markList =
                        (ArrayList<FavoriteInfo>) msg.obj;
                info_mark_num.setText(getString(R.string.favorite_mark_list_number, markList.size()));
                noteViewFragmentInitAnimator.selectMoreCollectInformation(true);
                break;

        }
    }

    /**
     * 设置viewpager
     */
    private void setFragmentViewpager() {
        // Replacing the adapter makes the pager build its pages again from the current dataIds,
        // and the title is then set for index.
        noteViewPagerAdapter = new NoteViewPagerAdapter(
                getSupportFragmentManager(), dataIds);
        mViewpager.setAdapter(noteViewPagerAdapter);
        mViewpager.setCurrentItem(index);
        setNoteTitle(index);
    }

    /**
     * 设置笔记名字
     *
     * @param index
     */
    private void setNoteTitle(int index) {
        // An out-of-range index closes the activity instead of updating the title bar.
        if (index >= 0 && dataIds.size() > index) {
            mDataInfo = DataManager.getDataInfoById(dataIds.get(index)); // 获取数据
            // The category decides the title bar: 1009 clears the title and hides edit; 1006 shows
            // a fixed title, hides edit, picture and template controls, and shows the mark count
            // only when cached is not "0"; 1001 shows the stored title and edit controls. Create
            // and edit times are set for every category.
            if (mDataInfo.dataCategory.equals("1009")) {
                diary_title.setText("");
                diary_edit.setVisibility(View.GONE);
            } else if (mDataInfo.dataCategory.equals("1006")) { // 摘录
                diary_title.setText("收藏标题");
                diary_edit.setVisibility(View.GONE);
                ll_pic_operate.setVisibility(View.GONE);
                iv_change_template.setVisibility(View.GONE);
                if (mDataInfo instanceof FavoriteInfo) {
                    if ("0".equals(((FavoriteInfo) mDataInfo).cached)) {
                        info_mark_num.setVisibility(View.GONE);
                    } else {
                        info_mark_num.setVisibility(View.VISIBLE);
                    }
                }
            } else if (mDataInfo.dataCategory.equals("1001")) {
                if (mDataInfo instanceof NoteDataInfo) {
                    // A non-empty ntype other than "note" marks a themed note: the template button
                    // is hidden and shown again only when ntype appears in EditorConst.THEME_NAME
                    // and the bars are shown. Example: ntype "note" or empty takes the else branch
                    // and isTheme becomes false.
                    if (((NoteDataInfo) mDataInfo).ntype != null
                            && !((NoteDataInfo) mDataInfo).ntype.isEmpty()
                            && !((NoteDataInfo) mDataInfo).ntype.equals("note")) {
                        isTheme = true;
                        mBaseThemeName = ((NoteDataInfo) mDataInfo).ntype;
                        mThemeName = ((NoteDataInfo) mDataInfo).templateName;
                        hideTemplateButton();
                        for (String str_theme : EditorConst.THEME_NAME) {
                            if (str_theme.equals(mBaseThemeName) && isShowTopAndBottom) {
                                showTemplateButton();
                            }
                        }

                    } else {
                        if (isShowTopAndBottom) {
                            showTemplateButton();
                        } else {
                            hideTemplateButton();
                        }
                        isTheme = false;
                    }
                }
                diary_title.setText(mDataInfo.dataTitle);
                diary_edit.setVisibility(View.VISIBLE);
                ll_pic_operate.setVisibility(View.VISIBLE);
                iv_note_view_add_notebook.setVisibility(View.VISIBLE);
            }
            CharSequence time = CommUtils.formatDate(mDataInfo.createTime,
                    "yyyy年M月d日 HH:mm");
            info_note_time.setText(getString(R.string.info_time, time));

            // A non-positive edit time is replaced by the create time on the in-memory record;
            // e.g. editTime 0 and createTime T both display T.
            if( mDataInfo.editTime <= 0L){
                mDataInfo.editTime = mDataInfo.createTime;
            }

            CharSequence editTime = CommUtils.formatDate(mDataInfo.editTime,
                    "yyyy年M月d日 HH:mm");
            info_note_edit_time.setText(getString(R.string.info_edit_time, editTime));

        } else {
            finish();
        }

    }


    /**
     * Visibility changes only from the opposite state; clearAnimation runs first because an
     * animation still attached to a view can keep it drawn after its visibility changes.
     */
    private void showTemplateButton() {
        if (iv_change_template.getVisibility() == View.GONE) {
            iv_change_template.clearAnimation();
            iv_change_template.setVisibility(View.VISIBLE);
        }

    }

    private void hideTemplateButton() {
        if (iv_change_template.getVisibility() == View.VISIBLE) {
            iv_change_template.clearAnimation();
            iv_change_template.setVisibility(View.GONE);
        }
    }

    /**
     * 此方法用来监听笔记中上下布局显示和隐藏
     *
     * @param fragment
     */
    private void setTopListener(Fragment fragment) {
        ((NoteViewFragment) fragment)
                .setTopBottomHiddenListener(new NoteViewFragment.TopBottomHiddenListener() {

                        @Override
                        public void hidden() {
                            // The fragment's hide and show requests go to the animator, which
                            // shows or hides the top and bottom bars.
                            noteViewFragmentInitAnimator.showTopAndBottom(false);
                        }

                        @Override
                        public void showTop() {
                            noteViewFragmentInitAnimator.showTopAndBottom(true);
                        }

                        @Override
                        public void loadFinish() {
                            // The first fragment to finish loading stops and hides the loading
                            // animation; later calls repeat the same steps.
                            animationDrawable.stop();
                            animationIV.setVisibility(View.GONE);
                        }
                    });

    }

    /**
     * State adapter keyed by position; each page fragment receives its position and the whole id
     * list.
     */
    private class NoteViewPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> ids;

        public NoteViewPagerAdapter(FragmentManager fm, ArrayList<String> ids) {

            super(fm);
            // Keeps the same list object as dataIds, not a copy, so edits made in NOTE_INIT_OK are
            // visible here.
            this.ids = ids;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment noteViewFragment = NoteViewFragment.create(position, ids);
            // Each new fragment gets the top/bottom listener before it is returned to the pager.
            setTopListener(noteViewFragment);
            return noteViewFragment;

        }

        @Override
        public int getCount() {
            // A null list gives an empty pager.
            if (ids == null) {
                return 0;
            }
            return ids.size();
        }
    }


    /**
     * 销毁以后，获取其它界面返回的数据
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After super, every result is passed to Tencent.onActivityResultData with the shared QQ
        // share listener.
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * qq客户端分享
         */
        Tencent.onActivityResultData(requestCode, resultCode, data, ShareContentUtils.QQShareListener);
        // For request 10100 with one of the listed result codes, the data is also given to
        // Tencent.handleResultData.
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104
                    || resultCode == 11103) {
                Tencent.handleResultData(data, ShareContentUtils.QQShareListener);
            }
        }

        // Template result: with a name, the flag is set and the name saved, which reloads the
        // record and, through NOTE_INIT_OK, the template list; with no data, only the template
        // list is reloaded.
        if (requestCode == GET_TEMPLATE_NAME && data != null) {
            String template_save_name = data.getStringExtra("template_save_name");
            if (template_save_name != null) {
                shouldInitTemplateFragment = true;
                saveTemplate(template_save_name);
            }
        }

        if (requestCode == GET_TEMPLATE_NAME && data == null) {
            setSaveTemplateName();
        }
        // Theme result: a missing extra keeps the current name. The local mThemeName hides the
        // field, so the field is written through the qualified reference.
        if (requestCode == GET_THEME_NAME && data != null) {
            String mBaseTheme = data.getStringExtra("mBaseTheme");
            String mThemeName = data.getStringExtra("mThemeName");
            if (mBaseTheme != null) {
                mBaseThemeName = mBaseTheme;
            }
            if (mThemeName != null) {
                NoteViewFragmentActivity.this.mThemeName = mThemeName;
            }

            // Loads the templates for the base theme, installs them as templateList and builds the
            // template fragment, or shows a toast when the list is null; the theme name is saved
            // in both cases.
            ArrayList<TemplateInfo> list = TemplateManager.getAllNativeThemeTemplates(mBaseThemeName);
            if (list != null && list != null) {
                templateList = list;
                ((NoteViewFragmentController) baseController).initTemplateFragment(this);
            } else {
                CommUtils.showToast(getResources().getString(R.string.template_no_user));
            }
            saveTemplate(NoteViewFragmentActivity.this.mThemeName);

        }

    }

    public void setSaveTemplateName() {
        // Resets the indicator's shared static position to 0 before the list is rebuilt.
        ViewPagerTemplateIndicator.oldCurrtAdapter = 0;
        if (templateList != null && templateList.size() > 0) {
            templateList.clear();
        }
        // Native templates are appended only when templateList already exists; a null templateList
        // or a null result leads to the toast.
        ArrayList<TemplateInfo> list = TemplateManager.getAllNativeTemplateList(null);
        if (list != null && templateList != null) {
            templateList.addAll(list);
            ((NoteViewFragmentController) baseController).initTemplateFragment(this);
        } else {
            CommUtils.showToast(getResources().getString(R.string.template_no_user));
        }
    }

    /**
     * 保存模板名字
     *
     * @param template_save_name
     */
    public void saveTemplate(String template_save_name) {
        // Only NoteDataInfo records are saved; any other record is left as it is.
        if (mDataInfo instanceof NoteDataInfo) {
            ((NoteDataInfo) mDataInfo).templateName = template_save_name;
            // Sets the application-wide should_load_note_again flag.
            YinjiApplication.should_load_note_again = true;
            // The update is written before resetData reads the record back, so the rebuilt pager
            // shows the template just chosen.
            DbDataInfo dbDataInfo = new DbDataInfo();
            ((NoteDataInfo) mDataInfo).initDbDataInfo(dbDataInfo);
            // The note's fields are copied into a fresh DbDataInfo and written through
            // updateMetaInfo.
            DataManager.updateMetaInfo(dbDataInfo);
            resetData();
        }

    }
}
