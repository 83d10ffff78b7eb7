/*
 * Flat storage form of a data record, in which tags, senders, receivers and extended metadata are
 * held as JSON text. iniFromDataInfo packs a DataInfo into these strings and writes the
 * category-specific part of the metadata under subMetaData. iniDataInfo unpacks them again.
 * buildJSONString and parseJSON export and import the record as one JSON object, embedding the
 * stored strings as real arrays and objects. getMailInfo and replaceFilePath switch on
 * dataCategory and hand the record to a matching worker class for its file list or path rewriting.
 */
package com.weldario.mark.model.entity;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.mail.SendMailInfo;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.worker.FavoriteWorker;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.mark.model.worker.NotebookWorker;
import com.weldario.mark.model.worker.PhotoWorker;
import com.weldario.mark.model.worker.ProfileWorker;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbDataInfo implements Serializable {

	/**主键id**/
	public String dataId = "";
	
	/**标题**/
	public String dataTitle = "";
	
	/**简介**/
	public String describe = "";
	
	/**创建时间**/
	public long createTime = 0;
	
	/**编辑时间**/
	public long editTime = 0;
	
	/**邮件路径 **/
	public String mailPath = "";
	
	/**分享路径 **/
	public String shareUrl = "";
	
	/**分类 **/
	public String dataCategory = "";
	
	/**下次提醒时间**/
	public long nextTime = 0;
	
	/**扩展元数据*/
	public String extMetaData = "";
	
	/**【全文检索】文本内容**/
	public String textContent = "";
	
	/**标签**/
	public String tags = "";
	
	public String shareType = "";
	
	/**
	 * JSON array text of the sender list, written with Gson in iniFromDataInfo and exported as a
	 * real array by buildJSONString.
	 */
	public String dataFrom = "";
	
	/**
	 * JSON array text of the receivers; getMailInfo turns it into the mail's receiver list.
	 */
	public String dataTo = "";
	
	public int isDeleted = 0;
	
	/**
	 * Copied to and from DataInfo, and used as the mail container in getMailInfo.
	 */
	public String notebookId = "";
	
	public String jsonFileName = "";
	
	/**
	 * Fills in from this record and always returns true; parse errors are printed and skipped.
	 * Here describe becomes dataContent and textContent becomes fullContent.
	 */
	public Boolean iniDataInfo(DataInfo in){
		in.dataId = this.dataId;
		in.dataTitle = this.dataTitle;
		in.dataContent = this.describe;
		in.fullContent = this.textContent;
		in.createTime = this.createTime;
		in.editTime = this.editTime;
		in.mailPath = this.mailPath;
		in.shareUrl = this.shareUrl;
		in.dataCategory = this.dataCategory;
		in.shareType = this.shareType;
		in.isDeleted = this.isDeleted;
		in.notebookId = this.notebookId;
		
		// Tags are appended to in.dataTags, so any tags already in that list are kept.
		if(!tags.isEmpty()){
			try {
				JSONArray tagarray = new JSONArray(tags);
						
				for(int i=0; i<tagarray.length(); i++){
					String tag = tagarray.getString(i);
					try{
						in.dataTags.add(tag);
					}catch (Exception e) {
						CommLog.e("DbDataInfo::iniDataInfo: extract tags exception");					
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(this.dataFrom != null && !this.dataFrom.isEmpty()) {
			Gson gson = new Gson();
			in.fromFriendList = gson.fromJson(this.dataFrom, ArrayList.class);
			if(in.fromFriendList == null) {
				in.fromFriendList = new ArrayList<String>();
			}
		}
		
		if(this.dataTo != null && !this.dataTo.isEmpty()) {
			Gson gson = new Gson();
			in.toFriendList = gson.fromJson(this.dataTo, ArrayList.class);
			if(in.toFriendList == null) {
				in.toFriendList = new ArrayList<String>();
			}
		}
		
		
		// Only the subMetaData node is read. Each known key inside it is parsed into the matching
		// DataInfo member, and absent keys leave those members untouched. For example,
		// {"subMetaData":{"metaDataPictureInfo":{}}} fills only in.subMetaData and
		// in.metaDataPictureInfo.
		if(!extMetaData.isEmpty()){
			try {
				JSONObject obj = new JSONObject(extMetaData);
				if(obj.has("subMetaData")){
				    // in.subMetaData receives the raw text of the whole node, whichever keys it
				    // holds.
				    in.subMetaData = obj.getJSONObject("subMetaData").toString();
				    
				    JSONObject subObj = obj.getJSONObject("subMetaData");
				   
				    if(subObj.has("metaDataMessageInfo")){
				    	JSONObject metaDataMessageInfo = subObj.getJSONObject("metaDataMessageInfo");
				    	in.metaDataMessageInfo.parseJSONObject(metaDataMessageInfo);
				    }

				    if(subObj.has("metaDataNewNoteInfo")){
				    	JSONObject metaDataInfo = subObj.getJSONObject("metaDataNewNoteInfo");		
				    	in.metaDataNewNoteInfo.parseJSONObject(metaDataInfo);
				    }
					if(subObj.has("metaDataRemindInfo")){
				    	// A new list replaces any earlier one, so reminders are not merged with
				    	// what in already held.
				    	in.metaDataNewRemindInfo = new ArrayList<RemindInfo>();
				    	JSONArray jsonArray = subObj.getJSONArray("metaDataRemindInfo");
				    	for (int i = 0; i < jsonArray.length(); i++) {
				    		JSONObject jsonObject = jsonArray.getJSONObject(i);
				    		RemindInfo remindInfo = new RemindInfo();
				    		remindInfo.parseJSONObject(jsonObject);
				    		in.metaDataNewRemindInfo.add(remindInfo);
				    	}
				    }
				    if(subObj.has("metaDataPictureInfo")){
				    	JSONObject metaDataPictureInfo = subObj.getJSONObject("metaDataPictureInfo");
				    	in.metaDataPictureInfo.parseJSONObject(metaDataPictureInfo);
				    }
				   
				    if(subObj.has("metaDataProfileInfo")){
				    	JSONObject metaDataProfileInfo = subObj.getJSONObject("metaDataProfileInfo");
				    	in.metaDataProfileInfo.parseJSONObject(metaDataProfileInfo);
				    }
				    
				    if(subObj.has("metaDataNoteBookInfo")){
				    	JSONObject metaDataNoteBookInfo = subObj.getJSONObject("metaDataNoteBookInfo");
				    	in.metaDataNoteBookInfo.parseJSONObject(metaDataNoteBookInfo);
				    }
				    
				    if(subObj.has("metaDataCardStoryInfo")){
				    	JSONObject metaDataCardStoryInfo = subObj.getJSONObject("metaDataCardStoryInfo");
				    	in.metaDataCardStoryInfo.parseJSONObject(metaDataCardStoryInfo);
				    }
				    
				    if(subObj.has("metaDataFavorite")){
				    	JSONObject metaDataFavorite = subObj.getJSONObject("metaDataFavorite");
				    	in.metaDataFavorite.parseJSONObject(metaDataFavorite);
				    }				    

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	
	/**
	 * Reverse of iniDataInfo, and always returns true. tags is always rewritten, so an empty tag
	 * list becomes "[]". dataFrom and dataTo are overwritten only when the source list is
	 * non-empty.
	 */
	public Boolean iniFromDataInfo(DataInfo in){
		this.dataId = in.dataId;
		this.dataTitle = in.dataTitle;
		this.describe = in.dataContent;
		this.textContent = in.fullContent;
		this.createTime = in.createTime;
		this.editTime = in.editTime;
		this.mailPath = in.mailPath;
		this.shareUrl = in.shareUrl;
		this.dataCategory = in.dataCategory;
		this.shareType = in.shareType;
		this.isDeleted = in.isDeleted;
		this.notebookId = in.notebookId;
		
		JSONArray tagarray = new JSONArray();
		for(String s : in.dataTags){
			tagarray.put(s);
		}
		this.tags = tagarray.toString();
		
		if(in.fromFriendList != null && !in.fromFriendList.isEmpty()) {
			Gson gson = new Gson();
			this.dataFrom = gson.toJson(in.fromFriendList, ArrayList.class);
		}
		
		if(in.toFriendList != null && !in.toFriendList.isEmpty()) {
			Gson gson = new Gson();
			this.dataTo = gson.toJson(in.toFriendList, ArrayList.class);
		}
		
		// Keys already present in extMetaData survive. subMetaData, however, is rebuilt from
		// scratch, so sub-keys written for an earlier category are dropped.
		try {
			JSONObject obj;
			
			if(this.extMetaData.isEmpty()){
				obj = new JSONObject();
			}else{
				obj = new JSONObject(this.extMetaData);
			}
			
			JSONObject subobj = new JSONObject();
			JSONObject metaDataMessageInfoObj = in.metaDataMessageInfo.buildJSONObject();
			subobj.put("metaDataMessageInfo", metaDataMessageInfoObj);

			// Switches on the category just copied from in. metaDataMessageInfo is written for
			// every category, and a category not listed here gets only that.
			switch(this.dataCategory){
				case "1001":
				case "1002":{
					JSONObject metaDataInfoObj = in.metaDataNewNoteInfo.buildJSONObject();
			    	subobj.put("metaDataNewNoteInfo", metaDataInfoObj);
					// nextTime changes only when reminders exist, and its value comes from
					// metaDataNewNoteInfo.remindInfo, not from the list; otherwise it keeps its
					// prior value.
					if(!in.metaDataNewRemindInfo.isEmpty()) {
						JSONArray jsonArray = new JSONArray();
						for (RemindInfo info : in.metaDataNewRemindInfo) {
							jsonArray.put(info.buildJSONObject());
						}
						subobj.put("metaDataRemindInfo", jsonArray);
						this.nextTime = in.metaDataNewNoteInfo.remindInfo.nextRemindTime;
					}
				}
				break;
				case "1003":{
					JSONObject metaDataPictureInfoObj = in.metaDataPictureInfo.buildJSONObject();
			    	subobj.put("metaDataPictureInfo", metaDataPictureInfoObj);
				}
				break;
				case "1000":{
					JSONObject metaDataProfileInfoObj = in.metaDataProfileInfo.buildJSONObject();
			    	subobj.put("metaDataProfileInfo", metaDataProfileInfoObj);
				}
				break;
				// Unlike 1001 and 1002, this case writes note info without reminders and leaves
				// nextTime alone.
				case "1004":{
					JSONObject metaDataInfoObj = in.metaDataNewNoteInfo.buildJSONObject();
					subobj.put("metaDataNewNoteInfo", metaDataInfoObj);
				}
				break;
				case "1010":{
					JSONObject metaDataNoteBookInfo = in.metaDataNoteBookInfo.buildJSONObject();
			    	subobj.put("metaDataNoteBookInfo", metaDataNoteBookInfo);
				}
				break;
				case "1006":{
					JSONObject metaDataFavorite = in.metaDataFavorite.buildJSONObject();
			    	subobj.put("metaDataFavorite", metaDataFavorite);					
				}
				break;
				// Writes both the note info and the card story info.
				case "1009":{
					JSONObject metaDataNoteInfoObj = in.metaDataNewNoteInfo.buildJSONObject();
			    	subobj.put("metaDataNewNoteInfo", metaDataNoteInfoObj);	
			    	
					JSONObject metaDataCardStoryInfo = in.metaDataCardStoryInfo.buildJSONObject();
			    	subobj.put("metaDataCardStoryInfo", metaDataCardStoryInfo);	
				}
				break;
			}
			
	    	obj.put("subMetaData", subobj);
			
	    	// The assignment comes last, so a JSONException above leaves extMetaData exactly as it
	    	// was.
	    	this.extMetaData = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Exports the record as one JSON object, with tags, extMetaData, dataFrom and dataTo embedded
	 * as parsed JSON rather than as strings. mailPath and textContent are not written. If a stored
	 * string fails to parse, the later keys are skipped, but the object built so far is still
	 * returned.
	 */
	public String buildJSONString(){
		JSONObject obj = new JSONObject();
		try {			
			obj.put("dataId", this.dataId);
			obj.put("createTime", this.createTime);
			obj.put("dataTitle", this.dataTitle);
			obj.put("describe", this.describe);
			obj.put("editTime", this.editTime);
			obj.put("shareUrl", this.shareUrl);
			obj.put("dataCategory", this.dataCategory);
			obj.put("nextTime", this.nextTime);
			obj.put("shareType", this.shareType);
			obj.put("isDeleted", this.isDeleted);
			obj.put("notebookId", this.notebookId);
						
			if(!this.tags.isEmpty()){
				JSONArray tagarray = new JSONArray(this.tags);
				obj.put("dataTags", tagarray);
			}
			
			if(!this.extMetaData.isEmpty()){
				JSONObject extNode = new JSONObject(this.extMetaData);	
				obj.put("extMetaData", extNode);
			}
			
			if(this.dataFrom != null && !this.dataFrom.isEmpty()){
				JSONArray fromarray = new JSONArray(this.dataFrom);
				obj.put("dataFrom", fromarray);
			}
			
			if(this.dataTo != null && !this.dataTo.isEmpty()){
				JSONArray toarray = new JSONArray(this.dataTo);
				obj.put("dataTo", toarray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * Only keys present in jsonstr overwrite fields; absent keys keep their current values. It
	 * returns false on invalid JSON or a type mismatch, and fields set before that point stay
	 * changed.
	 */
	public Boolean parseJSON(String jsonstr){
		
		try {
			JSONObject obj = new JSONObject(jsonstr);
			
			if(obj.has("dataId")){
				this.dataId = obj.getString("dataId");
			}
			
			if(obj.has("dataTitle")){
				this.dataTitle = obj.getString("dataTitle");
			}
			
			if(obj.has("describe")){
				this.describe = obj.getString("describe");
			}

			if(obj.has("createTime")){
				this.createTime = obj.getLong("createTime");
			}

			if(obj.has("editTime")){
				this.editTime = obj.getLong("editTime");
			}
			
			if(obj.has("mailPath")){
				this.mailPath = obj.getString("mailPath");
			}
			
			if(obj.has("shareUrl")){
				this.shareUrl = obj.getString("shareUrl");
			}
			
			if(obj.has("dataCategory")){
				this.dataCategory = obj.getString("dataCategory");
			}
			
			if(obj.has("nextTime")){
				this.nextTime = obj.getLong("nextTime");
			}
						
			if(obj.has("dataTags")){
				this.tags = obj.getJSONArray("dataTags").toString();
			}
			
			if(obj.has("extMetaData")){				
				this.extMetaData = obj.getJSONObject("extMetaData").toString();				
			}
			
			// A top-level subMetaData replaces the subMetaData node of extMetaData; other keys are kept.
			if(obj.has("subMetaData")){				
				// This runs after extMetaData is loaded, so
				// {"extMetaData":{"a":1},"subMetaData":{}} gives {"a":1,"subMetaData":{}}.
				JSONObject extObj = this.extMetaData.isEmpty() ? new JSONObject() : new JSONObject(this.extMetaData);
				extObj.put("subMetaData", obj.getJSONObject("subMetaData"));
				this.extMetaData = extObj.toString();				
			}
			
			// This is checked after describe, so when both keys are present dataContent wins:
			// {"describe":"a","dataContent":"b"} leaves describe as "b".
			if(obj.has("dataContent")){
				this.describe = obj.getString("dataContent");
			}
			
			if(obj.has("shareType")){
				this.shareType = obj.getString("shareType");
			}
			
			if(obj.has("isDeleted")){
				this.isDeleted = obj.getInt("isDeleted");
			}
			
			if(obj.has("notebookId")){
				this.notebookId = obj.getString("notebookId");
			}
			
			// optJSONArray gives null for a value that is not an array, so a string-valued
			// dataFrom is ignored without an error.
			if(obj.has("dataFrom") && obj.optJSONArray("dataFrom") != null) {
				this.dataFrom = obj.optJSONArray("dataFrom").toString();
			}
			
			if(obj.has("dataTo") && obj.optJSONArray("dataTo") != null) {
				this.dataTo = obj.optJSONArray("dataTo").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * Returns null when extMetaData does not parse as a JSON object; callers must check for this.
	 */
	public JSONObject parseExtMetaData(){
		JSONObject object =null;
		
		try{
			object = new JSONObject(this.extMetaData);
		}catch(JSONException e){
			
		}
		return object;
	}
	
	/**
	 * Builds a mail request whose subject is dataId and whose content is textContent.
	 * ProtocolFilePath must not be null, because isEmpty is called on it.
	 */
	public SendMailInfo getMailInfo(String ProtocolFilePath){
		SendMailInfo mailInfo = SendMailInfo.init();
		mailInfo.subject = this.dataId;
		mailInfo.content = this.textContent;
		
		mailInfo.deviceId = CommUtils.getDeviceId();
		mailInfo.container = this.notebookId;
		
		// An empty dataTo leaves receivers at whatever SendMailInfo.init set.
		if(!this.dataTo.isEmpty()) {
			Gson gson = new Gson();
			mailInfo.receivers = gson.fromJson(this.dataTo, ArrayList.class);
			if(mailInfo.receivers == null) {
				mailInfo.receivers = new ArrayList<String>();
			}
		}
		

		ArrayList<FileInfo> fileList;
		// The attachments come from the worker for the category. contentType is set only for 1006
		// and for the default case; 1010, 1000 and 1003 keep the value from init. For example,
		// category 1003 with ProtocolFilePath "p.json" attaches the photo files and then "p.json".
		switch(this.dataCategory){
			case "1006":
				mailInfo.contentType = "text";
				fileList = FavoriteWorker.GetFileList(this);
				for(FileInfo fileInfo : fileList){
					mailInfo.attachFileNames.add(fileInfo.getPathFilename());
				}
				break;
			case "1010":
				ArrayList<FileInfo> notebookFileList = NotebookWorker.GetFileList(this);
				for(FileInfo fileInfo : notebookFileList){
					mailInfo.attachFileNames.add(fileInfo.getPathFilename());
				}
				break;
			case "1000":
				ArrayList<FileInfo> profileFileList = ProfileWorker.GetFileList(this);
				for(FileInfo fileInfo : profileFileList){
					mailInfo.attachFileNames.add(fileInfo.getPathFilename());
				}
				break;
			case "1003":
				ArrayList<FileInfo> picFileList = PhotoWorker.GetFileList(this);
				for(FileInfo fileInfo : picFileList){
					mailInfo.attachFileNames.add(fileInfo.getPathFilename());
				}
				break;
			default:
				mailInfo.contentType = NoteWorker.getContentType(this);
				ArrayList<FileInfo> noteFileList = NoteWorker.GetFileList(this);
				for(FileInfo fileInfo : noteFileList){
					mailInfo.attachFileNames.add(fileInfo.getPathFilename());
				}
				break;
		}
		
		//protocol file
		if(!ProtocolFilePath.isEmpty()){
			mailInfo.attachFileNames.add(ProtocolFilePath);
		}		
		return mailInfo;
	}
																	  
	
	/**
	 * Returns a new list on each call, which is empty when tags is empty or not a JSON array.
	 */
	public ArrayList<String> getTagList(){
		ArrayList<String> taglist = new ArrayList<String>();

		if(!this.tags.isEmpty()){
			try {
				JSONArray tagarray = new JSONArray(this.tags);
						
				for(int i=0; i<tagarray.length(); i++){
					String tag = tagarray.getString(i);
					try{
						taglist.add(tag);
					}catch (Exception e) {
						CommLog.e("DbDataInfo::getTagList: extract tags exception");					
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return taglist;
	}
	
	/**
	 * Categories 1001, 1002 and 1004 all go to NoteWorker. Any other category, including 1009, is
	 * left untouched.
	 */
	public void replaceFilePath(String cachpath){
		switch(this.dataCategory){
			case "1006":
				FavoriteWorker.replaceFilePath(cachpath, this);
				break;
			case "1010":
				NotebookWorker.replaceFilePath(cachpath, this);
				break;
			case "1000":
				ProfileWorker.replaceFilePath(cachpath, this);
				break;
			case "1003":
				PhotoWorker.replaceFilePath(cachpath, this);
				break;
			case "1004":
				NoteWorker.replaceFilePath(cachpath, this);
				break;
			case "1001":
				NoteWorker.replaceFilePath(cachpath, this);
				break;
			case "1002":
				NoteWorker.replaceFilePath(cachpath, this);
				break;
		}
	}
}
