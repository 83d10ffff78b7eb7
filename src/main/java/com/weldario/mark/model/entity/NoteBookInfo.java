package com.weldario.mark.model.entity;

import com.weldario.mark.common.file.FileInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notebook (category 1010, table Notebook); its own fields are kept in extMetaData as
 * subMetaData.metaDataNoteBookInfo, and dataContent carries the book name.
 */
public class NoteBookInfo extends BaseDataInfo {

	/**笔记本id，与 dataId 相同**/
	public String bookId = "";

	/**笔记本名**/
	public String bookname = "";

	/**1 为主笔记本**/
	public int isMain = 0;

	/**是否加密**/
	public boolean isLocked = false;

	/**加密时的密码**/
	public String seckey = "";

	/**"" 为笔记本，"favorite" 为收藏夹**/
	public String ntype = "";

	/**封面**/
	public MetaDataCoverInfo coverInfo = new MetaDataCoverInfo();

	/**
	 * The cover: a picture file, or when it has no filename, the built-in cover whose index in
	 * ResourceManager.NOTEBOOK_COVER_LIST is resourceId.
	 */
	public static class MetaDataCoverInfo implements Serializable {
		public FileInfo fileInfo = new FileInfo();
		public String resourceId = "";
	}

	public NoteBookInfo() {
		init();
	}

	/**
	 * A row without a bookId in its metadata takes dataId as bookId.
	 */
	@Override
	public void init(DbDataInfo in) {
		super.init(in);
		JSONObject obj = SubMetaData.get(in, "metaDataNoteBookInfo");
		if (obj != null) {
			parseJSONObject(obj);
		}
		// Runs after parsing, so a bookId from the metadata wins, and an empty "bookId" string
		// falls back to dataId just like a missing one.
		if (bookId.isEmpty()) {
			bookId = dataId;
		}
	}

	/**
	 * Writes this notebook into the row; other subMetaData entries of the row are kept.
	 */
	@Override
	public void initDbDataInfo(DbDataInfo in) {
		super.initDbDataInfo(in);
		try {
			SubMetaData.put(in, "metaDataNoteBookInfo", buildJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys missing from obj keep their current values.
	 */
	public void parseJSONObject(JSONObject obj) {
		bookId = obj.optString("bookId", bookId);
		bookname = obj.optString("bookname", bookname);
		isMain = obj.optInt("isMain", isMain);
		// optBoolean also accepts the strings "true" and "false"; anything else keeps the current
		// value.
		isLocked = obj.optBoolean("isLocked", isLocked);
		seckey = obj.optString("seckey", seckey);
		ntype = obj.optString("ntype", ntype);
		JSONObject coverObj = obj.optJSONObject("coverInfo");
		if (coverObj != null) {
			// A present coverInfo replaces the whole cover: a missing resourceId becomes "", and a
			// missing fileInfo an empty FileInfo, not the previous values.
			coverInfo = new MetaDataCoverInfo();
			coverInfo.resourceId = coverObj.optString("resourceId", "");
			JSONObject fileObj = coverObj.optJSONObject("fileInfo");
			if (fileObj != null) {
				coverInfo.fileInfo = SubMetaData.parseFile(fileObj);
			}
		}
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("bookId", bookId);
		obj.put("bookname", bookname);
		obj.put("isMain", isMain);
		obj.put("isLocked", isLocked);
		obj.put("seckey", seckey);
		obj.put("ntype", ntype);
		JSONObject coverObj = new JSONObject();
		// A null fileInfo writes the cover with resourceId alone.
		if (coverInfo.fileInfo != null) {
			coverObj.put("fileInfo", SubMetaData.buildFile(coverInfo.fileInfo));
		}
		coverObj.put("resourceId", coverInfo.resourceId);
		obj.put("coverInfo", coverObj);
		return obj;
	}
}
