package com.weldario.mark.model.entity;

/**
 * An mp3 file from the device's media store.
 */
public class Mp3Info {

	/**媒体库id**/
	public long id = 0;

	public String title = "";
	public String artist = "";

	/**时长，毫秒**/
	public long duration = 0;

	/**文件大小**/
	public long size = 0;

	/**文件路径**/
	public String url = "";
}
