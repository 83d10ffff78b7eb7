/*
 * Gson-mapped friend group result holding counts, an error message and the friend list. Unlike
 * ChannelInfo, getInstanceFromJsonString returns null on malformed JSON, so callers must check the
 * result. buildJSONString serializes every public field.
 */
package com.weldario.mark.model.entity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class FriendGroupInfo {

	/**合计的好友数**/
	public int count = 0;
	
	/**有效的好友数**/
	public int effective = 0;
	
	/**失效的好友数**/
	public int over = 0;
	
	public String errorMsg = "";
	
	/** 好友链表**/
	public ArrayList<FriendInfo> friendInfoList = new ArrayList<>();

	public static FriendGroupInfo getInstanceFromJsonString(String jsonString)
	{
		Gson gson = new Gson();

		FriendGroupInfo groupInfo = null;
        try {
        	groupInfo = gson.fromJson(jsonString, FriendGroupInfo.class);
        }catch (JsonSyntaxException e){
        	
        }
        return groupInfo;
	}

	public String buildJSONString()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
