package com.weldario.mark.model.entity;

/**
 * A row of the DataTag table (a tag on one record); grouped reads also give the tag's count.
 */
public class DataTagInfo {

	/**
	 * data_id and tag_name together name one tag on one record.
	 */
	public String data_id = "";
	public String tag_name = "";

	/**该标签的记录数**/
	public int tag_count = 0;
}
