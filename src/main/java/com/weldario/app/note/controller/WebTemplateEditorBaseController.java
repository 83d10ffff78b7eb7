/*
 * Base controller for the web-template note editor. It routes the editor screen's clicks and owns
 * a dialog for changing the note's creation time. It also exposes two JavaScript bridges,
 * getHtmlJson and EditTime, to the template WebView. A save starts when the save button asks the
 * editor manager for the page's HTML, and the page answers through getHtmlJson. A background task
 * then fills the shared static currentJsonInfo from the returned JSON and hands it to the
 * subclass's submitInfo2NoteManager. The activity's asynTag records whether the time dialog was
 * opened natively or by the page, and at save time it decides which times are updated.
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
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.calendar.CalendarUtil;
import com.weldario.webeditor.utils.EditorUtils;
import com.bigkoo.pickerview.DatePickerView;
import com.bigkoo.pickerview.view.WheelDate;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must prepare currentJsonInfo in setCurrentDataInfo; if it is still null when a save
 * reaches saveNote, the save is only reported as an error and nothing is submitted.
 */
public abstract class WebTemplateEditorBaseController extends BaseController {

    /**
     * Static, so it is shared by every controller instance and outlives this one. saveNote,
     * paserJson, getJsonValue, pasreTextOldImage and isHasPath all read or change it.
     */
    public static JsonDataInfo currentJsonInfo;
    /**
     * Set by casting currAct in initView; every handler below assumes the hosting activity is a
     * WebTemplateEditActivity.
     */
    public WebTemplateEditActivity mActivity;

    //日期选择
    private LinearLayout ll_picker_time;
    private ImageView iv_pick_exit;
    /**
     * Views of the most recently inflated time dialog. The save branch of onClick builds the
     * chosen time from the text of tv_date and tv_time.
     */
    private TextView tv_date, tv_week,
            tv_time, tv_calendar_china, tv_pick_date, tv_pick_time,tv_select;
    /**
     * Wheels rebuilt on every tab tap and every time the dialog opens, each seeded with a fresh
     * start time.
     */
    private DatePickerView pvTime, pvDate;
    private ImageView iv_save_create_time;
    private View timeView;
    /**
     * Holds only the last dialog created, so dissmissDialog can close only that one.
     */
    private AlertDialog dialog;

    /**
     * Scratch calendar reused by getcurrentChinaDate; its time is overwritten on every call.
     */
    private Calendar calCalendar;

    public WebTemplateEditorBaseController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        mActivity = (WebTemplateEditActivity) currAct;
        calCalendar = Calendar.getInstance();
        // WebView exposes added interfaces to page script only after the next page load, so both
        // bridges are registered before initData runs the subclass setup.
        mActivity.dwv_template_view.addJavascriptInterface(new GetHtmlJson(), "getHtmlJson");
        mActivity.dwv_template_view.addJavascriptInterface(new EditTime(), "EditTime");
        initData();
    }

    @Override
    protected void initEventListener() {
        // Every listener is this controller, so all of these clicks arrive in onClick and are told
        // apart by view id.
        mActivity.tv_note_save.setOnClickListener(this);
        mActivity.ll_edit_notebook.setOnClickListener(this);
        mActivity.ll_edit_tags.setOnClickListener(this);
        mActivity.tv_create_time.setOnClickListener(this);
        mActivity.view_edit_bg.setOnClickListener(this);
        mActivity.view_template_bg.setOnClickListener(this);
        mActivity.tv_back.setOnClickListener(this);
        mActivity.iv_back_to_last_operate.setOnClickListener(this);
        mActivity.iv_go_to_next_operate.setOnClickListener(this);
        mActivity.layout_diary_other_details.setOnClickListener(this);
        mActivity.iv_other_detail.setOnClickListener(this);
        mActivity.details_panel_cancel.setOnClickListener(this);
        mActivity.iv_change_template.setOnClickListener(this);

        mActivity.initAnimation();
        mActivity.initAnimation2();
    }

    /**
     * Builds a year-month-day wheel starting at time. On selection it writes the date label, then
     * recomputes the weekday and lunar labels from the new date joined with the current time
     * label. For example, picking 2024-3-5 while tv_time reads 10:30 parses "2024-3-5 10:30".
     */
    private void initDatePicker(long time) {
        pvDate = new DatePickerView(mActivity, WheelDate.Type.YEAR_MONTH_DAY, ll_picker_time);
        // The long is turned into a Date through a "yyyy-MM-dd HH:mm" string, so the wheel starts
        // at minute precision.
        pvDate.setTime(CommUtils.longToDate(time, "yyyy-MM-dd HH:mm"));
        pvDate.setCyclic(true);
        pvDate.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                tv_date.setText(CommUtils.DateToString(date, "yyyy-M-d"));
                long createTimeL = CommUtils.stringToTime(tv_date.getText() + " " +
                        tv_time.getText().toString(), "yyyy-MM-dd HH:mm");
                String week = CommUtils.getWeekOfDate(createTimeL);
                tv_week.setText(" " + week + " ");
                tv_calendar_china.setText(getcurrentChinaDate(createTimeL));
            }
        });
    }

    /**
     * Hours-and-minutes wheel; a selection changes only tv_time, leaving the weekday and lunar
     * labels as they were.
     */
    private void initTimePicker(long time) {
        pvTime = new DatePickerView(mActivity, WheelDate.Type.HOURS_MINS, ll_picker_time);
        pvTime.setTime(CommUtils.longToDate(time, "yyyy-MM-dd HH:mm"));
        pvTime.setCyclic(true);
        pvTime.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                tv_time.setText(CommUtils.DateToString(date, "HH:mm"));
            }
        });
    }

    /**
     * Empty by default; called when the main handler receives message 10001.
     */
    protected void setDataToView() {
    }

    @Override
    protected void initData() {
        // Delegates to the subclass, which runs during initView after both bridges are registered.
        setCurrentDataInfo();
    }

    @TargetApi(16)
    @Override
    public void onClick(View v) {
        // Single dispatcher for the editor's views and the time dialog's views, since both
        // register this controller as their listener.
        int id = v.getId();
        // The save finishes asynchronously: getHtmlForEditor makes the page call
        // GetHtmlJson.getHtmlJson, which either dismisses the save dialog or starts saveNote in
        // the background.
        if (id == R.id.tv_note_save) {
            mActivity.showSaveDialog();
            mActivity.closeTask();
            mActivity.editorManager.getHtmlForEditor();
        } else if (id == R.id.ll_edit_notebook) {
            // The details panel is closed before the notebook picker opens.
            if (mActivity.isOpenDetailsPanel) mActivity.showOtherDetails(false);
            Intent intent = new Intent(mActivity, InfoAddNoteBookActivity.class);
            intent.putExtra("isEdit", true);
            intent.putExtra("bookId", mActivity.mBookId);
            // Request code 1001 tells this result apart from the tag picker's 1002.
            mActivity.startActivityForResult(intent, 1001);
        } else if (id == R.id.ll_edit_tags) {
            if (mActivity.isOpenDetailsPanel) mActivity.showOtherDetails(false);
            Intent addTagIntent = new Intent(mActivity, InfoAddTagActivity.class);

            addTagIntent.putExtra("isEdit", true);
            ArrayList<String> tags = mActivity.tagList;
            addTagIntent.putExtra("tags", tags);
            mActivity.startActivityForResult(addTagIntent, 1002);
        } else if (id == R.id.tv_create_time) {
            //修改创建时间
            if(mActivity.editorManager.keyBoardIsOpen){
                // Hides the soft keyboard so it does not cover the dialog.
                EditorUtils.hideKeyBoard(mActivity.dwv_template_view);
            }
            // A dialog the page opened and the user closed without saving leaves its tag behind;
            // this one is native.
            mActivity.asynTag = "";
            // The native path passes isJs false, so both the date and the time tabs stay visible.
            showChangeTimeDialog(false, mActivity.createTime);
        } else if (id == R.id.view_edit_bg) {
            //点击背景的view,收起面板
            if (mActivity.isOpenDetailsPanel) mActivity.showOtherDetails(false);
        } else if (id == R.id.view_template_bg) {
            //点击背景的view,收起主题滑动
            if (mActivity.isOpenChangeTemplate) mActivity.showChangeTemplates(false);
        } else if (id == R.id.tv_pick_date) {
            //日期选择
            initDatePicker(mActivity.createTime);
            // Each tap seeds a new date wheel from mActivity.createTime, then marks the date tab
            // as selected and clears the time tab's look.
            tv_pick_date.setTextColor(mActivity.getResources().getColor(R.color.white));
            tv_pick_date.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_pick_left_click));
            tv_pick_time.setTextColor(mActivity.getResources().getColor(R.color.template_text_color));
            tv_pick_time.setBackground(null);
        } else if (id == R.id.tv_pick_time) {
            //时间选择
            initTimePicker(mActivity.createTime);
            // Same as the date tab, mirrored: a new time wheel seeded from createTime, with the
            // highlight moved to the time tab.
            tv_pick_time.setTextColor(mActivity.getResources().getColor(R.color.white));
            tv_pick_time.setBackground(mActivity.getResources().getDrawable(R.drawable.shape_pick_right_click));
            tv_pick_date.setTextColor(mActivity.getResources().getColor(R.color.template_text_color));
            tv_pick_date.setBackground(null);
        } else if (id == R.id.iv_save_create_time) {
            //保存创建时间
            String time = tv_date.getText() + " " + tv_time.getText().toString();
            CommLog.e("webBaseController", "time:" + time);

            // Parses the two labels joined by a space. An empty asynTag means the dialog is
            // native, so the note's createTime, the header label and the editor's time all take
            // the new value.
            long currentTime = CommUtils.stringToTime(time, "yyyy-MM-dd HH:mm");
            if (null == mActivity.asynTag || mActivity.asynTag.isEmpty()) {
                mActivity.createTime = currentTime;
                mActivity.tv_create_time.setText(CommUtils.formatDate((
                        mActivity.createTime), "M月d日"));
                mActivity.editorManager.setTime(currentTime);
            } else {
                // When the page opened the dialog, the tag "asyn" changes only the editor's time
                // and keeps the note's createTime. Any other non-empty tag updates both. For
                // example, with "asyn" and a pick of 2024-3-5 10:30, only editorManager.setTime
                // receives the new millis.
                if (!"asyn".equals(mActivity.asynTag)) {
                    mActivity.createTime = currentTime;
                    mActivity.tv_create_time.setText(CommUtils.formatDate((
                            mActivity.createTime), "M月d日"));
                }
                mActivity.editorManager.setTime(currentTime);
            }
            // Cleared after applying, so the next dialog is treated as native unless the page sets
            // a tag again.
            mActivity.asynTag = "";
            dissmissDialog();
        } else if (id == R.id.iv_pick_exit) {
            // Closes the dialog without applying the picked values.
            dissmissDialog();
        } else if (id == R.id.tv_back) {
            // Leaving goes through the activity's exit confirmation instead of closing directly.
            mActivity.showExitDialog();
        } else if (id == R.id.iv_back_to_last_operate) {
            //撤销
            mActivity.editorManager.goToNextOperate();
        } else if (id == R.id.iv_go_to_next_operate) {
            //重做
            mActivity.editorManager.backToLastOperate();
        } else if (id == R.id.layout_diary_other_details) {
            // 点击面板本身不做处理
        } else if (id == R.id.iv_other_detail) {
            //更多
            if(mActivity.editorManager.keyBoardIsOpen){
                // The keyboard is hidden and the word count refreshed by setDetails before the
                // details panel is shown.
                EditorUtils.hideKeyBoard(mActivity.dwv_template_view);
            }
            setDetails();
            mActivity.showOtherDetails(true);
        } else if (id == R.id.details_panel_cancel) {
            //取消更多面板
            mActivity.showOtherDetails(false);
        } else if (id == R.id.iv_change_template) {
            //更换主题
            mActivity.showChangeTemplates(true);
        }

    }

    /**
     * Inflates a fresh layout on each call and rebinds every picker field, so the fields always
     * point at the latest dialog. With isJs true, tv_select is shown and both tabs are hidden,
     * leaving only the initial date wheel. The date argument seeds that wheel and the labels.
     */
    private void showChangeTimeDialog(boolean isJs, long date) {
        dialog = new AlertDialog.Builder(mActivity).create();

        timeView = LayoutInflater.from(mActivity).inflate(R.layout.layout_modify_create_time_edit, null);

        ll_picker_time = (LinearLayout) timeView.findViewById(R.id.ll_picker_time);
        iv_pick_exit = (ImageView) timeView.findViewById(R.id.iv_pick_exit);
        tv_date = (TextView) timeView.findViewById(R.id.tv_date);
        tv_week = (TextView) timeView.findViewById(R.id.tv_week);
        tv_time = (TextView) timeView.findViewById(R.id.tv_time);
        tv_calendar_china = (TextView) timeView.findViewById(R.id.tv_calendar_china);
        iv_save_create_time = (ImageView) timeView.findViewById(R.id.iv_save_create_time);
        tv_pick_date = (TextView) timeView.findViewById(R.id.tv_pick_date);
        tv_pick_time = (TextView) timeView.findViewById(R.id.tv_pick_time);
        tv_select = (TextView) timeView.findViewById(R.id.tv_select);

        if (isJs) {
            tv_select.setVisibility(View.VISIBLE);
            tv_pick_date.setVisibility(View.GONE);
            tv_pick_time.setVisibility(View.GONE);
        }

        dialog.setView(timeView);

        // All four dialog controls send their clicks to onClick.
        iv_pick_exit.setOnClickListener(this);
        iv_save_create_time.setOnClickListener(this);
        tv_pick_date.setOnClickListener(this);
        tv_pick_time.setOnClickListener(this);
        // The date wheel is the default view; the time wheel is built only when its tab is tapped.
        initDatePicker(date);

        // Labels use the patterns that onClick later joins and parses, for example "2024-3-5" and
        // "10:30".
        tv_date.setText(CommUtils.formatDate(date, "yyyy-M-d"));
        tv_time.setText(CommUtils.formatDate(date, "HH:mm"));
        String week = CommUtils.getWeekOfDate(date);
        tv_week.setText(" " + week + " ");
        tv_calendar_china.setText(getcurrentChinaDate(date));

        // Cancelling by back or by touching outside dismisses without saving and leaves asynTag
        // unchanged.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Moves the scratch calendar to time and asks CalendarUtil for the lunar year and month-day.
     * It returns them as "农历 <year>年 <monthDay>", with the year passed through
     * CommUtils.getChinaYear.
     */
    private String getcurrentChinaDate(long time) {
        calCalendar.setTime(new Date(time));
        String year = CalendarUtil.getCurrentChinaYear(calCalendar);
        String monthDay = CalendarUtil.getChinaMonthDay(calCalendar);
        CommUtils.getChinaYear(year);

        return "农历 " + CommUtils.getChinaYear(year) + "年 " + monthDay;
    }

    private void dissmissDialog() {
        // Safe to call before any dialog exists or after it has closed; in those cases it does
        // nothing.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Called from initData during initView; expected to prepare currentJsonInfo for later saves.
     */
    public abstract void setCurrentDataInfo();

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case 10001:
                setDataToView();
                break;
            default:
                break;
        }
    }

    // 数据保存
    class GetHtmlJson {
        /**
         * Called by page script on a WebView background thread. A null result ends the save at
         * once by dismissing the save dialog; otherwise the parsing and storing run as a task
         * through AsyncTaskUtils.
         */
        @JavascriptInterface
        public void getHtmlJson(final String html) {

            if (null == html) {
                CommUtils.showToast("抱歉~保存失败,请重试！");
                mActivity.dismissSaveDialog();
            } else {
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveNote(html);
                    }
                });
            }

        }

    }

    /**
     * Fills currentJsonInfo in a set order. The filtered content and theme names come first,
     * because getJsonValue builds theme image paths from ntype and templateName and rewrites
     * dataContent. Attachments, font, notebook, creation time and tags follow. Finally it sets the
     * reload flags and submits.
     */
    private void saveNote(String html) {

        // Either missing input is reported to analytics and ends the save without submitting.
        if (null == currentJsonInfo) {
            MobclickAgent.reportError(CommUtils.getContext(), "主题保存的currentJsonInfo对象为空了");
            return;
        } else if (null == html) {
            MobclickAgent.reportError(CommUtils.getContext(), "主题保存的html为空了");
            return;
        }

        // The filtered string is both stored as the content and parsed for attachments.
        String s = CommUtils.filterUnicodeFromUTF8(html);
        // A null theme name keeps whatever value currentJsonInfo already had.
        if (null != mActivity.editorManager.mBaseThemeName) {
            currentJsonInfo.ntype = mActivity.editorManager.mBaseThemeName;
        }
        if (null != mActivity.editorManager.mThemeName) {
            currentJsonInfo.templateName = mActivity.editorManager.mThemeName;
        }

        currentJsonInfo.dataContent = s;

        paserJson(s);
        if (null != mActivity.editorManager.typeFaceName && !mActivity.editorManager.typeFaceName.isEmpty()) {
            currentJsonInfo.fontName = mActivity.editorManager.typeFaceName;
        }

        // Notebook choice falls back in order: the activity's book id, then the main notebook's
        // id, then a fixed id string when no main notebook exists.
        if (null != mActivity.mBookId && mActivity.mBookId.length() > 0) {
            currentJsonInfo.notebookId = mActivity.mBookId;
        } else {
            NoteBookInfo completeMainNoteBook = NotebookManager.getMainNoteBook();
            if (null == completeMainNoteBook) {
                currentJsonInfo.notebookId = "1010_1470585600000";
            } else {
                currentJsonInfo.notebookId = completeMainNoteBook.bookId;
            }
        }

        currentJsonInfo.createTime = mActivity.createTime;
        currentJsonInfo.dataTags = mActivity.tagList;

        // Flags are raised before submitting so the note, story and shortcut lists reload.
        YinjiApplication.should_load_note_again = true;
        YinjiApplication.should_load_story_again = true;
        YinjiApplication.should_load_short_cut_again = true;

        submitInfo2NoteManager();
    }

    public abstract void submitInfo2NoteManager();


    /**
     * 解析JSON
     */
    private void paserJson(String json) {
        // The file list is rebuilt from scratch for each save. A parse error only shows a toast,
        // so saveNote still submits whatever was collected before the error.
        currentJsonInfo.filelist.clear();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Object opt;
            Iterator it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                if ("yinji_describe".equals(key)) {
                    currentJsonInfo.dataDescribe = jsonObject.getString("yinji_describe");
                } else if ("yinji_title".equals(key)) {
                    currentJsonInfo.dataTitle = jsonObject.getString("yinji_title");
                } else {
                    opt = jsonObject.get(key);
                    if (opt instanceof JSONObject) {
                        getJsonValue((JSONObject) opt);
                    }
                }
            }

        } catch (Exception e) {
            CommUtils.showToast("保存失败");
        }
    }

    /**
     * 解析单个模板元素，收集其中的附件文件
     */
    private void getJsonValue(JSONObject jsonObjectValue) throws JSONException {
        // Both keys are required; a missing key throws, which ends the loop in paserJson and skips
        // every remaining element.
        String type = jsonObjectValue.getString("type");
        Boolean attachment = jsonObjectValue.getBoolean("attachment");

        if (attachment) {
            if ("image".equals(type)) {
                Object obj = jsonObjectValue.get("value");
                String path = obj.toString();
                if (path.startsWith("file://")) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(path.replace("file://", ""));
                    currentJsonInfo.filelist.add(fileInfo);
                } else if (path.startsWith("images")) {
                    String imgPath = ResourceManager.THEME_PATH + File.separator
                            + currentJsonInfo.ntype + File.separator + currentJsonInfo.templateName
                            + File.separator + path;

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(imgPath);

                    // Entries whose filename starts with pic_loading are neither rewritten nor
                    // collected.
                    if (!fileInfo.filename.startsWith("pic_loading")) {
                        // replace swaps every occurrence of the relative path in the content for
                        // the absolute file URL, once: a second element with the same path finds
                        // them swapped already.
                        if (!currentJsonInfo.dataContent.contains("file://" + imgPath)) {
                            currentJsonInfo.dataContent = currentJsonInfo.dataContent.replace(path, "file://" + imgPath);
                        }
                        currentJsonInfo.filelist.add(fileInfo);
                    }
                }
            } else if ("text".equals(type)) {
                // An array value is logged and skipped. A string or object value is scanned as
                // rich text for image and audio sources.
                Object obj = jsonObjectValue.get("value");
                if (obj instanceof JSONArray) {
                    CommLog.e("JSONArray", "JSONArray");
                } else if (obj instanceof String) {
                    CommLog.e("JSONArray", "String");
                    pasreTextOldImage(obj.toString());
                } else if (obj instanceof JSONObject) {
                    CommLog.e("JSONArray", "JSONObject");
                    pasreTextOldImage(((JSONObject) obj).toString());
                }
            }
        }
    }

    /**
     * 解析富文本，老笔记中的数据
     */
    private void pasreTextOldImage(String fullContent) {
        // Image and audio sources are added to the file list unless isHasPath already matches
        // them.
        ArrayList<String> ImgPathLists = CommUtils.getPicSrc(fullContent);
        ArrayList<String> voicePathNameList = CommUtils.getAudioSrc(fullContent);

        if (ImgPathLists.size() > 0) {
            for (String path : ImgPathLists) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFile(path);

                if (!isHasPath(path)) {
                    currentJsonInfo.filelist.add(fileInfo);
                }
            }
        }

        if (voicePathNameList.size() > 0) {
            for (String path : voicePathNameList) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setFile(path);
                if (!isHasPath(path)) {
                    currentJsonInfo.filelist.add(fileInfo);
                }
            }
        }
    }

    /**
     * Substring test: true when path contains the getPathFilename() value of any collected entry.
     * For example, an entry whose value is "x.jpg" makes "/other/x.jpg" count as present.
     */
    private boolean isHasPath(String path) {
        if ((null != currentJsonInfo.filelist) && (currentJsonInfo.filelist.size() > 0)) {
            for (FileInfo fileInfo : currentJsonInfo.filelist) {
                if (path.contains(fileInfo.getPathFilename())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 解析富文本 新项目中富文本的数据
     */
    private void pasreTextImage(JSONObject jsonObject) throws JSONException {
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next().toString();
            String value = jsonObject.getString(key);

            JSONObject object = new JSONObject(value);
            Iterator js = object.keys();
            while (js.hasNext()) {
                String s = js.next().toString();
                if (s.equals("src")) {
                    String path = object.getString("src");
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(path);
                    currentJsonInfo.filelist.add(fileInfo);

                }
            }

        }
    }

    /**
     * Clears the activity's data and opens the note viewer on dataid. The list of ids defaults to
     * just that id but is replaced by the activity's dataInfoIds when that list is non-empty. It
     * then finishes tempActivity, if set, and this activity.
     */
    protected void goToNoteView(String dataid) {
        mActivity.deleteData();
        ArrayList<String> dataIds = new ArrayList<String>();
        Intent intent = new Intent(mActivity, NoteViewFragmentActivity.class);
        dataIds.add(dataid);
        if (null != mActivity.dataInfoIds && mActivity.dataInfoIds.size() > 0) {
            dataIds.clear();
            dataIds.addAll(mActivity.dataInfoIds);
        }
        intent.putExtra("dataId", dataid);
        intent.putExtra("isNew", mActivity.isNew);
        intent.putStringArrayListExtra("dataIds", dataIds);

        mActivity.startActivity(intent);
        if (null != YinjiApplication.tempActivity) {
            YinjiApplication.tempActivity.finish();
        }
        mActivity.finish();
    }

    //设置更多的内容显示
    public void setDetails() {
        // Writes the editor's latest count into the details panel's counter view.
        mActivity.editorManager.newestDataCount(mActivity.info_text_count);
    }

    /**
     * Bridge the page calls to open the time dialog in page mode. The delay string is stored as
     * asynTag, which decides at save time whether createTime changes. The dialog is built through
     * runOnUiThread because bridge calls arrive on a background thread.
     */
    class EditTime {
        @JavascriptInterface
        public void editTime(String delay) {
            mActivity.asynTag = delay;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mActivity.editorManager.keyBoardIsOpen){
                        EditorUtils.hideKeyBoard(mActivity.dwv_template_view);
                    }
                    showChangeTimeDialog(true, mActivity.createTime);
                }
            });
        }

        @JavascriptInterface
        public void editTime(String delay, final long date) {
            mActivity.asynTag = delay;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mActivity.editorManager.keyBoardIsOpen){
                        EditorUtils.hideKeyBoard(mActivity.dwv_template_view);
                    }
                    showChangeTimeDialog(true, date);
                }
            });
        }
    }
}
