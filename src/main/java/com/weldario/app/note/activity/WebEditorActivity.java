/*
 * Hosts the web-based note editor. onCreate picks the day or night theme, reads the intent extras
 * (new or existing note, copy, notebook id, tag, creation time, data ids) and binds the views. It
 * then builds an EditorManager around those views, registers the toolbar and creates an add or
 * edit controller before posting NOTE_EDIT_DATA_INIT_OK to the main handler. The back key closes
 * layers in order: bottom panel, details panel, template panel, then exit. Two slide-in panels
 * animate their height under fading dim overlays. State is shared through static flags on
 * LayoutManager, WebEditorBaseController.currentDataInfo and this class's auto-save flags, which
 * onDestroy and closeTask reset.
 */
package com.weldario.app.note.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.controller.WebEditorAddController;
import com.weldario.app.note.controller.WebEditorBaseController;
import com.weldario.app.note.controller.WebEditorEditController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.connection.DataServiceConnection;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.plugin.DownLoadPlugin;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.service.DataService;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.manager.EditorManager;
import com.weldario.webeditor.manager.LayoutManager;
import com.weldario.webeditor.toolbar.HorizontalYJToolbar;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WebEditorActivity extends BaseActivity {

    /**
     * Posted to the main handler once a controller exists; it is a handler message code, separate
     * from the 1001 request code handled in onActivityResult.
     */
    public static final int NOTE_EDIT_DATA_INIT_OK = 1001;
    public static final int GET_HTML_FINSH = 1003;

    private boolean isNew;// 是否是新建笔记
    private LinearLayout toolbar_container;// 工具条容器
    private TextView tv_no_height_tip;// 无键盘高度时的提示
    public boolean isCopy;// 是否是复制新增
    private EditText et_edit_title;// 标题
    /**
     * Stays -1 when the intent carries no "createTime" extra; it is passed to EditorManager and
     * formatted into tv_create_time.
     */
    public long createTime = -1;// 创建时间
    private HorizontalYJToolbar yj_web_toolbar;// 工具条
    public EditorManager editorManager;
    public DiaryWriteViewer dwv_diary_view;// 笔记内容显示编辑区域
    public TextView tv_note_save;// 保存
    public TextView tv_exit;// 返回
    public ImageView iv_back_to_last_operate;// 后退
    public ImageView iv_go_to_next_operate;// 前进
    private LinearLayout ll_edit_top;
    private LinearLayout ll_top_title_parent;
    public ImageView iv_other_detail;// 以下属性的开关图片
    public ViewGroup layout_diary_other_details;// 以下属性详情
    private LinearLayout layout_edit_template;// 模板选择框
    /**
     * Starts from the "editorNewAddForNotebookList" extra and is replaced by the "bookId" returned
     * for request 1001.
     */
    public String mBookId;// 保存笔记本ID
    public TextView details_panel_cancel;// 详情中的 取消按钮
    public TextView tv_create_time;// 创建时间
    public ImageView iv_edit_add_notebook;// 笔记本
    public TextView my_notebook_name;// 所属笔记本
    public RelativeLayout iv_edit_add_tag;// 标签
    public LinearLayout ll_edit_notebook;
    public LinearLayout ll_edit_tags;
    public TextView info_text_count;
    public TextView tv_tag_num;// 标签数
    /**
     * Holds the intent's tagName when that is non-empty, is replaced wholesale by the tag picker
     * result (request 1002), and its size is shown in tv_tag_num.
     */
    public ArrayList<String> tagList = new ArrayList<String>();// 标签数据集合
    public String tagName;// 新增时用于暂存标签
    public TextView my_tags;// 所属标签
    private LinearLayout view_bottom;
    public RelativeLayout rl_fake_top_panel;// 标题等其它信息

    // 动画
    private ValueAnimator alpaAnimator;// 阴影蒙版 显示
    private ValueAnimator alpaAnimator2;// 阴影蒙版 隐藏
    private ValueAnimator otherDetailsAnim;// 其它详情 展开或收起
    private ValueAnimator layoutTemplateAnimator;// 模板界面 展开或收起
    /**
     * Measured once in onCreate and used as the fully open target height of the details panel
     * animation.
     */
    private int otherDetailsHeight;// 其它详情的高度
    /**
     * Measured in initView right after the template layout is bound; it is the open target height
     * of the template animation.
     */
    private int layoutThemeHeight;// 模板选择界面高度
    /**
     * Set as soon as an open or close animation starts, not when it ends; onKeyDown reads it to
     * decide what the back key closes.
     */
    public boolean isOpenDetailsPanel = false;// 是否打开了 以下属性详情的界面
    /**
     * Read by onKeyDown and onResume, which closes an open template panel when the activity comes
     * back.
     */
    public boolean isOpenChangeTemplate = false;// 是否打开了模板选择的界面

    public View view_edit_bg;
    public ImageView iv_change_template;
    public View view_template_bg;
    private ImageView pic_bubble;// 气泡
    private ValueAnimator alpaAnimator3;// 模板选择对话框背景阴影 显示
    private ValueAnimator alpaAnimator4;// 模板选择对话框背景阴影 隐藏
    private LinearLayout ll_picker_time;// 暂时没用到
    /**
     * Null when the intent has no "dataInfoIds" extra.
     */
    public ArrayList<String> dataInfoIds;


    // 夜间模式
    private int mCurrentTheme = R.style.DayTheme;
    private BubbleReceiver mBubbleReceiver;
    /**
     * Created only on the "init" path; onDestroy unbinds only when it is non-null.
     */
    private DataServiceConnection conn; // the shortcut's binding to the data service

    private ProgressDialog mTaskDialog;//语音控件初始化的对话框
    private ProgressDialog mTaskSaveDialog;//保存笔记的对话框
    private MaterialDialog materialDialog;//退出对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before setContentView so that the layout inflates with it.
        super.onCreate(savedInstanceState);
        //判断是否为夜间模式
        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
            mCurrentTheme = R.style.NightTheme;
        } else {
            setTheme(R.style.DayTheme);
            mCurrentTheme = R.style.DayTheme;
        }
        setContentView(R.layout.act_webeditor);
        // On the "init" path the plugin resources are initialized and DataService is started and
        // then bound, so the service keeps running independently of this binding.
        if (getIntent().getBooleanExtra("init", false)) {
            PluginResource pluginResource = PluginResource.getInstance();
            pluginResource.initPluginResource(WebEditorActivity.this);
            Intent intent1 = new Intent(WebEditorActivity.this, DataService.class);
            startService(intent1);
            conn = new DataServiceConnection(UserManager.getInstance().getUserInfo());
            Intent intent = new Intent(this, DataService.class);
            bindService(intent, conn, Context.BIND_AUTO_CREATE);
            //友盟-点击快捷方式新增
            MobclickAgent.onEvent(this, "点击快捷方式新增笔记");
        }
        // Defaults to true, so an intent without this extra opens a new note.
        isNew = getIntent().getBooleanExtra("isNew", true);
        isCopy = getIntent().getBooleanExtra("isCopy", false);
        mBookId = getIntent().getStringExtra("editorNewAddForNotebookList");
        //所携带的标签名
        tagName = getIntent().getStringExtra("tagName");
        createTime = getIntent().getLongExtra("createTime", -1);
        dataInfoIds = getIntent().getStringArrayListExtra("dataInfoIds");
        // Only a non-null, non-empty tag is added, so tagList starts either empty or with one
        // entry.
        if (!(tagName == null) && !tagName.isEmpty()) {
            tagList.add(tagName);
        }
        // Order matters: views are bound first, the details panel is measured, then EditorManager
        // is built, because the toolbar, voice and share steps below all dereference
        // editorManager.
        initView();
        otherDetailsHeight = CommUtils.getMeasureHeight(layout_diary_other_details);
        initEditorManager();
        initToolbar();
        // Both branches post the same message; they differ only in which controller handles the
        // note.
        if (isNew) {
            baseController = new WebEditorAddController(this);
            sendMainHandlerMessage(NOTE_EDIT_DATA_INIT_OK, null);
        } else {
            baseController = new WebEditorEditController(this);
            sendMainHandlerMessage(NOTE_EDIT_DATA_INIT_OK, null);
        }

        // Listens for the bubble broadcast for the life of the activity; onDestroy unregisters it.
        mBubbleReceiver = new BubbleReceiver();
        IntentFilter filter = new IntentFilter("com.weldario.app.SHOW_EDIT_NOTE_BUBBLE");
        registerReceiver(mBubbleReceiver, filter);
        setCreateTime();

        // While the voice plugin is still downloading, a progress dialog blocks input until
        // PluginReceiver hears that it has loaded; otherwise speech is attached right away.
        if (DownLoadPlugin.isDownloading) {
            registerReceiver();
            showLoadPluginDialog();
        } else {
            initVoice();
        }

        // Runs last because it only sets flags on editorManager, which must already exist.
        saveFromShare();

    }
    /**
     * 从系统分享中，新增笔记
     */
    private void saveFromShare() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {

                editorManager.isSaveTextFromShare = true;

            } else if (type.startsWith("image/")) {

                editorManager.isSaveImageFromShare = true;

            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) &&
                type != null && type.startsWith("image/")) {
            editorManager.isSaveMoreImageFromShare = true;

        }
    }

    void handleSendMultipleImages(Intent intent) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }


    private PluginReceiver receiver;
    /**
     * Guards unRegisterReceiver, which both PluginReceiver and onDestroy call, so the receiver is
     * unregistered at most once; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiverRegisted = false;

    private void registerReceiver() {

        receiver = new PluginReceiver();
        IntentFilter iFilter = new IntentFilter("com.weldario.mark.app.VOICE_PLUGIN");

        registerReceiver(receiver, iFilter);
        isReceiverRegisted = true;
    }

    private void unRegisterReceiver() {
        if (receiver != null && isReceiverRegisted) {
            unregisterReceiver(receiver);
            isReceiverRegisted = false;
        }
    }

    private void showLoadPluginDialog() {

        // Not cancelable, so the dialog stays up until the plugin-loaded broadcast dismisses it or
        // the activity is destroyed.
        mTaskDialog = new ProgressDialog(this);
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage("语音控件初始化中...");
        mTaskDialog.show();
    }

    private void dismissLoadPluginDialog() {

        // Guarded so onDestroy can call it even when the dialog was never created.
        if (mTaskDialog != null && mTaskDialog.isShowing()) {

            mTaskDialog.dismiss();
        }
    }

    public void showSaveDialog() {
        // Each call creates a new dialog, and the field keeps only the latest one, so
        // dismissSaveDialog closes only that one.
        mTaskSaveDialog = new ProgressDialog(this);
        mTaskSaveDialog.setCancelable(false);
        mTaskSaveDialog.setMessage("正在保存...");
        mTaskSaveDialog.show();
    }

    public void dismissSaveDialog() {
        if (mTaskSaveDialog != null && mTaskSaveDialog.isShowing()) {
            mTaskSaveDialog.dismiss();
        }
    }

    private PluginSpeech pluginSpeech;

    private void initVoice() {
        // Takes the speech object from the PluginResource singleton and hands it to the editor's
        // record layout; editorManager must already be built.
        PluginResource pluginResource = PluginResource.getInstance();
        pluginSpeech = pluginResource.getPluginSpeech();
        editorManager.layoutRecordManager.setPluginSpeech(pluginSpeech);
    }


    /**
     * Registered only while the voice plugin is downloading; it waits for a broadcast whose
     * "isLoaded" extra is true.
     */
    private class PluginReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A false or missing "isLoaded" does nothing and the dialog stays open; a true value
            // attaches speech on the UI thread, closes the dialog and unregisters, so the handling
            // happens once.
            boolean isLoad = intent.getBooleanExtra("isLoaded", false);
            if (isLoad) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initVoice();
                        dismissLoadPluginDialog();
                        unRegisterReceiver();
                    }
                });

            }
        }

    }

    private void initToolbar() {
        // The toolbar is registered together with the template layout only when the layout
        // contains it.
        if (yj_web_toolbar != null) {
            editorManager.registerToolbar(yj_web_toolbar, layout_edit_template);
        }
    }

    private void initView() {
        view_bottom = (LinearLayout) findViewById(R.id.view_bottom);

        dwv_diary_view = (DiaryWriteViewer) findViewById(R.id.dwv_diary_view);

        yj_web_toolbar = (HorizontalYJToolbar) findViewById(R.id.yj_web_toolbar);

        tv_note_save = (TextView) findViewById(R.id.tv_note_save);
        ll_edit_top = (LinearLayout) findViewById(R.id.ll_edit_top);
        et_edit_title = (EditText) findViewById(R.id.et_edit_title);
        toolbar_container = (LinearLayout) findViewById(R.id.toolbar_container);
        iv_edit_add_notebook = (ImageView) findViewById(R.id.iv_edit_add_notebook);
        iv_edit_add_tag = (RelativeLayout) findViewById(R.id.iv_edit_add_tag);
        tv_tag_num = (TextView) findViewById(R.id.tv_tag_num);
        // Runs after tagList has been seeded from the intent, so the count is 0 or 1 here.
        tv_tag_num.setText("" + tagList.size());
        tv_create_time = (TextView) findViewById(R.id.tv_create_time);

        view_edit_bg = findViewById(R.id.view_edit_bg);
        view_template_bg = findViewById(R.id.view_template_bg);
        ll_picker_time = (LinearLayout) findViewById(R.id.ll_picker_time);
        iv_change_template = (ImageView) findViewById(R.id.iv_change_template);
        tv_no_height_tip = (TextView) findViewById(R.id.tv_no_height_tip);
        tv_exit = (TextView) findViewById(R.id.tv_exit);
        iv_back_to_last_operate = (ImageView) findViewById(R.id.iv_back_to_last_operate);
        iv_go_to_next_operate = (ImageView) findViewById(R.id.iv_go_to_next_operate);
        ll_top_title_parent = (LinearLayout) findViewById(R.id.ll_top_title_parent);
        iv_other_detail = (ImageView) findViewById(R.id.iv_other_detail);
        layout_diary_other_details = (ViewGroup) findViewById(R.id.layout_diary_other_details);
        layout_edit_template = (LinearLayout) findViewById(R.id.layout_edit_template);
        // Measured right after binding, before any animation changes its layout height.
        layoutThemeHeight = CommUtils.getMeasureHeight(layout_edit_template);
        details_panel_cancel = (TextView) findViewById(R.id.details_panel_cancel);
        info_text_count = (TextView) findViewById(R.id.info_text_count);
        my_notebook_name = (TextView) findViewById(R.id.my_notebook_name);
        my_tags = (TextView) findViewById(R.id.my_tags);
        ll_edit_notebook = (LinearLayout) findViewById(R.id.ll_edit_notebook);
        ll_edit_tags = (LinearLayout) findViewById(R.id.ll_edit_tags);
        rl_fake_top_panel = (RelativeLayout) findViewById(R.id.rl_fake_top_panel);
        // Hidden until showOtherDetails(true) reveals it.
        rl_fake_top_panel.setVisibility(View.INVISIBLE);
        pic_bubble = (ImageView) findViewById(R.id.pic_bubble);


    }

    private void setCreateTime() {
        // Formats the creation time as month and day; with no "createTime" extra the value passed
        // in is -1.
        tv_create_time.setText(CommUtils.formatDate(
                createTime, "M月d日"));
    }


    private void initEditorManager() {
        editorManager = new EditorManager(WebEditorActivity.this, view_bottom,
                dwv_diary_view, ll_edit_top, et_edit_title, ll_top_title_parent,
                toolbar_container, tv_no_height_tip, createTime, isNew,iv_change_template,tv_note_save);
        editorManager.setThemeValue(mCurrentTheme);
        // For a new note the editor starts with an empty source, type "1" and the measured height
        // of the top area as a string.
        if (isNew) {
            String noteSrc = "";
            String noteType = "1";
            String scrollHeight = "" + CommUtils.getMeasureHeight(ll_edit_top);
            editorManager.setDataTitle(noteSrc, noteType, scrollHeight);
        }
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        int msgid = msg.what;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tag picker result: tagList is cleared before "tagNames" is checked, so a result without
        // that extra empties the list but leaves both labels as they were. Example: ["a","b","c"]
        // builds " a," then " a, b," then, for the last entry without a comma, " a, b, c".
        if (requestCode == 1002 && data != null) {
            tagList.clear();
            ArrayList<String> datas = (ArrayList<String>) data.getSerializableExtra("tagNames");
            if (datas != null) {
                tagList.addAll(datas);
                tv_tag_num.setText("" + tagList.size());
                String tagsData = "";
                for (int i = 0; i < tagList.size(); i++) {
                    String tag = tagList.get(i);
                    if (i == tagList.size() - 1) {
                        tagsData += " " + tag;
                    } else {
                        tagsData += " " + tag + ",";
                    }
                }
                my_tags.setText(tagsData);
            }
        } else if (requestCode == 1001 && data != null) {
            // Notebook result: mBookId always takes the returned id, but the name label changes
            // only when the lookup finds a book with a non-null name.
            mBookId = data.getStringExtra("bookId");
            NoteBookInfo pbookInfo = NotebookManager.getNoteBookInfo(mBookId);
            if (pbookInfo != null && pbookInfo.bookname != null) {
                my_notebook_name.setText(pbookInfo.bookname);
            }
        } else if (editorManager != null && editorManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super.onKeyDown is never called, so this method alone decides what back
        // does.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A visible bottom panel with the keyboard closed is closed first; only after that
                // are the details panel, the template panel and finally exit considered.
                if (!LayoutManager.keyBoardIsOpen
                        && LayoutManager.bottomIsShow){
                    editorManager.layoutManager.hideAllLayout();
                }else {
                    if (isOpenDetailsPanel){
                        showOtherDetails(false);
                    }else if (isOpenChangeTemplate){
                        showChangeTemplates(false);
                    }else {
                        // An invisible save button is treated as nothing to save: the auto-save
                        // timer stops and the activity finishes without asking.
                        if (tv_note_save.getVisibility() == View.INVISIBLE) {
                            closeTask();
                            WebEditorActivity.this.finish();
                        } else {
                            showExitDialog();
                        }
                    }
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    public void showExitDialog() {
        // Saving dismisses this dialog, shows the saving progress dialog, stops the auto-save
        // timer and asks the editor for its HTML; not saving releases the draft and finishes.
        materialDialog = new MaterialDialog.Builder(this)
                .content("即将退出,是否保存？")
                .positiveText("保存")
                .negativeText("不保存")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dismissExitDialog();
                        showSaveDialog();
                        closeTask();
                        editorManager.getHtmlForEditor();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        deleteData();
                        dismissExitDialog();
                        WebEditorActivity.this.finish();
                    }
                })
                .show();

    }

    /**
     * Releases the draft held in the static currentDataInfo shared with the controllers; nothing
     * happens when it is null.
     */
    public void deleteData() {
        if (WebEditorBaseController.currentDataInfo != null) {
            NoteManager.releaseDraftNote(WebEditorBaseController.currentDataInfo);
        }
    }

    public void initAnimation() {
        // Show overlay: it becomes visible when the animation starts and fades alpha 0 to 0.8 over
        // 300 ms; the hide animator fades 0.8 to 0 and sets GONE at the end so the overlay leaves
        // the layout once transparent.
        alpaAnimator = ValueAnimator.ofFloat(0, 0.8f);
        alpaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) alpaAnimator.getAnimatedValue();
                view_edit_bg.setAlpha(alpha);
                view_edit_bg.requestLayout();
            }
        });
        alpaAnimator.setDuration(300);
        alpaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view_edit_bg.setVisibility(View.VISIBLE);
            }
        });
        alpaAnimator2 = ValueAnimator.ofFloat(0.8f, 0);
        alpaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) alpaAnimator2.getAnimatedValue();
                view_edit_bg.setAlpha(alpha);
                view_edit_bg.requestLayout();
            }
        });
        alpaAnimator2.setDuration(300);
        alpaAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view_edit_bg.setVisibility(View.GONE);
            }
        });

    }

    public void initAnimation2() {
        // Same pattern as initAnimation for the template overlay, with a peak alpha of 0.6.
        alpaAnimator3 = ValueAnimator.ofFloat(0, 0.6f);
        alpaAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) alpaAnimator3.getAnimatedValue();
                view_template_bg.setAlpha(alpha);
                view_template_bg.requestLayout();
            }
        });
        alpaAnimator3.setDuration(300);
        alpaAnimator3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view_template_bg.setVisibility(View.VISIBLE);
            }
        });
        alpaAnimator4 = ValueAnimator.ofFloat(0.6f, 0);
        alpaAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (float) alpaAnimator4.getAnimatedValue();
                view_template_bg.setAlpha(alpha);
                view_template_bg.requestLayout();
            }
        });
        alpaAnimator4.setDuration(300);
        alpaAnimator4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view_template_bg.setVisibility(View.GONE);
            }
        });
    }

    /**
     * initAnimation must have run first, because this starts alpaAnimator or alpaAnimator2. Each
     * call builds a new height animator; e.g. with otherDetailsHeight 400, opening drives the
     * layout height 0 to 400 over 300 ms and closing drives it 400 to 0.
     */
    public void showOtherDetails(boolean flag) {
        if (flag) {

            otherDetailsAnim = ValueAnimator.ofInt(0, otherDetailsHeight);
            alpaAnimator.start();
            isOpenDetailsPanel = true;
            rl_fake_top_panel.setVisibility(View.VISIBLE);
        } else {
            otherDetailsAnim = ValueAnimator.ofInt(otherDetailsHeight, 0);
            alpaAnimator2.start();
            isOpenDetailsPanel = false;
            rl_fake_top_panel.setVisibility(View.INVISIBLE);
        }
        otherDetailsAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentHeight = (int) otherDetailsAnim.getAnimatedValue();
                layout_diary_other_details.getLayoutParams().height = currentHeight;
                layout_diary_other_details.requestLayout();
            }
        });
        otherDetailsAnim.setDuration(300);
        otherDetailsAnim.start();
    }


    /**
     * initAnimation2 must have run first, because this starts alpaAnimator3 or alpaAnimator4; the
     * height runs between 0 and layoutThemeHeight over 300 ms.
     */
    public void showChangeTemplates(boolean flag) {
        if (flag) {
            layoutTemplateAnimator = ValueAnimator.ofInt(0, layoutThemeHeight);
            alpaAnimator3.start();
            isOpenChangeTemplate = true;
        } else {
            layoutTemplateAnimator = ValueAnimator.ofInt(layoutThemeHeight, 0);
            alpaAnimator4.start();
            isOpenChangeTemplate = false;
        }
        layoutTemplateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int currentHeight = (int) layoutTemplateAnimator.getAnimatedValue();
                layout_edit_template.getLayoutParams().height = currentHeight;
                layout_edit_template.requestLayout();
            }
        });
        layoutTemplateAnimator.setDuration(300);
        layoutTemplateAnimator.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume may rewrite the clipboard text and closes a template panel that was left
        // open.
        checkHtmlTagContent();
        if (isOpenChangeTemplate){
            showChangeTemplates(false);
        }
    }

    /**
     * Only the first clip item's text is used. It is filtered with filterUnicodeFromUTF8 and
     * hashed, and when the hash differs from the stored one, line feeds become CRLF, the text is
     * written back and the hash of the rewritten text is stored. On the next resume the stored
     * hash matches as long as the filter leaves that text unchanged, so the clip is not converted
     * again into "\r\r\n".
     */
    private void checkHtmlTagContent() {
        ClipboardManager mClipManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String md5Str = CommUtils.getPreference("checkHtmlTagContent");
        if (mClipManager != null && mClipManager.hasPrimaryClip()) {
            String plainStr = "";
            ClipData.Item item = mClipManager.getPrimaryClip().getItemAt(0);
            CharSequence str = item.getText();
            if (!(str == null) && !str.toString().equals("")) {
                plainStr = str.toString();
                plainStr = CommUtils.filterUnicodeFromUTF8(plainStr);
                if (md5Str == null || !md5Str.equals(CommUtils.md5(plainStr))) {
                    plainStr = plainStr.replace("\n", "\r\n");
                    ClipData clipData = ClipData.newPlainText(null, plainStr);
                    mClipManager.setPrimaryClip(clipData);
                    CommUtils.savePreference("checkHtmlTagContent", CommUtils.md5(plainStr));
                }
            }
        }
    }


    @Override
    public void onDestroy() {

        // The LayoutManager flags are static and shared, so they are reset here for the next
        // editor instance to start with the keyboard closed, the bottom panel hidden and the web
        // view unfocused.
        super.onDestroy();
        closeTask();
        clearWebview();
        LayoutManager.bottomIsShow = false;
        LayoutManager.keyBoardIsOpen = false;
        LayoutManager.webIsFocus = false;
        // Only the "init" path bound the service.
        if (conn != null) {
            unbindService(conn);
        }

        // The font receiver is static and shared; its flag is cleared whether or not unregistering
        // succeeds. On IllegalArgumentException the method returns here, so the dialog, plugin
        // receiver and bubble receiver steps below are not run in that case.
        if (DownLoadFont.receiver != null && DownLoadFont.receiver.getRegisteFlag()) {
            try {
                WebEditorActivity.this.unregisterReceiver(DownLoadFont.receiver);
                DownLoadFont.receiver.setRegisteFlag(false);
            } catch (IllegalArgumentException e) {
                DownLoadFont.receiver.setRegisteFlag(false);
                e.printStackTrace();
                return;
            }
            CommLog.e("注销了DownLoadFont");
        }
        dismissLoadPluginDialog();
        unRegisterReceiver();
        dismissExitDialog();
        // Any exception while unregistering only drops the reference.
        if(mBubbleReceiver != null){
            try{
                unregisterReceiver(mBubbleReceiver);
            }catch(Exception e){
                mBubbleReceiver = null;
            }
        }
    }

    private void dismissExitDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
    }

    public void closeTask() {
        // Both static flags go back to true, and the timer and its task are cancelled only when
        // both are set.
        isAutoSaved = true;
        isCanAutoSave = true;
        boolean bb = true;
        if ((task != null & timer != null) == bb) {
            task.cancel();
            timer.cancel();
        }
    }

    private void clearWebview() {
        // Exceptions are swallowed so that onDestroy always continues past this step.
        try {
            dwv_diary_view.removeAllViews();
            dwv_diary_view.destroy();
        } catch (Exception e) {
        }
    }


    private void setBubble() {
        // The bubble appears only once: the preference defaults to true and is set to false the
        // first time it is shown, and a tap on it hides it.
        if (CommUtils.getPreferenceBoolean("notebookBubble_editing_note",true)) {
            pic_bubble.setVisibility(View.VISIBLE);
            pic_bubble.setImageResource(R.mipmap.pic_bubble_notebook_edit);
            CommUtils.savePreference("notebookBubble_editing_note",false);
            pic_bubble.setOnClickListener(new View.OnClickListener() {
                private int count = 0;
                @Override
                public void onClick(View v) {
                    if (count == 0) {
                        pic_bubble.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private Timer timer;
    private TimerTask task;
    /**
     * Static, so the values are shared by every editor instance; closeTask resets both to true.
     */
    public static boolean isCanAutoSave = true;
    public static boolean isAutoSaved = true;

    /**
     * Receives the SHOW_EDIT_NOTE_BUBBLE broadcast registered in onCreate and shows the one-time
     * bubble.
     */
    public class BubbleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setBubble();
        }
    }
}
