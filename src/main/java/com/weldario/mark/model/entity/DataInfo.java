package com.weldario.mark.model.entity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record in the shape the screens and the mail layer use: the row fields of DbDataInfo plus one
 * object for each kind of metadata. DbDataInfo.iniDataInfo fills it and iniFromDataInfo reads it
 * back; all metadata objects and lists exist from construction on.
 */
public class DataInfo implements Serializable {

	/**主键id**/
	public String dataId = "";

	/**标题**/
	public String dataTitle = "";

	/**简介（DbDataInfo.describe）**/
	public String dataContent = "";

	/**全文（DbDataInfo.textContent）**/
	public String fullContent = "";

	/**分类**/
	public String dataCategory = "";

	/**邮件路径**/
	public String mailPath = "";

	/**分享路径**/
	public String shareUrl = "";
	public String shareType = "";

	public String notebookId = "";

	/**图片路径（旧邮件格式的图片记录）**/
	public String picPath = "";

	/**subMetaData 的 JSON 文本**/
	public String subMetaData = "";

	public long createTime = 0;
	public long editTime = 0;

	/**下次提醒时间**/
	public long nextTime = 0;

	public int isDeleted = 0;

	public List<String> dataTags = new ArrayList<String>();
	public ArrayList<String> fromFriendList = new ArrayList<String>();
	public ArrayList<String> toFriendList = new ArrayList<String>();

	public MetaDataMessageInfo metaDataMessageInfo = new MetaDataMessageInfo();
	public NoteDataInfo metaDataNewNoteInfo = new NoteDataInfo();
	public ArrayList<RemindInfo> metaDataNewRemindInfo = new ArrayList<RemindInfo>();
	public PictureDataInfo metaDataPictureInfo = new PictureDataInfo();
	public ProfileInfo metaDataProfileInfo = new ProfileInfo();
	public NoteBookInfo metaDataNoteBookInfo = new NoteBookInfo();
	public CardStoryInfo metaDataCardStoryInfo = new CardStoryInfo();
	public FavoriteInfo metaDataFavorite = new FavoriteInfo();

	/**旧邮件格式中笔记的附件**/
	public List<MetaDataNoteInfo> metaDataNoteInfos = new ArrayList<MetaDataNoteInfo>();

	/**
	 * Sender, receiver and device of a record.
	 */
	public static class MetaDataMessageInfo implements Serializable {
		public String fromUser = "";
		public String toUser = "";
		/**CommUtils.getDeviceInfo(); not kept when the object is serialized**/
		public transient JSONObject deviceInfo;

		public void parseJSONObject(JSONObject obj) {
			// Keys missing from obj keep their current values; deviceInfo is replaced only by a
			// JSON object.
			fromUser = obj.optString("fromUser", fromUser);
			toUser = obj.optString("toUser", toUser);
			if (obj.optJSONObject("deviceInfo") != null) {
				deviceInfo = obj.optJSONObject("deviceInfo");
			}
		}

		public JSONObject buildJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("fromUser", fromUser);
			obj.put("toUser", toUser);
			// deviceInfo is transient, so after Java deserialization it is null and is left out of
			// the JSON.
			if (deviceInfo != null) {
				obj.put("deviceInfo", deviceInfo);
			}
			return obj;
		}
	}

	/**
	 * One attachment of the old mail layout, stored by file name only.
	 */
	public static class MetaDataNoteInfo implements Serializable {
		public String path = "";
	}

	/**
	 * Reads the JSON attachment of the old mail layout: the row fields at the top level and the
	 * metadata under "subMetaData" (or "extMetaData"."subMetaData"), where "metaDataNoteInfo" lists
	 * the attachments. fullContent is not read. Returns false when the text is not JSON, with the
	 * fields read so far already set.
	 */
	public Boolean parseJSON(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			dataId = obj.optString("dataId", dataId);
			dataTitle = obj.optString("dataTitle", dataTitle);
			// "describe" is read first and "dataContent" overrides it when both are present;
			// either key alone fills dataContent.
			dataContent = obj.optString("describe", dataContent);
			dataContent = obj.optString("dataContent", dataContent);
			dataCategory = obj.optString("dataCategory", dataCategory);
			shareUrl = obj.optString("shareUrl", shareUrl);
			shareType = obj.optString("shareType", shareType);
			notebookId = obj.optString("notebookId", notebookId);
			// optLong and optInt keep the current value when the key is missing or not a number.
			createTime = obj.optLong("createTime", createTime);
			editTime = obj.optLong("editTime", editTime);
			nextTime = obj.optLong("nextTime", nextTime);
			isDeleted = obj.optInt("isDeleted", isDeleted);

			JSONArray tags = obj.optJSONArray("dataTags");
			if (tags != null) {
				// A present dataTags array replaces the list; a missing one keeps the current
				// tags. Non-string entries are stored as their text.
				dataTags = new ArrayList<String>();
				for (int i = 0; i < tags.length(); i++) {
					dataTags.add(tags.optString(i));
				}
			}
			// Only a present array replaces the friend list; a missing key keeps the current one.
			if (obj.optJSONArray("dataFrom") != null) {
				fromFriendList = new Gson().fromJson(obj.optJSONArray("dataFrom").toString(), ArrayList.class);
			}
			if (obj.optJSONArray("dataTo") != null) {
				toFriendList = new Gson().fromJson(obj.optJSONArray("dataTo").toString(), ArrayList.class);
			}

			JSONObject sub = obj.optJSONObject("subMetaData");
			// A top-level subMetaData wins; extMetaData.subMetaData is read only when it is
			// missing.
			if (sub == null && obj.optJSONObject("extMetaData") != null) {
				sub = obj.optJSONObject("extMetaData").optJSONObject("subMetaData");
			}
			if (sub != null) {
				// Keeps the raw text of whichever object was found, before its parts are parsed.
				subMetaData = sub.toString();
				parseSubMetaData(sub);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A remind entry that is not an object throws inside parseSubMetaData and also ends
			// here, after the top-level fields were already set.
			return false;
		}
		return true;
	}

	private void parseSubMetaData(JSONObject sub) throws JSONException {
		// Each part is parsed into the existing object only when present as an object, so missing
		// parts keep their values.
		if (sub.optJSONObject("metaDataMessageInfo") != null) {
			metaDataMessageInfo.parseJSONObject(sub.getJSONObject("metaDataMessageInfo"));
		}
		if (sub.optJSONObject("metaDataNewNoteInfo") != null) {
			metaDataNewNoteInfo.parseJSONObject(sub.getJSONObject("metaDataNewNoteInfo"));
		}
		if (sub.optJSONArray("metaDataRemindInfo") != null) {
			JSONArray array = sub.getJSONArray("metaDataRemindInfo");
			// The JSON key is metaDataRemindInfo while the field is metaDataNewRemindInfo; a
			// present array replaces the whole list.
			metaDataNewRemindInfo = new ArrayList<RemindInfo>();
			for (int i = 0; i < array.length(); i++) {
				RemindInfo remindInfo = new RemindInfo();
				remindInfo.parseJSONObject(array.getJSONObject(i));
				metaDataNewRemindInfo.add(remindInfo);
			}
		}
		if (sub.optJSONObject("metaDataPictureInfo") != null) {
			metaDataPictureInfo.parseJSONObject(sub.getJSONObject("metaDataPictureInfo"));
		}
		if (sub.optJSONObject("metaDataProfileInfo") != null) {
			metaDataProfileInfo.parseJSONObject(sub.getJSONObject("metaDataProfileInfo"));
		}
		if (sub.optJSONObject("metaDataNoteBookInfo") != null) {
			metaDataNoteBookInfo.parseJSONObject(sub.getJSONObject("metaDataNoteBookInfo"));
		}
		if (sub.optJSONObject("metaDataCardStoryInfo") != null) {
			metaDataCardStoryInfo.parseJSONObject(sub.getJSONObject("metaDataCardStoryInfo"));
		}
		if (sub.optJSONObject("metaDataFavorite") != null) {
			metaDataFavorite.parseJSONObject(sub.getJSONObject("metaDataFavorite"));
		}
		JSONArray noteInfos = sub.optJSONArray("metaDataNoteInfo");
		if (noteInfos != null) {
			metaDataNoteInfos = new ArrayList<MetaDataNoteInfo>();
			for (int i = 0; i < noteInfos.length(); i++) {
				JSONObject noteInfoObj = noteInfos.optJSONObject(i);
				// Entries that are not objects are skipped, so the list can be shorter than the
				// array.
				if (noteInfoObj != null) {
					MetaDataNoteInfo noteInfo = new MetaDataNoteInfo();
					noteInfo.path = noteInfoObj.optString("path", "");
					metaDataNoteInfos.add(noteInfo);
				}
			}
		}
	}
}
