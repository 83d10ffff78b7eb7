package com.weldario.mark.model.entity;

import com.weldario.mark.common.file.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note (categories 1001-1004, 1009): the shared fields plus its note metadata, which is kept in
 * extMetaData as subMetaData.metaDataNewNoteInfo.
 */
public class NoteDataInfo extends BaseDataInfo {

	/**笔记类型："" 或 "note" 为普通笔记，其它为主题名，如 "DiaryTheme"**/
	public String ntype = "";

	/**模板名**/
	public String templateName = "";

	/**字体名**/
	public String fontName = "";

	/**正文字号与颜色样式**/
	public String contentStyle = "";

	/**所属笔记本**/
	public String notebookId = "";

	/**附件**/
	public List<FileInfo> filelist = new ArrayList<FileInfo>();

	/**提醒**/
	public RemindInfo remindInfo = new RemindInfo();

	/**记录时的位置，未记录为 null**/
	public LocationInfo locationInfo;

	public int isDeleted = 0;

	/**
	 * Where a note was written; flag is true once a location has been recorded.
	 */
	public static class LocationInfo implements Serializable {
		public boolean flag = false;
	}

	public NoteDataInfo() {
		init();
	}

	/**
	 * Takes the shared fields, notebookId and isDeleted from the row and the rest from its
	 * metaDataNewNoteInfo; fields the row lacks keep their values.
	 */
	@Override
	public void init(DbDataInfo in) {
		super.init(in);
		// notebookId and isDeleted come from row columns, not from metaDataNewNoteInfo, and
		// initDbDataInfo writes them back to the columns the same way.
		this.notebookId = in.notebookId;
		this.isDeleted = in.isDeleted;
		JSONObject obj = SubMetaData.get(in, "metaDataNewNoteInfo");
		if (obj != null) {
			parseJSONObject(obj);
		}
	}

	/**
	 * Writes this note into the row; other subMetaData entries of the row are kept.
	 */
	@Override
	public void initDbDataInfo(DbDataInfo in) {
		super.initDbDataInfo(in);
		in.notebookId = this.notebookId;
		in.isDeleted = this.isDeleted;
		try {
			// If building the JSON throws, the columns above are already set but
			// metaDataNewNoteInfo keeps its old content.
			SubMetaData.put(in, "metaDataNewNoteInfo", buildJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the note metadata only; keys missing from obj keep their current values.
	 */
	public void parseJSONObject(JSONObject obj) {
		ntype = obj.optString("ntype", ntype);
		templateName = obj.optString("templateName", templateName);
		fontName = obj.optString("fontName", fontName);
		contentStyle = obj.optString("contentStyle", contentStyle);

		JSONArray files = obj.optJSONArray("filelist");
		if (files != null) {
			// A present filelist replaces the list; entries that are not objects are dropped.
			filelist = new ArrayList<FileInfo>();
			for (int i = 0; i < files.length(); i++) {
				JSONObject fileObj = files.optJSONObject(i);
				if (fileObj != null) {
					filelist.add(SubMetaData.parseFile(fileObj));
				}
			}
		}

		JSONObject remindObj = obj.optJSONObject("remindInfo");
		if (remindObj != null) {
			// A fresh RemindInfo is filled, so values from the previous remindInfo never carry
			// over.
			remindInfo = new RemindInfo();
			remindInfo.parseJSONObject(remindObj);
		}

		JSONObject locationObj = obj.optJSONObject("locationInfo");
		if (locationObj != null) {
			// locationInfo stays null when the key is absent; flag is false unless the JSON says
			// true.
			locationInfo = new LocationInfo();
			locationInfo.flag = locationObj.optBoolean("flag", false);
		}
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("ntype", ntype);
		obj.put("templateName", templateName);
		obj.put("fontName", fontName);
		obj.put("contentStyle", contentStyle);

		JSONArray files = new JSONArray();
		for (FileInfo fileInfo : filelist) {
			files.put(SubMetaData.buildFile(fileInfo));
		}
		obj.put("filelist", files);

		// remindInfo is always written, so it must be non-null here; a null throws a
		// NullPointerException.
		obj.put("remindInfo", remindInfo.buildJSONObject());

		// A null locationInfo omits the key, so parsing the result back keeps locationInfo null.
		if (locationInfo != null) {
			JSONObject locationObj = new JSONObject();
			locationObj.put("flag", locationInfo.flag);
			obj.put("locationInfo", locationObj);
		}
		return obj;
	}
}
