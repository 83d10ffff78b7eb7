package com.weldario.mark.model.entity;

/**
 * A camera photo from the device's media store; dataId is the record that already holds it, if
 * any.
 */
public class PhotoInfo {

	/**文件路径**/
	public String path = "";

	/**添加时间，秒**/
	public long timestamp = 0;

	/**添加时间，毫秒**/
	public long createTime = 0;

	public double latitude = 0;
	public double longitude = 0;

	/**对应的记录id**/
	public String dataId = "";

	/**
	 * The media store's time in seconds as the app's time in milliseconds.
	 */
	public static long getCreateTime(long timestamp) {
		// Seconds to milliseconds, e.g. 1500000000 gives 1500000000000; the multiplication is in
		// long, so it does not overflow an int.
		return timestamp * 1000;
	}
}
