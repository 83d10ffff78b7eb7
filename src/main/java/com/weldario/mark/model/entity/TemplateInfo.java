package com.weldario.mark.model.entity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A note or theme template: read by Gson from a template's info.json, or filled by
 * parseJSONObject from a server item whose keys are the field names. Serializable so it can
 * travel in intents.
 */
public class TemplateInfo implements Serializable {

	/**
	 * Changing this value stops TemplateInfo objects serialized before the change, such as those
	 * passed in intents, from being read back.
	 */
	private static final long serialVersionUID = -2786251314436069517L;

	/**模板id**/
	public String template_id = "";

	/**所属主题id**/
	public String theme_id = "";

	/**模板名称**/
	public String template_name = "";

	/**模板目录名，也是zip文件名**/
	public String protocol_name = "";

	/**分类**/
	public String type = "";
	public String type_name = "";

	/**"0"为已解锁**/
	public String lock = "";

	/**zip下载地址**/
	public String down_url = "";

	/**主题theme.js下载地址**/
	public String down_js = "";

	/**缩略图地址**/
	public String thumbnail_url = "";

	/**
	 * templateSize and size are read from two separate keys of the server item. Both are kept as
	 * text.
	 */
	public String templateSize = "";
	public String size = "";

	/**版本标记，与info.json中的update比较**/
	public String update = "";

	/**
	 * Kept as text, so comparing it as a string puts "10" before "9".
	 */
	public String order = "";

	/**字体**/
	public String font = "";

	/**
	 * Takes every key the object has; keys it lacks leave the field as it was. Numbers are
	 * kept as their text.
	 */
	public void parseJSONObject(JSONObject obj) {
		template_id = obj.optString("template_id", template_id);
		theme_id = obj.optString("theme_id", theme_id);
		template_name = obj.optString("template_name", template_name);
		protocol_name = obj.optString("protocol_name", protocol_name);
		type = obj.optString("type", type);
		type_name = obj.optString("type_name", type_name);
		lock = obj.optString("lock", lock);
		down_url = obj.optString("down_url", down_url);
		down_js = obj.optString("down_js", down_js);
		thumbnail_url = obj.optString("thumbnail_url", thumbnail_url);
		templateSize = obj.optString("templateSize", templateSize);
		size = obj.optString("size", size);
		update = obj.optString("update", update);
		order = obj.optString("order", order);
		font = obj.optString("font", font);
	}
}
