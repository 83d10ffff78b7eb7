package com.weldario.mark.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mark (annotation) on collected content (category 1007, table MarkData); its own fields are
 * kept in extMetaData as subMetaData.metaDataMarkInfo.
 */
public class MarkDataInfo extends BaseDataInfo {

	/**被标注的原文位置的标识**/
	public String originalId = "";

	/**被标注内容（收藏）的 dataId**/
	public String contentId = "";

	public String ntype = "";

	public String templateName = "";

	public MarkDataInfo() {
		init();
	}

	@Override
	public void init(DbDataInfo in) {
		super.init(in);
		// Each key missing from metaDataMarkInfo keeps its current value; a row without that entry
		// keeps all four.
		JSONObject obj = SubMetaData.get(in, "metaDataMarkInfo");
		if (obj != null) {
			originalId = obj.optString("originalId", originalId);
			contentId = obj.optString("contentId", contentId);
			ntype = obj.optString("ntype", ntype);
			templateName = obj.optString("templateName", templateName);
		}
	}

	/**
	 * Writes this mark into the row; other subMetaData entries of the row are kept.
	 */
	@Override
	public void initDbDataInfo(DbDataInfo in) {
		super.initDbDataInfo(in);
		try {
			// If building the JSON throws, nothing is written to metaDataMarkInfo and the error is
			// only printed.
			JSONObject obj = new JSONObject();
			obj.put("originalId", originalId);
			obj.put("contentId", contentId);
			obj.put("ntype", ntype);
			obj.put("templateName", templateName);
			SubMetaData.put(in, "metaDataMarkInfo", obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
