/*
 * Loads an existing templated note for editing, fills the editor views from it and saves the
 * result. setCurrentDataInfo reads the note id from the activity's intent and sets
 * currentJsonInfo. setDataToView then reads it to fill the editor, tag and notebook views, and
 * submitInfo2NoteManager reads it to save. Saving goes one of three ways: an auto-save, an add
 * when the activity is copying the note, or an in-place edit. The two asynchronous paths dismiss
 * the save dialog and then open the note view with the string passed back in the callback.
 */
package com.weldario.app.note.controller;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.NotebookManager;

public class WebTemplateEditorEditController extends WebTemplateEditorBaseController {

    public WebTemplateEditorEditController(BaseActivity act) {
        super(act);
    }

    @Override
    public void setCurrentDataInfo() {
        String dataId = mActivity.getIntent().getStringExtra("dataInfoId");
        NoteDataInfo mNoteDataInfo = NoteManager.getNoteDataInfoById(dataId);
        // Only notes with a non-empty ntype other than "note" are converted, so a plain note or a
        // missing id leaves currentJsonInfo as it was.
        if (mNoteDataInfo != null && mNoteDataInfo.ntype != null && !mNoteDataInfo.ntype.isEmpty() && !mNoteDataInfo.ntype.equals("note")){
            currentJsonInfo = new JsonDataInfo();
            currentJsonInfo.init(mNoteDataInfo);
        }

        // A copy is stamped with the current time; an edit keeps the creation time of the loaded
        // note.
        if(mActivity.isCopy){
            mActivity.createTime = System.currentTimeMillis();
        }else {
            mActivity.createTime = currentJsonInfo.createTime;
        }
    }

    @Override
    public void submitInfo2NoteManager() {
        // isAutoSaved is a static flag on the activity; on that path no callback is given, so the
        // dialog is not dismissed and no navigation happens here.
        if (WebTemplateEditActivity.isAutoSaved) {
            NoteManager.autoSaveNote(currentJsonInfo);
        }else {
            if (mActivity.isCopy){
                saveAddData();
            }else {
                saveEditData();
            }
        }
    }

    private void saveAddData(){
        // On success the first callback argument is cast to String and handed to goToNoteView,
        // posted through runOnUiThread so navigation runs on the UI thread whatever thread the
        // callback uses.
        NoteManager.asyncAddNoteData(currentJsonInfo, new ICallBack() {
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
                // On failure the dialog is closed and the user is asked by toast to save again;
                // currentJsonInfo is kept, so a retry resends the same data.
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_save_again));
            }
        });
    }

    private void saveEditData(){
        // Mirrors saveAddData but updates the existing note instead of adding one.
        NoteManager.asyncEditNoteData(currentJsonInfo, new ICallBack() {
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
        mActivity.tv_tag_num.setText(currentJsonInfo.dataTags.size() + "");
        if (currentJsonInfo.dataTags.size() > 0) {
            // Tags are appended to the activity's tagList rather than replacing it.
            mActivity.tagList.addAll(currentJsonInfo.dataTags);
        }
        // Content is passed through filterUnicodeFromUTF8 before it is set as editor HTML.
        String html = CommUtils.filterUnicodeFromUTF8(currentJsonInfo.dataContent);
        mActivity.editorManager.setHtml(html);
        mActivity.editorManager.setTypeFace(currentJsonInfo.fontName);
        mActivity.mBookId = currentJsonInfo.notebookId;
        mActivity.editorManager.setCreatTime(currentJsonInfo.createTime);
        // The template is chosen by ntype and templateName and must be loaded before
        // initTemplateData runs.
        mActivity.editorManager.loadWriteTemplate(currentJsonInfo.ntype, currentJsonInfo.templateName);
        mActivity.editorManager.initTemplateData();
        NoteBookInfo notebook = NotebookManager.getNoteBookInfo(currentJsonInfo.notebookId);
        // If the notebook is not found or has no name, the notebook label keeps its existing text.
        if (notebook != null && notebook.bookname != null) {
            mActivity.my_notebook_name.setText(notebook.bookname);
        }
        setDataTags();

        // The subclass fills its own views first, then lets the base class finish.
        super.setDataToView();
    }

    /**
     * Joins the tags with a leading space before each and a comma after all but the last, e.g.
     * ["work", "home"] gives " work, home"; an empty or null list leaves my_tags unchanged.
     */
    private void setDataTags() {
        if (currentJsonInfo.dataTags != null && currentJsonInfo.dataTags.size() > 0) {
            String data = "";
            for (int i = 0; i < currentJsonInfo.dataTags.size(); i++) {
                String tag = currentJsonInfo.dataTags.get(i);
                if (i == currentJsonInfo.dataTags.size() - 1) {
                    data = data + " " + tag;
                } else {
                    data = data + " " + tag + ",";
                }
            }
            mActivity.my_tags.setText(data);
        }
    }

}
