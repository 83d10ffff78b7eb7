package com.weldario.mark.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the SyncNew table: a record to send to the mail server. ids collects the _id of every
 * row merged into this task, so they can be deleted together.
 */
public class SyncInfo {

	/**自增主键**/
	public long _id = 0;

	/**
	 * Starts empty, so a task built without a record never holds null here.
	 */
	public String dataId = "";

	/**操作，2001/2002新增或更新，2003删除，2005上传json**/
	public String operate = "";

	public String syncFlag = "";

	/**合并的记录_id**/
	public List<Long> ids = new ArrayList<Long>();
}
