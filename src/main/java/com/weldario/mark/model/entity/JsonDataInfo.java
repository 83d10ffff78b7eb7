package com.weldario.mark.model.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A theme note (ntype other than "" or "note"): its dataContent is the theme's JSON text, and
 * jsonDescription holds that JSON's values by key for the list screens.
 */
public class JsonDataInfo extends NoteDataInfo {

	/**
	 * Theme element values by key: a string, or an ArrayList of HashMaps for a list such as
	 * "TodoContent". Empty until init(NoteDataInfo, true).
	 */
	public HashMap<String, Object> jsonDescription = new HashMap<String, Object>();

	/**
	 * Copies the note; lists and the remind object are shared with it, not copied.
	 */
	public void init(NoteDataInfo in) {
		// The cast selects the BaseDataInfo overload, so only the shared fields are copied there
		// and the note fields follow below.
		super.init((BaseDataInfo) in);
		this.ntype = in.ntype;
		this.templateName = in.templateName;
		this.fontName = in.fontName;
		this.contentStyle = in.contentStyle;
		this.notebookId = in.notebookId;
		this.filelist = in.filelist;
		this.remindInfo = in.remindInfo;
		this.locationInfo = in.locationInfo;
		this.isDeleted = in.isDeleted;
	}

	/**
	 * Copies the note and, when parseDescription is true, fills jsonDescription from dataContent.
	 * An element given as an object with a "value" key is stored as that value. Content that is
	 * not JSON leaves jsonDescription empty.
	 */
	public void init(NoteDataInfo in, boolean parseDescription) {
		init(in);
		if (parseDescription) {
			// Reset before parsing, so keys from an earlier call never remain.
			jsonDescription = new HashMap<String, Object>();
			try {
				JSONObject obj = new JSONObject(dataContent);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);
					// Example: {"title":{"value":"Hi"}} stores "Hi" under title; an object without
					// "value" becomes a HashMap of its own keys.
					if (value instanceof JSONObject && ((JSONObject) value).has("value")) {
						value = ((JSONObject) value).get("value");
					}
					jsonDescription.put(key, toJava(value));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * JSON objects become HashMaps, arrays ArrayLists, and other values their text.
	 */
	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toJava(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// JSON null becomes "", so every entry is text, a HashMap or an ArrayList.
		if (value == JSONObject.NULL) {
			return "";
		}
		// Numbers and booleans become their text, e.g. 3 gives "3" and true gives "true".
		return String.valueOf(value);
	}
}
