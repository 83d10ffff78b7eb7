/*
 * Sets up and saves a brand-new note in the web editor on top of WebEditorBaseController.
 * setCurrentDataInfo starts an empty NoteDataInfo and fills in the notebook name, tag and creation
 * time, and setDataToView loads the template list. submitInfo2NoteManager then either auto-saves
 * or adds the note asynchronously and opens it.
 */
package com.weldario.app.note.controller;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;

public class WebEditorAddController extends WebEditorBaseController {

    public WebEditorAddController(BaseActivity act) {
        super(act);
    }

    @Override
    public void setCurrentDataInfo() {
        currentDataInfo = new NoteDataInfo();
        //笔记本标题
        NoteBookInfo bookInfo = NotebookManager.getNoteBookInfo(mActivity.mBookId);
        // A missing notebook or a null name leaves the notebook label unchanged.
        if (bookInfo != null && bookInfo.bookname != null){
            mActivity.my_notebook_name.setText(bookInfo.bookname);
        }
        //如果有标签带进来
        if (mActivity.tagName != null && !mActivity.tagName.isEmpty()) {
            mActivity.my_tags.setText(mActivity.tagName);
            // An incoming tag is a single tag, hence the fixed count of 1.
            mActivity.tv_tag_num.setText("1");
        }
        //创建时间
        if (mActivity.createTime < 0) {
            mActivity.createTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void setDataToView() {
        if (templateList != null) {
            // With no template list a toast is shown instead, and the base class's setDataToView
            // still runs in both cases.
            mActivity.editorManager.setTemplateList(templateList,"TheClassic");
        } else {
            CommUtils.showToast(mActivity.getResources().getString(R.string.template_no_user));
        }
        super.setDataToView();
    }

    @Override
    public void submitInfo2NoteManager() {
        // The static auto-save flag selects autoSaveNote, which takes no callback, so dialog
        // dismissal and navigation happen only on the explicit save path.
        if (WebEditorActivity.isAutoSaved) {
            NoteManager.autoSaveNote(currentDataInfo);
        } else {
            saveData();
        }
    }

    private void saveData() {
        // The first callback argument is cast to String for goToNoteView, and that navigation is
        // posted to the UI thread with runOnUiThread.
        NoteManager.asyncAddNoteData(currentDataInfo, new ICallBack() {
            @Override
            public void onSuccess(final Object... msg) {
                mActivity.dismissSaveDialog();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToNoteView((String)msg[0]);
                    }
                });
            }

            @Override
            public void onFailed(Object... msg) {
                // On failure the dialog closes and currentDataInfo is left as is, so a later save
                // can retry with the same data.
                mActivity.dismissSaveDialog();
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_save_again));
            }
        });
    }
}
