/*
 * Base controller for collecting marks from a web page. It binds the editor activity's save, exit
 * and undo/redo buttons, and registers a JavaScript bridge named "getHtmlJson" on the activity's
 * web view. Save asks the editor manager for its HTML. The bridge method receives the page content
 * and runs saveNote on a background task. saveNote fills the shared static currentMarkDataInfo
 * from the activity and the content's JSON, sets reload flags for other screens, and hands off to
 * the subclass's submitInfo2NoteManager. Subclasses must assign currentMarkDataInfo in
 * setCurrentDataInfo, which initView reaches through initData.
 */
package com.weldario.app.note.controller;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectMarkListActivity;
import com.weldario.app.note.activity.MarkViewActivity;
import com.weldario.app.note.activity.WebCollectEditorActivity;
import com.weldario.app.note.fragment.NoteViewFragment;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 从网页收集标记 抽取出收集标记的基类
 */
public abstract class WebMarkBaseController extends BaseController {
    /**
     * Static, so one instance is shared by every controller. If it is still null when saving,
     * saveNote only reports an error and stores nothing.
     */
    public static MarkDataInfo currentMarkDataInfo;
    public WebCollectEditorActivity mActivity;

    public WebMarkBaseController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        // The hosting activity must be a WebCollectEditorActivity, or this cast throws
        // ClassCastException.
        mActivity = (WebCollectEditorActivity) currAct;
        // "getHtmlJson" is the object name the page script sees; the bridge method is annotated
        // with JavascriptInterface so it can be called from it.
        mActivity.dwv_diary_view.addJavascriptInterface(new GetHtmlJson(), "getHtmlJson");
        initData();
    }

    @Override
    protected void initEventListener() {
        mActivity.tv_note_save.setOnClickListener(this);
        mActivity.tv_exit.setOnClickListener(this);
        mActivity.iv_back_to_last_operate.setOnClickListener(this);
        mActivity.iv_go_to_next_operate.setOnClickListener(this);
    }

    /**
     * Empty hook, run when message 1001 reaches the main handler; subclasses override it to fill
     * the view.
     */
    protected void setDataToView() {

    }


    @Override
    protected void initData() {
        setCurrentDataInfo();
    }

    @TargetApi(16)
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_note_save) {
            mActivity.editorManager.getHtmlForEditor();
        } else if (id == R.id.tv_exit) {
            mActivity.showExitDialog();
        } else if (id == R.id.iv_back_to_last_operate) {
            mActivity.editorManager.goToNextOperate();
        } else if (id == R.id.iv_go_to_next_operate) {
            mActivity.editorManager.backToLastOperate();
        }
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            // Message 1001 is the signal to populate the view with setDataToView.
            case 1001:
                setDataToView();
                break;
        }
    }

    /**
     * 初始化CurrentDataInfo
     */
    public abstract void setCurrentDataInfo();

    /**
     * 保存数据到数据库，根据类型的不同由子类实现
     */
    public abstract void submitInfo2NoteManager();


    class GetHtmlJson {
        @JavascriptInterface
        public void getHtmlJson(final String html) {
            // A null result saves nothing; the user only sees a retry toast.
            if (html == null) {
                CommUtils.showToast("抱歉~保存失败,请重试！");
            } else {
                // Saving is moved onto AsyncTaskUtils so the bridge call returns at once.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveNote(html);
                    }
                });
            }
        }
    }

    private void saveNote(final String html) {
        if (currentMarkDataInfo == null) {
            MobclickAgent.reportError(CommUtils.getContext(), "收藏标注保存的currentJsonInfo对象为空了");
        } else if (html == null) {
            MobclickAgent.reportError(CommUtils.getContext(), "收藏标注保存的html为空了");
        } else {
            currentMarkDataInfo.dataContent = html;
            currentMarkDataInfo.createTime = mActivity.createTime;
            // originalId and contentId are overwritten only when the activity has a value, so
            // earlier values survive otherwise.
            if (mActivity.originalId != null) {
                currentMarkDataInfo.originalId = mActivity.originalId;
            }
            if (mActivity.commentId != null) {
                currentMarkDataInfo.contentId = mActivity.commentId;
            }
            currentMarkDataInfo.ntype = mActivity.baseName;
            currentMarkDataInfo.templateName = mActivity.digestName;
            // Title and description come from the JSON after the other fields are set. If parsing
            // fails they keep their previous values, and the save still continues.
            paserJson(html);

            // These static flags make the mark list and the note view reload the changed data.
            CollectMarkListActivity.shoud_load_agin_mark_list = true;
            NoteViewFragment.should_async_save_favorite = true;
            submitInfo2NoteManager();
        }
    }

    private void paserJson(String html) {
        try {
            JSONObject jsonObject = new JSONObject(html);
            // Both keys are optional; a missing key leaves the existing field untouched.
            if (jsonObject.has("yinji_describe")) currentMarkDataInfo.dataDescribe = jsonObject.getString("yinji_describe");
            if (jsonObject.has("yinji_title")) currentMarkDataInfo.dataTitle = jsonObject.getString("yinji_title");
        } catch (Exception e) {
            CommUtils.showToast("保存失败");
        }
    }

    private void getJsonValue(JSONObject jsonObject, String key) throws JSONException {
        if ("yinji_templates_digest_content".equals(key)) {
            currentMarkDataInfo.dataTitle = jsonObject.getString("value");
        } else if ("yinji_templates_think".equals(key)) {
            currentMarkDataInfo.dataDescribe = jsonObject.getString("value");
        }
    }

    /**
     * 保存完数据后跳转到标记浏览页
     */
    protected void goToNoteView() {
        Intent intent = new Intent(mActivity, MarkViewActivity.class);
        // The saved info travels as the "markinfo" extra. Finishing afterwards takes the editor
        // off the back stack.
        intent.putExtra("markinfo", currentMarkDataInfo);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

}
