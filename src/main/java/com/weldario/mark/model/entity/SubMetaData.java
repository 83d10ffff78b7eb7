package com.weldario.mark.model.entity;

import com.weldario.mark.common.file.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes one entry of the "subMetaData" node inside DbDataInfo.extMetaData, and turns a
 * FileInfo into JSON and back; shared by the entities that keep their own metadata there.
 */
class SubMetaData {

	/**
	 * The entry named key, or null when extMetaData is not JSON or has no such entry.
	 */
	static JSONObject get(DbDataInfo in, String key) {
		JSONObject ext = in.parseExtMetaData();
		if (ext == null) {
			return null;
		}
		JSONObject sub = ext.optJSONObject("subMetaData");
		if (sub == null) {
			return null;
		}
		return sub.optJSONObject(key);
	}

	/**
	 * Replaces the entry named key and keeps every other key of extMetaData and subMetaData.
	 */
	static void put(DbDataInfo in, String key, JSONObject value) throws JSONException {
		JSONObject ext;
		// A null or empty extMetaData starts a new object. Non-empty text that is not JSON makes
		// this constructor throw JSONException, while get returns null for it.
		if (in.extMetaData != null && !in.extMetaData.isEmpty()) {
			ext = new JSONObject(in.extMetaData);
		} else {
			ext = new JSONObject();
		}
		JSONObject sub = ext.optJSONObject("subMetaData");
		if (sub == null) {
			sub = new JSONObject();
			// The new node is attached to ext before the entry is put into it, so the put below
			// ends up inside ext.
			ext.put("subMetaData", sub);
		}
		sub.put(key, value);
		// Only writing the text back stores the change; ext is a local object built from the old
		// text.
		in.extMetaData = ext.toString();
	}

	static JSONObject buildFile(FileInfo fileInfo) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("filename", fileInfo.filename);
		obj.put("filepath", fileInfo.filepath);
		obj.put("filetype", fileInfo.filetype);
		return obj;
	}

	static FileInfo parseFile(JSONObject obj) {
		FileInfo fileInfo = new FileInfo();
		// A missing key gives an empty string, so an absent name, path or type is never null.
		fileInfo.filename = obj.optString("filename", "");
		fileInfo.filepath = obj.optString("filepath", "");
		fileInfo.filetype = obj.optString("filetype", "");
		return fileInfo;
	}
}
