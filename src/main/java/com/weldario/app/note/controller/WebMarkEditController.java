/*
 * Edits an existing mark. setCurrentDataInfo reads the mark from the intent, and setDataToView
 * puts its stored content, creation time and writing template into the editor.
 * submitInfo2NoteManager then writes the edit back and opens the note view.
 */
package com.weldario.app.note.controller;

import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.manager.MarkDataManager;

/**
 * 功能： 编辑已有的摘记（intent 的 "markinfo"）
 */
public class WebMarkEditController extends WebMarkBaseController {

	public WebMarkEditController(BaseActivity act) {
		super(act);
	}

	@Override
	public void setCurrentDataInfo() {
		// setDataToView reads dataContent from this mark, so the markinfo extra must be present.
		currentMarkDataInfo = (MarkDataInfo) mActivity.getIntent().getSerializableExtra("markinfo");
	}

	@Override
	protected void setDataToView() {
		super.setDataToView();
		mActivity.editorManager.setHtml(CommUtils.filterUnicodeFromUTF8(currentMarkDataInfo.dataContent));
		mActivity.editorManager.setCreatTime(mActivity.createTime);
		mActivity.editorManager.loadWriteTemplate(mActivity.baseName, mActivity.digestName);
	}

	/**
	 * Runs on the save thread (see WebMarkBaseController.saveNote).
	 */
	@Override
	public void submitInfo2NoteManager() {
		// A null or empty id counts as a failed save. The toast or the navigation is then run on
		// the UI thread.
		final String dataId = MarkDataManager.editMarkData(currentMarkDataInfo);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dataId == null || dataId.isEmpty()) {
					CommUtils.showToast("抱歉~保存失败,请重试！");
				} else {
					goToNoteView();
				}
			}
		});
	}
}
