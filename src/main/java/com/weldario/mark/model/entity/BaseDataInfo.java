/*
 * Abstract base for serializable data records that carries the common fields and moves them to and
 * from DbDataInfo. DbDataInfo stores the sender, receiver and tag lists as JSON strings.
 * init(DbDataInfo) decodes those strings with Gson, and initDbDataInfo encodes them back and adds
 * device info to the extended metadata. init(BaseDataInfo) copies another record. The three list
 * fields start out null and are set only by init(), a copy, or a successful decode.
 */
package com.weldario.mark.model.entity;

import com.weldario.mark.common.utils.CommUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDataInfo implements Serializable {

	private static final long serialVersionUID = 3615704932466675796L;
	
	/**主键id**/
	public String dataId = "";
	
	/**标题**/
	public String dataTitle = "";
	
	/**简介 **/
	public String dataDescribe = ""; 
	
	/**内文截取 **/
	public String dataContent = ""; 
	
	/**分类 **/
	public String dataCategory = "";
	
	/**分享路径 **/
	public String shareUrl = "";
	public String shareType = "";
	
	/**创建时间**/
	public long createTime = 0;
	
	/**编辑时间**/
	public long editTime = 0;
	/**
	 * Null until an init method assigns it; buildDataTagsJSONArray needs it to be set.
	 */
	public List<String> dataTags;
	
	public ArrayList<String> fromFriendList;
	public ArrayList<String> toFriendList;
	
	public void getDataTagListJsonString() {
		
	}
	
	public void getFromListJsonString() {
		
	}
	
	public void getToListJsonString() {
		
	}
	
	/**
	 * Gives the three lists fresh empty instances; the scalar fields keep their declared defaults.
	 */
	protected void init() {
		this.dataTags = new ArrayList<String>();
		this.fromFriendList = new ArrayList<String>();
		this.toFriendList = new ArrayList<String>();
	}
	
	/**
	 * The lists are assigned by reference, so this record and in share the same list objects, and
	 * a change through one shows in the other.
	 */
	protected void init(BaseDataInfo in) {
		this.dataId = in.dataId;
		this.dataTitle = in.dataTitle;
		this.dataDescribe = in.dataDescribe;
		this.dataContent = in.dataContent;
		this.dataCategory = in.dataCategory;
		this.shareType = in.shareType;
		this.shareUrl = in.shareUrl;
		this.createTime = in.createTime;
		this.editTime = in.editTime;
		this.dataTags = in.dataTags;
		this.fromFriendList = in.fromFriendList;
		this.toFriendList = in.toFriendList;
	}
	
	/**
	 * The field names differ between the two types: describe maps to dataDescribe and textContent
	 * to dataContent.
	 */
	protected void init(DbDataInfo in) {
		this.dataId = in.dataId;
		this.dataTitle = in.dataTitle;
		this.dataDescribe = in.describe;
		this.dataContent = in.textContent;
		this.dataCategory = in.dataCategory;
		this.createTime = in.createTime;
		this.editTime = in.editTime;
		this.shareUrl = in.shareUrl;
		this.shareType = in.shareType;
		
		try{
			// A missing or empty dataFrom leaves fromFriendList as it was, and malformed JSON is
			// printed and also leaves it unchanged. A null result from Gson becomes an empty list.
			if(in.dataFrom != null && !in.dataFrom.isEmpty()) {
				this.fromFriendList = new Gson().fromJson(in.dataFrom, ArrayList.class);
				if(this.fromFriendList == null) {
					this.fromFriendList = new ArrayList<String>();
				}
			}
		} catch(JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		try{
			if(in.dataTo != null && !in.dataTo.isEmpty()) {
				this.toFriendList = new Gson().fromJson(in.dataTo, ArrayList.class);
				if(this.toFriendList == null) {
					this.toFriendList = new ArrayList<String>();
				}
			}
		} catch(JsonSyntaxException e) {
			e.printStackTrace();
		}
		
		// getTagList returns a new list, which is empty if tags is not a JSON array.
		if(in.tags != null && !in.tags.isEmpty()) {
			this.dataTags = in.getTagList();
		}
	}
	
	/**
	 * Each tag is wrapped in single quotes before it is added, so the tag work is stored as the
	 * string 'work' and the array prints as ["'work'"].
	 */
	protected JSONArray buildDataTagsJSONArray(){
		JSONArray jsonArrayTag = new JSONArray();
		for(int index = 0; index < dataTags.size(); index ++){
			jsonArrayTag.put("'" + dataTags.get(index) + "'");
		}
		return jsonArrayTag;
	}
	
	/**
	 * Writes into in rather than returning a new object. Each list is encoded only when it is
	 * non-empty, so an empty or null list leaves the target's previous JSON string in place.
	 */
	protected void initDbDataInfo(DbDataInfo in) {
		in.dataId = this.dataId;
		in.createTime = this.createTime;
		in.editTime = this.editTime;
		in.dataCategory = this.dataCategory;
		in.dataTitle = this.dataTitle;
		in.describe = this.dataDescribe;
		in.textContent = this.dataContent;
		in.shareType = this.shareType;
		in.shareUrl = this.shareUrl;
		
		if(this.fromFriendList != null && !this.fromFriendList.isEmpty()) {
			Gson gson = new Gson();
			in.dataFrom = gson.toJson(this.fromFriendList, ArrayList.class);
		}
		
		if(this.toFriendList != null && !this.toFriendList.isEmpty()) {
			Gson gson = new Gson();
			in.dataTo = gson.toJson(this.toFriendList, ArrayList.class);
		}
		
		if(this.dataTags != null && !this.dataTags.isEmpty()) {
			Gson gson = new Gson();
			in.tags = gson.toJson(this.dataTags, ArrayList.class);
		}
		
		// Existing extMetaData keys are kept, and only commonMetaData is replaced with a fresh
		// object holding the device info. Any failure here is swallowed, and extMetaData keeps its
		// old text.
		try {
			JSONObject obj;
			if(in.extMetaData != null && !in.extMetaData.isEmpty()) {
				obj = new JSONObject(in.extMetaData);
			} else {
				obj = new JSONObject();
			}
			JSONObject subobj = new JSONObject();
			subobj.put("metaDataDeviceInfo", CommUtils.getDeviceInfo());
			obj.put("commonMetaData", subobj);
			in.extMetaData = obj.toString();
		} catch (Exception e) {
			
		}
	}
}
