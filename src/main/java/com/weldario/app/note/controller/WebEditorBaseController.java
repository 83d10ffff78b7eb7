/*
 * Shared controller for the rich-text note editor: it routes the editor activity's clicks through
 * onClick, runs a dialog for changing the note's creation time, and turns HTML from the editor
 * page into the static currentDataInfo. initView registers a JavaScript bridge named getHtml on
 * the editor web view, then initData loads the template list and calls the subclass's
 * setCurrentDataInfo. Saving has two halves: the save button calls editorManager.getHtmlForEditor,
 * and HTML arrives back through showSourceAllData, which runs saveNote on a worker thread and then
 * calls the subclass's submitInfo2NoteManager. Main-handler message 1001 calls setDataToView,
 * which subclasses override to fill the editor.
 */
package com.weldario.app.note.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.webeditor.calendar.CalendarUtil;
import com.weldario.webeditor.manager.LayoutManager;
import com.weldario.webeditor.utils.EditorUtils;
import com.bigkoo.pickerview.DatePickerView;
import com.bigkoo.pickerview.view.WheelDate;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 富文本基类
 */
public abstract class WebEditorBaseController extends BaseController {

    /**
     * Set in initView by casting currAct, so the host must be a WebEditorActivity; every other
     * method reads it and would see null before initView.
     */
    public WebEditorActivity mActivity;
    //日历
    private Calendar calCalendar;
    /**
     * Both pickers draw into ll_picker_time and are rebuilt each time their tab is tapped, so only
     * the one created last is live.
     */
    private DatePickerView pvDate;
    private DatePickerView pvTime;
    /**
     * These dialog widgets stay null until showChangeTimeDialog inflates the layout; their onClick
     * branches can only fire after that.
     */
    private LinearLayout ll_picker_time;
    private TextView tv_pick_date;
    private TextView tv_pick_time;
    private TextView tv_date;
    private TextView tv_week;
    private TextView tv_time;
    private TextView tv_calendar_china;
    private ImageView iv_pick_exit;
    private ImageView iv_save_create_time; //定义控件
    private View timeView;
    /**
     * Replaced by a new dialog on each showChangeTimeDialog call; dissmissDialog closes whichever
     * one was created last.
     */
    private AlertDialog dialog;
    /**
     * Filled in initData from editorManager; subclasses check it for null before handing it to the
     * editor.
     */
    protected ArrayList<TemplateInfo> templateList; //所有模板列表
    /**
     * Static, so one note object is shared by every controller instance; saveNote fills it on a
     * worker thread and subclasses submit it.
     */
    public static NoteDataInfo currentDataInfo;

    public WebEditorBaseController(BaseActivity act) {
        super(act);
    }


    @Override
    protected void initView() {
        // Must run first: initData and the bridge registration both go through mActivity.
        mActivity = (WebEditorActivity) currAct;
        calCalendar = Calendar.getInstance();
        //添加java对象给js调用
        mActivity.dwv_diary_view.addJavascriptInterface(new InJavaScriptLocalObj(), "getHtml");
        // editorManager must already exist on the activity here, because initData reads templates
        // from it.
        initData();
    }

    @Override
    protected void initEventListener() {
        // Every view below routes to this controller's onClick; the time dialog's own views are
        // registered separately in showChangeTimeDialog.
        mActivity.tv_note_save.setOnClickListener(this);
        mActivity.iv_edit_add_tag.setOnClickListener(this);
        mActivity.iv_edit_add_notebook.setOnClickListener(this);
        mActivity.tv_create_time.setOnClickListener(this);
        mActivity.view_edit_bg.setOnClickListener(this);
        mActivity.view_template_bg.setOnClickListener(this);
        mActivity.tv_exit.setOnClickListener(this);
        mActivity.iv_back_to_last_operate.setOnClickListener(this);
        mActivity.iv_go_to_next_operate.setOnClickListener(this);
        mActivity.layout_diary_other_details.setOnClickListener(this);
        mActivity.iv_other_detail.setOnClickListener(this);
        mActivity.details_panel_cancel.setOnClickListener(this);
        mActivity.ll_edit_notebook.setOnClickListener(this);
        mActivity.ll_edit_tags.setOnClickListener(this);
        mActivity.rl_fake_top_panel.setOnClickListener(this);
        mActivity.iv_change_template.setOnClickListener(this);

        mActivity.initAnimation();
        mActivity.initAnimation2();
    }

    /**
     * Builds a year-month-day wheel seeded from mActivity.createTime; each selection rewrites
     * tv_date and recomputes the weekday and lunar labels from the new date joined with the
     * current tv_time text.
     */
    private void initDatePicker() {
        pvDate = new DatePickerView(mActivity, WheelDate.Type.YEAR_MONTH_DAY, ll_picker_time);
        pvDate.setTime(CommUtils.longToDate(mActivity.createTime, "yyyy-MM-dd HH:mm:ss"));
        // Cyclic wheels wrap from the last value back to the first.
        pvDate.setCyclic(true);
        pvDate.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The date label uses the unpadded "yyyy-M-d" form, the same form that
                // showChangeTimeDialog writes and the save branch parses.
                tv_date.setText(CommUtils.DateToString(date, "yyyy-M-d"));
                long createTimeL = CommUtils.stringToTime(tv_date.getText() + " " + tv_time.getText().toString(), "yyyy-MM-dd HH:mm:ss");
                String week = CommUtils.getWeekOfDate(createTimeL);
                tv_week.setText(" " + week + " ");
                tv_calendar_china.setText(getcurrentChinaDate(createTimeL));
            }
        });
    }


    /**
     * Builds an hour-minute wheel; a selection only rewrites tv_time, because the weekday and
     * lunar labels depend only on the date.
     */
    private void initTimePicker() {
        pvTime = new DatePickerView(mActivity, WheelDate.Type.HOURS_MINS, ll_picker_time);
        pvTime.setTime(CommUtils.longToDate(mActivity.createTime, "yyyy-MM-dd HH:mm:ss"));
        pvTime.setCyclic(true);
        pvTime.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                tv_time.setText(CommUtils.DateToString(date, "HH:mm:ss"));
            }
        });
    }


    /**
     * Empty hook, reached through main-handler message 1001; subclasses override it to push the
     * loaded note into the editor.
     */
    protected void setDataToView() {
    }

    @Override
    protected void initData() {
        // Templates are read before setCurrentDataInfo, so templateList is ready when
        // setDataToView later needs it.
        templateList = mActivity.editorManager.getAllNativeTemplateList();
        // Subclasses set currentDataInfo and mActivity.createTime here; the time dialog and
        // saveNote both read createTime.
        setCurrentDataInfo();
    }

    /**
     * API 16 is needed for View.setBackground, used by the picker tab branches.
     */
    @TargetApi(16)
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_note_save) {
            // The progress dialog opens before the editor is asked for HTML; showSourceAllData or
            // the subclass callbacks close it after saving.
            mActivity.showSaveDialog();
            mActivity.closeTask();
            mActivity.editorManager.getHtmlForEditor();
        } else if (id == R.id.ll_edit_notebook) {
            // Returns with request code 1001; the activity handles the result.
            Intent intent = new Intent(mActivity, InfoAddNoteBookActivity.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("bookId", mActivity.mBookId);
            mActivity.startActivityForResult(intent, 1001);
        } else if (id == R.id.ll_edit_tags) {
            Intent tagIntent = new Intent(mActivity, InfoAddTagActivity.class);
            tagIntent.putExtra("isEdit", true);
            tagIntent.putExtra("tags", mActivity.tagList);
            mActivity.startActivityForResult(tagIntent, 1002);
        } else if (id == R.id.tv_create_time) {
            // The keyboard is hidden first so the time dialog is not covered.
            if (LayoutManager.keyBoardIsOpen)
                EditorUtils.hideKeyBoard(mActivity.dwv_diary_view);
            showChangeTimeDialog();
        } else if (id == R.id.view_edit_bg) { //点击空白处关闭
            if (mActivity.isOpenDetailsPanel) {
                mActivity.showOtherDetails(false);
            }
        } else if (id == R.id.view_template_bg) { //点击空白处关闭
            if (mActivity.isOpenChangeTemplate) {
                mActivity.showChangeTemplates(false);
            }
        } else if (id == R.id.iv_pick_exit) {
            dissmissDialog();
        } else if (id == R.id.iv_save_create_time) {
            // Joins the two labels, for example "yyyy-M-d" text plus "HH:mm:ss" text, and parses
            // them with the matching unpadded pattern; the toolbar then shows only the "M月d日"
            // month-day form, and the editor receives the same millisecond value.
            String time = tv_date.getText() + " " + tv_time.getText().toString();
            CommLog.e("webBaseController", "time:" + time);
            mActivity.createTime = CommUtils.stringToTime(time, "yyyy-M-d HH:mm:ss");
            String creattime = CommUtils.formatDate(mActivity.createTime, "M月d日");
            CommLog.e("webBaseController", "creattime:" + creattime);
            mActivity.tv_create_time.setText(creattime);
            mActivity.editorManager.setTime(mActivity.createTime);
            dissmissDialog();
        } else if (id == R.id.tv_pick_date) {
            // Switching to the date tab rebuilds the date wheel and moves the highlight to the
            // left tab, clearing the right tab's background.
            initDatePicker();
            tv_pick_date.setTextColor(mActivity.getResources().getColor(R.color.white));
            tv_pick_date.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_pick_left_click));
            tv_pick_time.setTextColor(mActivity.getResources().getColor(R.color.template_text_color));
            tv_pick_time.setBackground(null);
        } else if (id == R.id.tv_pick_time) {
            initTimePicker();
            tv_pick_time.setTextColor(mActivity.getResources().getColor(R.color.white));
            tv_pick_time.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_pick_right_click));
            tv_pick_date.setTextColor(mActivity.getResources().getColor(R.color.template_text_color));
            tv_pick_date.setBackground(null);
        } else if (id == R.id.tv_exit) {
            mActivity.showExitDialog();
        } else if (id == R.id.iv_back_to_last_operate) {
            mActivity.editorManager.goToNextOperate();
        } else if (id == R.id.iv_go_to_next_operate) {
            mActivity.editorManager.backToLastOperate();
        } else if (id == R.id.layout_diary_other_details) {
            // clicks on the details panel itself are consumed
        } else if (id == R.id.iv_other_detail) {
            if (LayoutManager.keyBoardIsOpen)
                EditorUtils.hideKeyBoard(mActivity.dwv_diary_view);
            // The text count is refreshed before the panel becomes visible, so it reflects the
            // current content.
            setDetails();
            mActivity.showOtherDetails(true);
        } else if (id == R.id.details_panel_cancel) {
            mActivity.showOtherDetails(false);
        } else if (id == R.id.rl_fake_top_panel) {
            System.out.println("fake top panel");
            if (mActivity.isOpenDetailsPanel) {
                mActivity.showOtherDetails(false);
            }
        } else if (id == R.id.iv_change_template) {
            mActivity.showChangeTemplates(true);
        }
    }

    /**
     * Inflates a fresh layout and dialog on each call, looks up and wires its widgets, shows the
     * date wheel by default, and seeds all four labels from mActivity.createTime.
     */
    private void showChangeTimeDialog() {
        dialog = new AlertDialog.Builder(mActivity).create();
        timeView = LayoutInflater.from(mActivity).inflate(R.layout.layout_modify_create_time_edit, null);
        ll_picker_time = (LinearLayout) timeView.findViewById(R.id.ll_picker_time);
        iv_pick_exit = (ImageView) timeView.findViewById(R.id.iv_pick_exit); //退出
        tv_date = (TextView) timeView.findViewById(R.id.tv_date);
        tv_week = (TextView) timeView.findViewById(R.id.tv_week);
        tv_time = (TextView) timeView.findViewById(R.id.tv_time);
        tv_calendar_china = (TextView) timeView.findViewById(R.id.tv_calendar_china);
        iv_save_create_time = (ImageView) timeView.findViewById(R.id.iv_save_create_time);
        tv_pick_date = (TextView) timeView.findViewById(R.id.tv_pick_date);
        tv_pick_time = (TextView) timeView.findViewById(R.id.tv_pick_time);
        dialog.setView(timeView);

        iv_pick_exit.setOnClickListener(this);
        iv_save_create_time.setOnClickListener(this);
        tv_pick_date.setOnClickListener(this);
        tv_pick_time.setOnClickListener(this);

        // The date tab is the initial picker; the time wheel is only built when its tab is tapped.
        initDatePicker();
        tv_date.setText(CommUtils.formatDate(mActivity.createTime, "yyyy-M-d"));
        tv_time.setText(CommUtils.formatDate(mActivity.createTime, "HH:mm:ss"));
        String week = CommUtils.getWeekOfDate(mActivity.createTime);
        tv_week.setText(" " + week + " ");
        tv_calendar_china.setText(getcurrentChinaDate(mActivity.createTime));
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 转换从历的日期
     */
    private String getcurrentChinaDate(long time) {
        // The shared calCalendar is reused and overwritten on each call instead of allocating a
        // Calendar.
        calCalendar.setTime(new Date(time));
        String year = CalendarUtil.getCurrentChinaYear(calCalendar);
        String monthDay = CalendarUtil.getChinaMonthDay(calCalendar);

        CommUtils.getChinaYear(year);

        // Result has the form "农历 " + converted year + "年 " + month-day text.
        return "农历 " + CommUtils.getChinaYear(year) + "年 " + monthDay;
    }

    /**
     * Guards against the dialog never having been opened or already being closed.
     */
    private void dissmissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    public void processMainHandleMessage(Message msg) {  //UI线程
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            // 1001 is the message that asks for the loaded note to be shown in the editor.
            case 1001:
                setDataToView();
                break;
        }
    }

    /**
     * Must set currentDataInfo and mActivity.createTime; it is called from initData during
     * initView.
     */
    public abstract void setCurrentDataInfo();

    /**
     * Called at the end of saveNote, on the worker thread, after currentDataInfo has been fully
     * filled.
     */
    public abstract void submitInfo2NoteManager();

    /**
     * 保存到数据库
     *
     * @param html  从富文本里面传过来的文本内容值
     */
    private void saveNote(String html, String title) {

        // With no note object or no HTML, the error is reported to analytics and nothing is saved
        // or submitted.
        if (currentDataInfo == null) {
            MobclickAgent.reportError(CommUtils.getContext(), "笔记保存的currentDataInfo对象为空了");
            return;
        }
        if (html == null) {
            MobclickAgent.reportError(CommUtils.getContext(), "笔记保存的html为空了");
            return;
        }
        html = CommUtils.filterUnicodeFromUTF8(html);

        String dataTitle;
        // The page can pass the literal string "undefined" for a missing title; it is stored as an
        // empty title.
        if (title == null || "undefined".equals(title)) {
            title = "";
        }
        dataTitle = title;
        currentDataInfo.dataTitle = dataTitle;
        // Template, font and style are only overwritten when the editor supplies a non-empty
        // value, so earlier values survive otherwise.
        if (mActivity.editorManager.getTemplateName() != null) {
            currentDataInfo.templateName = mActivity.editorManager.getTemplateName();
        }
        if (mActivity.editorManager.getTypeFaceName() != null &&
                !mActivity.editorManager.getTypeFaceName().isEmpty()) {
            currentDataInfo.fontName = mActivity.editorManager.getTypeFaceName();
        }
        if (!mActivity.editorManager.getSizeAndColorStyle().isEmpty()) {
            currentDataInfo.contentStyle = mActivity.editorManager.getSizeAndColorStyle();
        }

        currentDataInfo.dataContent = html;
        // Jsoup extracts the body's visible text, which becomes the plain-text summary below.
        Document document = Jsoup.parse(html);
        Element element = document.body();
        String text = element.text().toString();
        text = CommUtils.trim(text);

        // Notebook choice in order: the activity's bookId if non-empty, else the main notebook,
        // else a fixed fallback id.
        if (mActivity.mBookId != null && mActivity.mBookId.length() > 0) {
            currentDataInfo.notebookId = mActivity.mBookId;
        } else {
            NoteBookInfo mainNoteBookInfo = NotebookManager.getMainNoteBook();
            if (mainNoteBookInfo == null) {
                currentDataInfo.notebookId = "1010_1470585600000";
            } else {
                currentDataInfo.notebookId = mainNoteBookInfo.bookId;
            }

        }

        currentDataInfo.createTime = mActivity.createTime;

        currentDataInfo.dataTags = mActivity.tagList;


        // The attachment list is rebuilt from the saved HTML each time: cleared, then image
        // sources, then audio sources, with repeated paths kept as separate entries.
        ArrayList<String> ImgPathLists = CommUtils.getPicSrc(currentDataInfo.dataContent);
        ArrayList<String> voicePathNameList = CommUtils.getAudioSrc(currentDataInfo.dataContent);

        currentDataInfo.filelist.clear();

        if (ImgPathLists.size() > 0) {
            for (String path : ImgPathLists) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFile(path);
                currentDataInfo.filelist.add(fileInfo);
            }
        }

        if (voicePathNameList.size() > 0) {
            for (String path : voicePathNameList) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFile(path);
                currentDataInfo.filelist.add(fileInfo);
            }

        }

        // The summary keeps at most 300 characters, so a 450-character text is cut to its first
        // 300.
        if (text.length() > 300) {
            currentDataInfo.dataDescribe = text.substring(0, 300);
        } else {
            currentDataInfo.dataDescribe = text;
        }

        // These application-wide flags tell the note, story and shortcut lists to reload the saved
        // data.
        YinjiApplication.should_load_note_again = true;
        YinjiApplication.should_load_story_again = true;
        YinjiApplication.should_load_short_cut_again = true;

        submitInfo2NoteManager();
    }

    private boolean contains(ArrayList<NoteBookInfo> list, String mBookId) {
        for (NoteBookInfo noteBookInfo : list) {
            if (mBookId.equals(noteBookInfo.bookId)) {
                return true;
            }
        }
        return false;
    }

    class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSourceAllData(final String html, final String title, final String auto) {
            // Calls are ignored while isCanAutoSave is false; a manual save clears it, so later
            // calls are dropped until it is set true again.
            if (WebEditorActivity.isCanAutoSave) {
                if (html == null) {
                    CommUtils.showToast("抱歉~保存失败,请重试！");
                    mActivity.dismissSaveDialog();
                    return;
                }
                // Auto saves ("asyn") keep the flag set; any other value marks a manual save and
                // clears isAutoSaved, so the subclass does a full save.
                if (auto != null && "asyn".equals(auto)) {
                    CommLog.e("web", "自动保存");
                    WebEditorActivity.isCanAutoSave = true;
                } else {
                    WebEditorActivity.isCanAutoSave = false;
                    WebEditorActivity.isAutoSaved = false;
                }
                // saveNote reads the editor manager and parses HTML, so it runs through
                // AsyncTaskUtils.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveNote(html, title);
                    }
                });
            }
        }
    }

    class MethodSet {
        @JavascriptInterface
        @Deprecated
        public void getTouchFocusObj(String whoFocus) {
        }
    }

    /**
     * 跳转到详情页
     *
     * @param dataId
     */
    protected void goToNoteView(final String dataId) {
        // Replaces the single id with the activity's whole id list when one exists, then opens the
        // note view and finishes both the editor and any tempActivity.
        mActivity.deleteData();
        ArrayList<String> ids = new ArrayList<>();
        Intent intent = new Intent(mActivity, NoteViewFragmentActivity.class);
        ids.add(dataId);
        if (mActivity.dataInfoIds != null && mActivity.dataInfoIds.size() > 0) {
            ids.clear();
            ids.addAll(mActivity.dataInfoIds);
        }
        intent.putExtra("dataId", dataId);
        intent.putStringArrayListExtra("dataIds", ids);
        mActivity.startActivity(intent);
        if (YinjiApplication.tempActivity != null) {
            YinjiApplication.tempActivity.finish();
        }
        mActivity.finish();
    }


    /**
     * Writes the editor's current text count into the activity's info_text_count view.
     */
    public void setDetails() {
        mActivity.editorManager.newestDataCount(mActivity.info_text_count);
    }
}
