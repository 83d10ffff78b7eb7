package com.weldario.mark.model.entity;

/**
 * A row of the Setting table: one key and its value.
 */
public class DbSettingInfo {

	public String key = "";
	public String value = "";
	public String status = "";
	/**
	 * Both times stay 0 until set.
	 */
	public long create_time = 0;
	public long modify_time = 0;
}
