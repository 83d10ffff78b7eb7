package com.weldario.mark.model.entity;

import com.weldario.mark.common.file.FileInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of a card story (category 1009): its sections in order, each with its picture file.
 */
public class CardStoryInfo implements Serializable {

	public List<SectionInfo> sections = new ArrayList<SectionInfo>();

	/**
	 * One section; a section without a picture has a FileInfo with an empty filename.
	 */
	public static class SectionInfo implements Serializable {
		public FileInfo fileInfo = new FileInfo();
	}

	/**
	 * Replaces the sections when obj has a "sections" array.
	 */
	public void parseJSONObject(JSONObject obj) {
		JSONArray array = obj.optJSONArray("sections");
		// Without a "sections" array the current sections stay as they are.
		if (array == null) {
			return;
		}
		sections = new ArrayList<SectionInfo>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject sectionObj = array.optJSONObject(i);
			SectionInfo sectionInfo = new SectionInfo();
			// An entry that is not an object, or has no fileInfo, still adds an empty section, so
			// indexes keep matching the JSON array.
			if (sectionObj != null && sectionObj.optJSONObject("fileInfo") != null) {
				sectionInfo.fileInfo = SubMetaData.parseFile(sectionObj.optJSONObject("fileInfo"));
			}
			sections.add(sectionInfo);
		}
	}

	public JSONObject buildJSONObject() throws JSONException {
		JSONArray array = new JSONArray();
		for (SectionInfo sectionInfo : sections) {
			JSONObject sectionObj = new JSONObject();
			// Every section writes a fileInfo, empty ones included, so parsing the result back
			// gives the same number of sections.
			sectionObj.put("fileInfo", SubMetaData.buildFile(sectionInfo.fileInfo));
			array.put(sectionObj);
		}
		JSONObject obj = new JSONObject();
		obj.put("sections", array);
		return obj;
	}
}
