package com.weldario.mark.model.entity;

/**
 * A template category from the server's configuration: the type it matches, its header name and
 * the header colour (such as "#RRGGBB").
 */
public class TemplateConfigInfo {

	/**分类，对应模板的type或template_id**/
	public String type = "";

	/**分类名称**/
	public String name = "";

	/**标题颜色**/
	public String color = "";
}
