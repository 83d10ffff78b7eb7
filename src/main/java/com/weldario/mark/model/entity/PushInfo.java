package com.weldario.mark.model.entity;

/**
 * A pushed message: the record it is about, its description and the page it opens.
 */
public class PushInfo {

	/**相关数据id**/
	public String push_dataid = "";

	/**描述**/
	public String push_msg_des = "";

	/**打开的网址**/
	public String push_msg_url = "";
}
