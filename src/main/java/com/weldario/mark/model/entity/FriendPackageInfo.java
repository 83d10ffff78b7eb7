/*
 * Plain holder of four share-related strings, each empty by default.
 */
package com.weldario.mark.model.entity;

public class FriendPackageInfo {
	public String packageUrl = "";
	public String content = ""; 
	public String imgUrl = ""; 
	public String shareTitle = "";
}
