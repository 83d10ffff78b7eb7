package com.weldario.mark.model.entity;

/**
 * A row of the Pull table: a record to fetch from the mail server ("a") or to delete locally
 * ("d"), with the server version and the mail folder it is in.
 */
public class PullInfo {

	/**数据id，也是邮件主题**/
	public String dataId = "";

	/**操作，"a"新增或更新，"d"删除**/
	public String operate = "";

	/**版本号**/
	public long version = 0;

	/**邮件所在目录**/
	public String folder = "";

	/**
	 * The category is the first four characters of the dataId ("1010_1470585600000" gives
	 * "1010"); a shorter dataId gives "".
	 */
	public String getCategoryIdBydataId() {
		// A null dataId is handled like a short one, so the result is always a String, never null.
		if (dataId == null || dataId.length() < 4) {
			return "";
		}
		// The length check above leaves at least four characters, so this substring cannot throw.
		return dataId.substring(0, 4);
	}
}
