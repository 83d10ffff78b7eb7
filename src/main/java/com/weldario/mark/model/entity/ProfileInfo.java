/*
 * ProfileInfo reads and writes the user's profile. init first takes the shared row fields through
 * BaseDataInfo, then lays the metaDataProfileInfo entry over them. initDbDataInfo does the
 * reverse. parseJSONObject and buildJSONObject map the same keys in both directions, and toList
 * turns JSON arrays into string lists.
 */
package com.weldario.mark.model.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile (category 1000); its own fields are kept in extMetaData as
 * subMetaData.metaDataProfileInfo.
 */
public class ProfileInfo extends BaseDataInfo {

	/**头像文件路径或网址**/
	public String headImg = "";

	/**星座**/
	public String star = "";

	public String gender = "";

	/**个人签名**/
	public String intro = "";

	/**职业**/
	public String profession = "";

	public String nickName = "";

	public String userName = "";

	/**笔记本密码**/
	public String notebookKey = "";

	/**扩展数据，JSON 对象文本，如 notebookInfos**/
	public String extData = "{}";

	/**笔记本的排列顺序（dataId）**/
	public ArrayList<String> notebookOrder = new ArrayList<String>();

	/**收藏夹的排列顺序（dataId）**/
	public ArrayList<String> favoritebookOrder = new ArrayList<String>();

	public ProfileInfo() {
		init();
	}

	@Override
	public void init(DbDataInfo in) {
		super.init(in);
		JSONObject obj = SubMetaData.get(in, "metaDataProfileInfo");
		// A row with no metaDataProfileInfo entry leaves every profile field at its current value,
		// which is the default or whatever an earlier init set.
		if (obj != null) {
			parseJSONObject(obj);
		}
	}

	/**
	 * Writes this profile into the row; other subMetaData entries of the row are kept.
	 */
	@Override
	public void initDbDataInfo(DbDataInfo in) {
		super.initDbDataInfo(in);
		try {
			SubMetaData.put(in, "metaDataProfileInfo", buildJSONObject());
		} catch (JSONException e) {
			// buildJSONObject throws before put is reached, so the row keeps its earlier
			// metaDataProfileInfo unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * Keys missing from obj keep their current values.
	 */
	public void parseJSONObject(JSONObject obj) {
		headImg = obj.optString("headImg", headImg);
		star = obj.optString("star", star);
		gender = obj.optString("gender", gender);
		intro = obj.optString("intro", intro);
		profession = obj.optString("profession", profession);
		nickName = obj.optString("nickName", nickName);
		userName = obj.optString("userName", userName);
		notebookKey = obj.optString("notebookKey", notebookKey);
		// extData stays as text, and buildJSONObject writes it back as a string value, not as a
		// nested object.
		extData = obj.optString("extData", extData);
		// Each order list is replaced only when its array is present; a missing key keeps the
		// existing list.
		if (obj.optJSONArray("notebookOrder") != null) {
			notebookOrder = toList(obj.optJSONArray("notebookOrder"));
		}
		if (obj.optJSONArray("favoritebookOrder") != null) {
			favoritebookOrder = toList(obj.optJSONArray("favoritebookOrder"));
		}
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("headImg", headImg);
		obj.put("star", star);
		obj.put("gender", gender);
		obj.put("intro", intro);
		obj.put("profession", profession);
		obj.put("nickName", nickName);
		obj.put("userName", userName);
		obj.put("notebookKey", notebookKey);
		obj.put("extData", extData);
		// Both orders are always written, even when empty, so reading back gives empty lists
		// rather than keeping old ones.
		obj.put("notebookOrder", new JSONArray(notebookOrder));
		obj.put("favoritebookOrder", new JSONArray(favoritebookOrder));
		return obj;
	}

	private static ArrayList<String> toList(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			// Each element is kept as text, so a number 5 becomes "5".
			list.add(array.optString(i));
		}
		return list;
	}
}
