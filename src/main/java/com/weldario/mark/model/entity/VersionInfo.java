package com.weldario.mark.model.entity;

/**
 * The result of a version check: the local version, the new version's download address (empty
 * when there is none) and the text to show.
 */
public class VersionInfo {

	/**当前版本**/
	public String version = "";

	/**新版本下载地址**/
	public String url = "";

	/**更新说明或提示**/
	public String info = "";
}
