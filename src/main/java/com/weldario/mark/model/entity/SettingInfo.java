package com.weldario.mark.model.entity;

/**
 * The editor's default settings: font size step, colour and family, and the template name.
 */
public class SettingInfo {

	/**字号，1到7，0为未设置**/
	public int fontSize = 0;

	/**字体颜色**/
	public String fontColor = "";

	/**字体**/
	public String fontFamily = "";

	/**默认模板**/
	public String templateName = "";
}
