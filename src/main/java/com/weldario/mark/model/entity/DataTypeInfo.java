package com.weldario.mark.model.entity;

/**
 * The category of one record, as counted on a calendar day.
 */
public class DataTypeInfo {

	/**分类，如1001**/
	public String type = "";
}
