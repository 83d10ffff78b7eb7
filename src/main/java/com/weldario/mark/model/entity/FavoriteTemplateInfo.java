package com.weldario.mark.model.entity;

/**
 * A favourite (collection) template to download: its id, zip address and version mark.
 */
public class FavoriteTemplateInfo {

	/**模板id，也是目录名**/
	public String template_id = "";

	/**zip下载地址**/
	public String down_url = "";

	/**版本标记，与info.json中的update比较**/
	public String update = "";
}
