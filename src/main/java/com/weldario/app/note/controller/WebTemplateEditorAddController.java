/*
 * Controller for adding a new note from a template. setCurrentDataInfo starts an empty
 * JsonDataInfo and shows the notebook name, tag and creation time on the activity. setDataToView
 * loads the chosen base theme and theme into the editor. On submit it either auto-saves, or adds
 * the note asynchronously and opens the note view with the first callback value.
 */
package com.weldario.app.note.controller;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;

/**
 * 功能： 用于模板添加
 */
public class WebTemplateEditorAddController extends WebTemplateEditorBaseController {

    public WebTemplateEditorAddController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void setDataToView() {
        super.setDataToView();
        mActivity.editorManager.loadWriteTemplate(mActivity.mBaseThemeName, mActivity.mThemeName);
        mActivity.editorManager.initTemplateData();
    }


    @Override
    public void setCurrentDataInfo() {
        // A fresh object each time, so adding never edits an existing note's data.
        currentJsonInfo = new JsonDataInfo();
        NoteBookInfo nb = NotebookManager.getNoteBookInfo(mActivity.mBookId);
        if (nb != null && nb.bookname != null) {
            mActivity.my_notebook_name.setText(nb.bookname);
        }
        if (mActivity.tagName != null && !mActivity.tagName.isEmpty()) {
            mActivity.my_tags.setText(mActivity.tagName);
            // The count is fixed at "1" because only one tag name is carried.
            mActivity.tv_tag_num.setText("1");
        }
        // A negative createTime means none was given, so the current time is used; for example -1
        // becomes System.currentTimeMillis().
        if (mActivity.createTime < 0) {
            mActivity.createTime = System.currentTimeMillis();
        }
    }

    @Override
    public void submitInfo2NoteManager() {
        // The static isAutoSaved flag selects autoSaveNote, which skips the save dialog and
        // navigation.
        if (WebTemplateEditActivity.isAutoSaved) {
            NoteManager.autoSaveNote(currentJsonInfo);
        } else {
            saveData();
        }
    }

    private void saveData() {
        NoteManager.asyncAddNoteData(currentJsonInfo, new ICallBack() {
            @Override
            public void onSuccess(final Object... msg) {
                mActivity.dismissSaveDialog();
                // The dialog is dismissed directly, but navigation is posted to the UI thread
                // because it starts an activity.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToNoteView((String) msg[0]);
                    }
                });
            }

            @Override
            public void onFailed(Object... msg) {
                // On failure the editor stays open and a toast asks the user to save again.
                mActivity.dismissSaveDialog();
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_save_again));
            }
        });
    }
}
