/*
 * Editor controller for an existing note: setCurrentDataInfo loads the note named by the
 * dataInfoId intent extra, setDataToView pushes its content, template, font, title, time, style,
 * tags and notebook into the editor, and submitInfo2NoteManager picks how the saved note is
 * stored. A copy gets the current time and is stored as new data, while an edit updates the
 * original note; on success both open the note view with the id from the callback.
 */
package com.weldario.app.note.controller;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;

/**
 * 用于编辑笔记
 */
public class WebEditorEditController extends WebEditorBaseController {

    public WebEditorEditController(BaseActivity act) {
        super(act);
    }


    @Override
    public void setCurrentDataInfo() {
        // The cast assumes the id names a NoteDataInfo; any other stored type throws
        // ClassCastException.
        String dataId = mActivity.getIntent().getStringExtra("dataInfoId");
        BaseDataInfo baseDataInfo = DataManager.getDataInfoById(dataId);
        currentDataInfo = (NoteDataInfo) baseDataInfo;
        // A copy starts with the current time; an edit keeps the note's own creation time.
        if (mActivity.isCopy) {
            mActivity.createTime = System.currentTimeMillis();
        } else {
            mActivity.createTime = currentDataInfo.createTime;
        }

    }

    @Override
    public void submitInfo2NoteManager() {

        // An auto save goes through NoteManager.autoSaveNote without a callback, so this branch
        // neither closes the save dialog nor navigates.
        if (WebEditorActivity.isAutoSaved) {
            NoteManager.autoSaveNote(currentDataInfo);
        } else {
            if (mActivity.isCopy) {
                saveAddData();
            } else {
                saveEditData();
            }
        }
    }


    /**
     * Adds currentDataInfo as new data; msg[0] is used as the new data id, and navigation is
     * posted to the UI thread because the callback thread is not guaranteed to be it.
     */
    private void saveAddData() {

        NoteManager.asyncAddNoteData(currentDataInfo, new ICallBack() {
            @Override
            public void onSuccess(final Object... msg) {
                mActivity.dismissSaveDialog();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToNoteView((String) msg[0]);
                    }
                });
            }

            @Override
            public void onFailed(Object... msg) {
                mActivity.dismissSaveDialog();
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_save_again));
            }
        });
    }

    /**
     * Same flow as saveAddData but updates the existing note; a failure closes the dialog and
     * shows a retry toast.
     */
    private void saveEditData() {
        NoteManager.asyncEditNoteData(currentDataInfo, new ICallBack() {
            @Override
            public void onSuccess(final Object... msg) {
                mActivity.dismissSaveDialog();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goToNoteView((String) msg[0]);
                    }
                });

            }

            @Override
            public void onFailed(Object... msg) {
                mActivity.dismissSaveDialog();
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_save_again));
            }
        });
    }

    @Override
    protected void setDataToView() {
        String dataContent = currentDataInfo.dataContent;

        // Shows the tag count; tags are appended to the activity's list, so running this twice
        // would duplicate them.
        mActivity.tv_tag_num.setText("" + currentDataInfo.dataTags.size());

        if (currentDataInfo.dataTags.size() > 0) {
            mActivity.tagList.addAll(currentDataInfo.dataTags);
        }

        String html = CommUtils.filterUnicodeFromUTF8(currentDataInfo.dataContent);

        mActivity.editorManager.setHtml(html);
        // Without templates a toast is shown and the editor keeps its own template list.
        if (templateList != null) {
            mActivity.editorManager.setTemplateList(templateList, currentDataInfo.templateName);
        } else {
            CommUtils.showToast(mActivity.getResources().getString(com.weldario.webeditor.R.string.template_no_user));
        }


        mActivity.editorManager.setTypeFace(currentDataInfo.fontName); //设置字体、
        // Copying the note's notebook id into mBookId lets saveNote keep the note in the same
        // notebook.
        mActivity.mBookId = currentDataInfo.notebookId;
        mActivity.editorManager.setDataTitle(currentDataInfo.dataTitle, "1", "1");
        mActivity.editorManager.setTime(mActivity.createTime);
        mActivity.editorManager.setSizeAndColorStyle(currentDataInfo.contentStyle);
        mActivity.editorManager.loadWriteTemplate(currentDataInfo.templateName);
        NoteBookInfo notebook = NotebookManager.getNoteBookInfo(currentDataInfo.notebookId);
        if (notebook != null && notebook.bookname != null) {
            mActivity.my_notebook_name.setText(notebook.bookname);
        }
        setDataTags();
        super.setDataToView();
    }

    /**
     * Joins tags with commas, each preceded by a space: ["a", "b"] becomes " a," then " a, b"; a
     * null or empty list leaves the label unchanged.
     */
    private void setDataTags() {
        if (currentDataInfo.dataTags != null &&
                currentDataInfo.dataTags.size() > 0) {
            String data = "";
            for (int i = 0; i < currentDataInfo.dataTags.size(); i++) {
                String tag = currentDataInfo.dataTags.get(i);
                if (i == currentDataInfo.dataTags.size() - 1) {
                    data = data + " " + tag;
                } else {
                    data = data + " " + tag + ",";
                }
            }
            mActivity.my_tags.setText(data);
        }
    }

}
