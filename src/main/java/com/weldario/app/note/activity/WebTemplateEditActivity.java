/*
 * Hosts a note editor that runs inside a web view, letting the user write a note from a template,
 * then save it or discard it. onCreate picks the day or night theme and reads the intent extras.
 * If images came with the intent, it converts them in the background first, and postExecute builds
 * the editor manager from that result. It then picks the add or edit controller and connects the
 * voice plugin, now or after a download broadcast arrives. A Timer posts TIME_DOWN to the main
 * handler every ten seconds, and each tick asks the page for its HTML as an auto-save. The back
 * key closes open panels first, and only then exits or asks whether to save.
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
import android.os.Build;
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
import com.weldario.app.note.controller.WebTemplateEditorAddController;
import com.weldario.app.note.controller.WebTemplateEditorBaseController;
import com.weldario.app.note.controller.WebTemplateEditorEditController;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.connection.DataServiceConnection;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.plugin.DownLoadPlugin;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.service.DataService;
import com.weldario.multiphoto.ImageItem;
import com.weldario.multiphoto.crop.CropImageActivity;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.compoment.MyAsyncTask;
import com.weldario.webeditor.manager.EditorTemplateManager;
import com.weldario.webeditor.toolbar.HorizontalYJToolbar;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen-level state lives in public fields because the controllers and the editor manager, which
 * receive this activity, work on the same views and flags.
 */
public class WebTemplateEditActivity extends BaseActivity {
    private static final String TAG = "WebTemplateEditActivity";
    public static final int NOTE_EDIT_DATA_INIT_OK = 10001;
    public static final int GET_HTML_FINSH = 10003;
    /**
     * Message code for the auto-save tick; timeDown posts it and processMainHandleMessage handles
     * it on the UI thread.
     */
    private static final int TIME_DOWN = 3;
    /**
     * Static, so it is shared by every instance; each tick sets it true before requesting HTML,
     * and closeTask resets it to false.
     */
    public static boolean isAutoSaved = false;
    /**
     * Stays -1 when the intent has no createTime extra; it is passed to the editor manager and
     * formatted into the date label.
     */
    public long createTime = -1;
    /**
     * Seeded from the tagName extra in postExecute; the tag picker result (request 1002) replaces
     * it entirely.
     */
    public ArrayList<String> tagList = new ArrayList<>();
    public EditorTemplateManager editorManager;

    public RelativeLayout iv_edit_add_tag;
    public ImageView iv_change_template;

    public boolean isOpenDetailsPanel = false;
    private LinearLayout view_bottom;
    /**
     * Measured once in initView and used as the fully open height when the template panel
     * animates.
     */
    public int layoutThemeHeight;
    public View view_edit_bg;
    public View view_template_bg;
    /**
     * Set at the start of each showChangeTemplates call, not when its animation ends, so the back
     * key sees the new state mid-animation.
     */
    public boolean isOpenChangeTemplate = false;
    public LinearLayout ll_edit_top;
    private LinearLayout toolbar_container;
    public DiaryWriteViewer dwv_template_view;
    public TextView tv_note_save;
    public ImageView iv_back_to_last_operate;
    public ImageView iv_go_to_next_operate;
    public ArrayList<TemplateInfo> templateList;
    public String asynTag = "";
    public EditText et_edit_title;
    public ImageView iv_other_detail;
    public LinearLayout ll_edit_notebook;
    public LinearLayout ll_edit_tags;
    public ViewGroup layout_diary_other_details;
    /**
     * Open target height of the details panel; measured in postExecute and used by
     * showOtherDetails.
     */
    public int otherDetailsHeight;
    public PluginSpeech pluginSpeech;
    private ProgressDialog mTaskDialog;
    private ProgressDialog mTaskSaveDialog;
    private MaterialDialog materialDialog;
    public ArrayList<String> dataInfoIds;
    public TextView tv_back;
    public TextView tv_create_time;
    public LinearLayout layout_edit_template;
    private HorizontalYJToolbar yj_web_toolbar;
    /**
     * Pairs of fades: the first and second move view_edit_bg between 0 and 0.8, the third and
     * fourth move view_template_bg between 0 and 0.6; initAnimation and initAnimation2 must build
     * them before either panel is toggled.
     */
    private ValueAnimator alpaAnimator, alpaAnimator2, alpaAnimator3, alpaAnimator4;
    private ValueAnimator otherDetailsAnim, layoutTemplateAnimator;
    public String mBookId;
    public TextView my_notebook_name;
    public TextView my_tags;
    public boolean isNew;
    public boolean isCopy;
    /**
     * Created only by timeDown, which runs only above KitKat; on older systems both stay null,
     * which closeTask checks for.
     */
    public Timer timer;
    public TimerTask task;
    public TextView info_text_count;
    /**
     * String that the image task produces; it stays empty when no images were passed, and it is
     * handed to the editor manager.
     */
    private String imgs = "";
    public TextView details_panel_cancel;
    // 主题的名称
    public String mBaseThemeName = "";
    public String mThemeName = "";
    /**
     * Recorded alongside setTheme so the editor manager can be given the same theme.
     */
    private int mCurrentTheme = R.style.DayTheme;
    public TextView tv_tag_num;
    private PluginReceiver receiver;
    public String tagName;
    /**
     * Guards unregistering, because unregistering a receiver that is not registered throws.
     */
    private boolean isReceiverRegisted = false;
    private DataServiceConnection conn; // the shortcut's binding to the data service


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        if (NightModeToggle.getState()) {
            setTheme(R.style.NightTheme);
            mCurrentTheme = R.style.NightTheme;
        } else {
            setTheme(R.style.DayTheme);
            mCurrentTheme = R.style.DayTheme;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_template_edit);
        // Views are looked up and the template panel height is measured before any intent data is
        // read.
        initView();
        boolean init = getIntent().getBooleanExtra("init", false);
        // When the intent carries init=true, this activity sets up what it needs itself: plugin
        // resources, a started and bound DataService, and an analytics event.
        if (init) {
            PluginResource pr = PluginResource.getInstance();
            pr.initPluginResource(this);
            Intent intent = new Intent(this, DataService.class);
            startService(intent);
            conn = new DataServiceConnection(UserManager.getInstance().getUserInfo());
            Intent intent2 = new Intent(this, DataService.class);
            // The connection is kept in conn so that onDestroy can unbind it.
            bindService(intent2, conn, Context.BIND_AUTO_CREATE);
            MobclickAgent.onEvent(this, "点击快捷方式新增主题");
        }

        CommLog.e("web", "手机RELEASE：" + Build.VERSION.RELEASE);
        CommLog.e("web", "手机SDK_INT：" + Build.VERSION.SDK_INT);
        CommLog.e("web", "手机KITKAT：" + Build.VERSION_CODES.KITKAT);
        // Auto-save runs only on API levels above KITKAT (19), that is 20 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            CommLog.e("web", "手机版本大于");
            AsyncTaskUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The timer is built on a worker thread; its first tick comes 10 s after
                    // scheduling and then every 10 s.
                    timeDown();
                    timer.schedule(task, 10000, 10000);
                }
            });

        }

        // Defaults when an extra is missing: isNew true, isCopy false, and null for the string
        // extras.
        isNew = getIntent().getBooleanExtra("isNew", true);
        isCopy = getIntent().getBooleanExtra("isCopy", false);
        mBookId = getIntent().getStringExtra("editorNewAddForNotebookList");
        tagName = getIntent().getStringExtra("tagName");
        createTime = getIntent().getLongExtra("createTime", -1);
        mBaseThemeName = getIntent().getStringExtra("baseThemeName");
        mThemeName = getIntent().getStringExtra("themeName");
        this.dataInfoIds = getIntent().getStringArrayListExtra("dataInfoIds");
        ArrayList<ImageItem> images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("extra_result_items");
        // With images, postExecute runs from the task's listener once imgs holds the result;
        // without them it runs at once and imgs stays empty.
        if (images != null) {
            MyAsyncTask myAsyncTask = new MyAsyncTask(this);
            myAsyncTask.execute(images);
            myAsyncTask.setListener(new MyAsyncTask.PostExecuteListener() {
                @Override
                public void postExecuteExe(String str) {
                    imgs = str;
                    postExecute();
                }
            });
        } else {
            postExecute();
        }
    }

    /**
     * Finishes setup once imgs is known. templateList must be loaded before initEditorManager
     * reads it, and editorManager must exist before initToolbar and initVoice use it.
     */
    private void postExecute() {
        // 如果有标签，则添加至集合中
        if (tagName != null && !tagName.isEmpty()) {
            tagList.add(tagName);
        }

        otherDetailsHeight = CommUtils.getMeasureHeight(layout_diary_other_details);
        templateList = TemplateManager.getAllNativeThemeTemplates(mBaseThemeName);

        //判断当前主题是否在系统中做了调整
        for (String name : EditorConst.THEME_NAME) {
            if (name.equals(mBaseThemeName)) {
                iv_change_template.setVisibility(View.VISIBLE);
            }
        }

        initEditorManager();
        initToolbar();

        // Both branches post the same message; the only difference is which controller is stored
        // in the inherited baseController.
        if (isNew) {
            baseController = new WebTemplateEditorAddController(this);
            sendMainHandlerMessage(NOTE_EDIT_DATA_INIT_OK, null);
        } else {
            baseController = new WebTemplateEditorEditController(this);
            sendMainHandlerMessage(NOTE_EDIT_DATA_INIT_OK, null);
        }
        setCreateTime();

        // 当初始化语音控件时，弹框，等待下载完毕后，再点
        if (DownLoadPlugin.isDownloading) {
            registerReceiver();
            showLoadPluginDialog();
        } else {
            initVoice();
        }
    }

    /**
     * Builds the fades for the template backdrop: fading in makes the view visible at the first
     * frame, and fading out hides it after the last frame, so the backdrop never blocks touches
     * while it is invisible.
     */
    public void initAnimation2() {

        alpaAnimator3 = ValueAnimator.ofFloat(0f, 0.6f);

        alpaAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) alpaAnimator3.getAnimatedValue();
                view_template_bg.setAlpha(f);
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

        alpaAnimator4 = ValueAnimator.ofFloat(0.6f, 0f);
        alpaAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) alpaAnimator4.getAnimatedValue();
                view_template_bg.setAlpha(f);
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
     * Builds a new 300 ms height animator on every call, from 0 to layoutThemeHeight or back, and
     * writes the panel's layout height on each frame, together with the backdrop fade.
     */
    public void showChangeTemplates(boolean isflag) {
        if (isflag) {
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
                int value = (Integer) layoutTemplateAnimator.getAnimatedValue();
                layout_edit_template.getLayoutParams().height = value;
                layout_edit_template.requestLayout();
            }
        });
        layoutTemplateAnimator.setDuration(300);
        layoutTemplateAnimator.start();
    }

    /**
     * Calls the Context overload with an IntentFilter for the voice plugin action and records that
     * the receiver is registered.
     */
    private void registerReceiver() {
        receiver = new PluginReceiver();
        IntentFilter filter = new IntentFilter("com.weldario.mark.app.VOICE_PLUGIN");
        registerReceiver(receiver, filter);
        isReceiverRegisted = true;
    }

    /**
     * A second call does nothing, because the flag is cleared after the first unregister.
     */
    public void unRegisterReceiver() {
        if (receiver != null && isReceiverRegisted) {
            unregisterReceiver(receiver);
            isReceiverRegisted = false;
        }
    }

    /**
     * The dialog cannot be cancelled; it is closed by PluginReceiver after a successful load, or
     * in onDestroy.
     */
    private void showLoadPluginDialog() {
        mTaskDialog = new ProgressDialog(this);
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage("语音控件初始化中...");
        mTaskDialog.show();
    }

    private void dismissLoadPluginDialog() {
        if (mTaskDialog != null && mTaskDialog.isShowing()) {
            mTaskDialog.dismiss();
        }
    }

    /**
     * Creates a new non-cancellable dialog on each call; the Save choice in showExitDialog shows
     * it.
     */
    public void showSaveDialog() {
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

    /**
     * Takes the speech plugin from the PluginResource singleton and gives it to the editor, so
     * editorManager must already exist.
     */
    private void initVoice() {
        PluginResource pr = PluginResource.getInstance();
        pluginSpeech = pr.getPluginSpeech();
        editorManager.setPluginSpeech(pluginSpeech);
    }

    /**
     * The task only posts TIME_DOWN, so the web view is reached from the main handler and not from
     * the Timer thread, which matters because WebView calls belong on the UI thread.
     */
    private void timeDown() {

        timer = new Timer();
        task = new TimerTask() {

            @Override
            public void run() {

                sendMainHandlerMessage(TIME_DOWN, 0);

            }
        };

    }

    /**
     * Broadcasts without isLoaded=true are ignored; the first successful one sets up voice on the
     * UI thread and then unregisters itself.
     */
    private class PluginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * The same toolbar is passed for two parameters, together with the template panel; nothing is
     * registered if the layout has no toolbar.
     */
    private void initToolbar() {
        if (yj_web_toolbar != null) {
            editorManager.registerToolbar(yj_web_toolbar, yj_web_toolbar, layout_edit_template);
        }
    }


    private void initView() {

        view_bottom = (LinearLayout) findViewById(R.id.view_bottom);
        dwv_template_view = (DiaryWriteViewer) findViewById(R.id.dwv_template_view);
        yj_web_toolbar = (HorizontalYJToolbar) findViewById(R.id.yj_web_toolbar);
        tv_note_save = (TextView) findViewById(R.id.tv_note_save);
        ll_edit_top = (LinearLayout) findViewById(R.id.ll_edit_top);
        toolbar_container = (LinearLayout) findViewById(R.id.toolbar_container);
        iv_edit_add_tag = (RelativeLayout) findViewById(R.id.iv_edit_add_tag);
        tv_tag_num = (TextView) findViewById(R.id.tv_tag_num);
        // tagList is still empty here, so the count reads 0 until a tag picker result rewrites it.
        tv_tag_num.setText("" + tagList.size());
        tv_create_time = (TextView) findViewById(R.id.tv_create_time);
        view_edit_bg = (View) findViewById(R.id.view_edit_bg);
        tv_back = (TextView) findViewById(R.id.tv_back);
        iv_change_template = (ImageView) findViewById(R.id.iv_change_template);
        view_template_bg = (View) findViewById(R.id.view_template_bg);
        layout_edit_template = (LinearLayout) findViewById(R.id.layout_edit_theme);
        // The panel is measured right after lookup; this height becomes the open size in
        // showChangeTemplates.
        layoutThemeHeight = CommUtils.getMeasureHeight(layout_edit_template);
        iv_back_to_last_operate = (ImageView) findViewById(R.id.iv_back_to_last_operate);
        iv_go_to_next_operate = (ImageView) findViewById(R.id.iv_go_to_next_operate);

        iv_other_detail = (ImageView) findViewById(R.id.iv_other_detail);
        layout_diary_other_details = (ViewGroup) findViewById(R.id.layout_diary_other_details);
        details_panel_cancel = (TextView) findViewById(R.id.details_panel_cancel);
        info_text_count = (TextView) findViewById(R.id.info_text_count);
        my_notebook_name = (TextView) findViewById(R.id.my_notebook_name);
        my_tags = (TextView) findViewById(R.id.my_tags);
        ll_edit_notebook = (LinearLayout) findViewById(R.id.ll_edit_notebook);
        ll_edit_tags = (LinearLayout) findViewById(R.id.ll_edit_tags);
    }

    private void setCreateTime() {
        // Formats createTime as month and day using the pattern M月d日.
        tv_create_time.setText(CommUtils.formatDate(createTime, "M月d日"));
    }

    private void initEditorManager() {
        // The toolbar container starts hidden; the manager receives it, the views, createTime,
        // isNew and the converted images, then the theme and template list.
        toolbar_container.setVisibility(View.GONE);
        editorManager = new EditorTemplateManager(this, view_bottom, dwv_template_view,
                toolbar_container, createTime, isNew, imgs, iv_change_template, tv_note_save);
        editorManager.setThemeValue(mCurrentTheme);
        editorManager.setTemplateList(templateList);
    }


    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);

        switch (msg.what) {
            case TIME_DOWN:
                CommLog.e("web", "自动保存");
                isAutoSaved = true;
                // 进行自动保存
                dwv_template_view.loadUrl("javascript:cj_editor.getHTML('asyn')");

                break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1002 carries tag names and 1001 carries a notebook id; other codes go to
        // editorManager, and if it reports the result as consumed, super is skipped.
        if (requestCode == 1002 && data != null) {

            // tagList is cleared even when the result carries no tag list.
            tagList.clear();
            ArrayList<String> tags = (ArrayList<String>) data.getSerializableExtra("tagNames");
            if (tags != null) {
                tagList.addAll(tags);
                tv_tag_num.setText("" + tagList.size());

                String tagData = "";

                // Joins the tags with a leading space and a trailing comma on every tag except the
                // last; for example, a, b, c gives " a,", then " a, b,", then " a, b, c".
                for (int i = 0; i < tagList.size(); i++) {
                    String tagName = tagList.get(i);
                    if (i == tagList.size() - 1) {
                        tagData = tagData + " " + tagName;
                    } else {
                        tagData = tagData + " " + tagName + ",";
                    }
                }
                my_tags.setText(tagData);
            }
        } else if (requestCode == 1001 && data != null) {
            mBookId = data.getStringExtra("bookId");
            NoteBookInfo notebook = NotebookManager.getNoteBookInfo(mBookId);
            // mBookId is updated in any case, but the label changes only when the notebook is
            // found and has a name.
            if (notebook != null && notebook.bookname != null) {
                my_notebook_name.setText(notebook.bookname);

            }

        } else {

            if (editorManager != null) {
                boolean result = editorManager.onActivityResult(requestCode, resultCode, data);
                if (result) {
                    return;
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the shared crop flag, normalises the clipboard, and closes the template panel if
        // it is open when the screen returns.
        CropImageActivity.crop_need_back = false;

        checkHtmlTagContent();

        if (isOpenChangeTemplate) {
            showChangeTemplates(false);
        }

    }

    /**
     * Rewrites plain-text clipboard content from \n to \r\n line endings and stores the MD5 of the
     * rewritten text in a preference. On the next resume the same text matches that hash and is
     * left alone; otherwise "a\r\nb" would become "a\r\r\nb".
     */
    private void checkHtmlTagContent() {
        ClipboardManager mClipManager = (ClipboardManager) getApplicationContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        String md5 = CommUtils.getPreference("checkHtmlTagContent");
        if (mClipManager != null) {
            if (mClipManager.hasPrimaryClip()) {
                ClipData clip = mClipManager.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                CharSequence contents = item.getText();
                if (item != null && contents != null && contents.toString() != null) {
                    String strContents = contents.toString();

                    // 检查是否存在非法unicode
                    strContents = CommUtils.filterUnicodeFromUTF8(strContents);

                    if (md5 == null || !md5.equals(CommUtils.md5(strContents))) {
                        // 进行\n转 \r\n
                        strContents = strContents.replace("\n", "\r\n");
                        ClipData clipData = ClipData.newPlainText("text", strContents);
                        mClipManager.setPrimaryClip(clipData);
                        CommUtils.savePreference("checkHtmlTagContent", CommUtils.md5(strContents));
                    }
                }
            }
        }

    }

    /**
     * Back is handled in order: hide the editor's bottom panels, close details, close templates,
     * then either exit directly or ask whether to save. Every back path returns false; other keys
     * go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (editorManager == null) {
                return flag;
            }
            // Bottom panels are hidden first only while the keyboard is closed and a panel is
            // showing; otherwise the panel checks below apply.
            if (!editorManager.keyBoardIsOpen && editorManager.bottomIsShow) {
                editorManager.hideAllLayout();
            } else {
                // 关闭详情面板
                if (isOpenDetailsPanel) {

                    showOtherDetails(false);
                    return flag;
                }
                // 关闭模板面板
                else if (isOpenChangeTemplate) {
                    showChangeTemplates(false);
                    return flag;
                } else if (tv_note_save.getVisibility() == View.INVISIBLE) {
                    closeTask();
                    finish();
                    return flag;
                } else {
                    showExitDialog();
                    return flag;
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Save stops the timer through closeTask, which also clears isAutoSaved before
     * getHtmlForEditor is called, so this request is not marked as an auto-save. Don't Save
     * releases the current draft and then finishes.
     */
    public void showExitDialog() {
        materialDialog = new MaterialDialog.Builder(WebTemplateEditActivity.this)
            .content("即将退出,是否保存？")
            .positiveText("保存")
            .negativeText("不保存")
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    dismissExitDialog();
                    showSaveDialog();
                    closeTask();
                    editorManager.getHtmlForEditor();// 获取数据

                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    deleteData();
                    dismissExitDialog();
                    finish();
                }
            })
            .show();
    }

    /**
     * Acts on the draft held in the base controller's static currentJsonInfo, and does nothing
     * when that is null.
     */
    public void deleteData() {
        if (WebTemplateEditorBaseController.currentJsonInfo != null) {
            NoteManager.releaseDraftNote(WebTemplateEditorBaseController.currentJsonInfo);

        }
    }

    /**
     * Same shape as initAnimation2 but for view_edit_bg with a peak of 0.8. It becomes visible
     * when the fade-in starts and is hidden when the fade-out ends.
     */
    public void initAnimation() {
        alpaAnimator = ValueAnimator.ofFloat(0f, 0.8f);

        alpaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) alpaAnimator.getAnimatedValue();
                view_edit_bg.setAlpha(f);
                view_edit_bg.requestLayout();
            }
        });

        alpaAnimator.setDuration(300);
        alpaAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                view_edit_bg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {

            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

        alpaAnimator2 = ValueAnimator.ofFloat(0.8f, 0f);
        alpaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) alpaAnimator2.getAnimatedValue();
                view_edit_bg.setAlpha(f);
                view_edit_bg.requestLayout();
            }
        });

        alpaAnimator2.setDuration(300);
        alpaAnimator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                view_edit_bg.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });
    }

    /**
     * Mirrors showChangeTemplates for the details panel, animating between 0 and
     * otherDetailsHeight over 300 ms and setting isOpenDetailsPanel at once.
     */
    public void showOtherDetails(boolean isflag) {
        if (isflag) {
            otherDetailsAnim = ValueAnimator.ofInt(0, otherDetailsHeight);
            alpaAnimator.start();
            isOpenDetailsPanel = true;
        } else {
            otherDetailsAnim = ValueAnimator.ofInt(otherDetailsHeight, 0);
            alpaAnimator2.start();
            isOpenDetailsPanel = false;
        }
        otherDetailsAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) otherDetailsAnim.getAnimatedValue();
                layout_diary_other_details.getLayoutParams().height = value;

                layout_diary_other_details.requestLayout();
            }
        });
        otherDetailsAnim.setDuration(300);
        otherDetailsAnim.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets static state shared with other screens (the crop flag and the editor config),
        // stops the timer and unbinds the service if this instance bound it.
        CropImageActivity.crop_need_back = false;

        EditorTemplateManager.mConfig = null;
        closeTask();
        if (conn != null) {
            unbindService(conn);
        }
        // 取消页面的广播
        if (DownLoadFont.receiver != null && DownLoadFont.receiver.getRegisteFlag()) {
            try {
                unregisterReceiver(DownLoadFont.receiver);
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
    }

    /**
     * Checks isShowing so that both exit paths and onDestroy can call it.
     */
    private void dismissExitDialog() {
        if (materialDialog != null && materialDialog.isShowing()) {
            materialDialog.dismiss();
        }
    }

    /**
     * Cancelling a java.util.Timer ends its thread, and a cancelled Timer cannot be scheduled
     * again, so auto-save stays off for this instance once this runs.
     */
    public void closeTask() {
        isAutoSaved = false;
        if (task != null & timer != null) {
            task.cancel();
            timer.cancel();
        }
    }
}
