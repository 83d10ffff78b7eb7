package com.weldario.mark.model.entity;

import org.json.JSONObject;

/**
 * A theme and one of its letter papers: theme_id names the theme folder (with its theme.js),
 * letter_paper the template folder inside it.
 */
public class ThemeInfo {

	/**主题id，主题目录名**/
	public String theme_id = "";

	/**信纸，主题下的模板目录名**/
	public String letter_paper = "";

	/**theme.js下载地址**/
	public String down_js = "";

	/**信纸zip下载地址**/
	public String down_url = "";

	public String theme_name = "";
	public String theme_desc = "";
	public String thumbnail_url = "";

	/**
	 * Takes every key the object has (the keys are the field names); keys it lacks leave the
	 * field as it was.
	 */
	public void parseJSONObject(JSONObject obj) {
		theme_id = obj.optString("theme_id", theme_id);
		letter_paper = obj.optString("letter_paper", letter_paper);
		down_js = obj.optString("down_js", down_js);
		down_url = obj.optString("down_url", down_url);
		theme_name = obj.optString("theme_name", theme_name);
		theme_desc = obj.optString("theme_desc", theme_desc);
		thumbnail_url = obj.optString("thumbnail_url", thumbnail_url);
	}

	/**
	 * The theme's template as a theme: its folder (protocol_name) is the letter paper and its
	 * zip and theme.js addresses are the theme's.
	 */
	public void initFromTemplateInfo(TemplateInfo info) {
		// Every field but theme_desc is overwritten, with empty strings too when the TemplateInfo
		// was never filled.
		theme_id = info.theme_id;
		// The template's folder becomes the letter paper, so this theme points at that template's
		// folder.
		letter_paper = info.protocol_name;
		down_js = info.down_js;
		down_url = info.down_url;
		// TemplateInfo has no description, so theme_desc keeps whatever value it had before.
		theme_name = info.template_name;
		thumbnail_url = info.thumbnail_url;
	}
}
