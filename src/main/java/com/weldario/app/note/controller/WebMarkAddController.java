package com.weldario.app.note.controller;

import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.manager.MarkDataManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 新建摘记：选中的文字作为摘录，用户写下想法
 */
public class WebMarkAddController extends WebMarkBaseController {

	public WebMarkAddController(BaseActivity act) {
		super(act);
	}

	@Override
	public void setCurrentDataInfo() {
		// A fresh mark for each add, so nothing of an earlier comment carries over.
		currentMarkDataInfo = new MarkDataInfo();
	}

	@Override
	protected void setDataToView() {
		super.setDataToView();
		// The editor gets JSON content built from the selected text, not HTML.
		mActivity.editorManager.setHtml(initialContent(mActivity.selectText));
		mActivity.editorManager.loadWriteTemplate(mActivity.baseName, mActivity.digestName);
	}

	/**
	 * The letter paper's content in the form the page hands back to getHtmlJson: the digest (the
	 * selected text) and an empty thought, each a text element, plus title and description.
	 */
	private static String initialContent(String selectText) {
		try {
			JSONObject json = new JSONObject();
			// The selected text serves as both the digest and the title; the thought and the
			// description start empty.
			json.put("yinji_templates_digest_content", textElement(selectText));
			json.put("yinji_templates_think", textElement(""));
			json.put("yinji_title", selectText);
			json.put("yinji_describe", "");
			return json.toString();
		} catch (JSONException e) {
			// If the JSON can't be built, the letter paper starts empty.
			return "{}";
		}
	}

	private static JSONObject textElement(String value) throws JSONException {
		JSONObject element = new JSONObject();
		element.put("type", "text");
		element.put("attachment", false);
		element.put("value", value);
		return element;
	}

	/**
	 * Runs on the save thread (see WebMarkBaseController.saveNote).
	 */
	@Override
	public void submitInfo2NoteManager() {
		// Runs off the UI thread; the result is shown on the UI thread. A null or empty id counts
		// as failure, and the page stays open.
		final String dataId = MarkDataManager.addMarkData(currentMarkDataInfo);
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
