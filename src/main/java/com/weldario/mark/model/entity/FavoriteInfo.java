package com.weldario.mark.model.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collected web page (category 1006); its own fields are kept in extMetaData as
 * subMetaData.metaDataFavorite.
 */
public class FavoriteInfo extends BaseDataInfo {

	/**原网页地址**/
	public String url = "";

	/**来源**/
	public String from = "";

	/**"0" 为网页内容尚未缓存**/
	public String cached = "0";

	public FavoriteInfo() {
		init();
	}

	@Override
	public void init(DbDataInfo in) {
		super.init(in);
		// A row without metaDataFavorite keeps the defaults, so cached stays "0".
		JSONObject obj = SubMetaData.get(in, "metaDataFavorite");
		if (obj != null) {
			parseJSONObject(obj);
		}
	}

	/**
	 * Writes this favorite into the row; other subMetaData entries of the row are kept.
	 */
	@Override
	public void initDbDataInfo(DbDataInfo in) {
		super.initDbDataInfo(in);
		try {
			// If building the JSON throws, nothing is written, the row's old metaDataFavorite
			// stays, and the error is only printed.
			SubMetaData.put(in, "metaDataFavorite", buildJSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys missing from obj keep their current values.
	 */
	public void parseJSONObject(JSONObject obj) {
		url = obj.optString("url", url);
		from = obj.optString("from", from);
		cached = obj.optString("cached", cached);
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("url", url);
		obj.put("from", from);
		obj.put("cached", cached);
		return obj;
	}
}
