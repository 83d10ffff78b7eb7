package com.weldario.mark.model.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of a picture record (category 1003): the original picture and its compressed copy.
 */
public class PictureDataInfo implements Serializable {

	/**原图路径**/
	public String oriPicturePath = "";

	/**压缩图路径**/
	public String comPicturePath = "";

	public void parseJSONObject(JSONObject obj) {
		// Keys missing from obj keep their current paths.
		oriPicturePath = obj.optString("oriPicturePath", oriPicturePath);
		comPicturePath = obj.optString("comPicturePath", comPicturePath);
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// Both paths are always written, empty ones included.
		obj.put("oriPicturePath", oriPicturePath);
		obj.put("comPicturePath", comPicturePath);
		return obj;
	}
}
