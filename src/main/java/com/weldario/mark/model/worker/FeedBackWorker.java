package com.weldario.mark.model.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App side worker of feedback messages (category 1004): a feedback is stored like a note, its
 * pictures in subMetaData.metaDataNewNoteInfo.
 */
public class FeedBackWorker extends BaseWorker {

	/**
	 * Copies the feedback's attachments into destpath and rewrites their paths in the metadata and
	 * in textContent. Other categories, and records whose metadata doesn't parse, are left as they
	 * are.
	 */
	public static void ProcessPicData(String destpath, DbDataInfo dbDataInfo) {
		// Only feedback (1004) is processed.
		if (!dbDataInfo.dataCategory.equals("1004")) {
			return;
		}
		JSONObject obj = dbDataInfo.parseExtMetaData();
		if (obj == null) {
			return;
		}
		try {
			// Without subMetaData or metaDataNewNoteInfo, both textContent and extMetaData stay
			// unchanged.
			JSONObject subObj = obj.optJSONObject("subMetaData");
			if (subObj != null && subObj.has("metaDataNewNoteInfo")) {
				NoteDataInfo noteDataInfo = new NoteDataInfo();
				noteDataInfo.parseJSONObject(subObj.getJSONObject("metaDataNewNoteInfo"));
				int level = noteDataInfo.filelist.size();
				for (FileInfo fileInfo : noteDataInfo.filelist) {
					// Taken before ProcessFile repoints fileInfo.
					String oldFileName = fileInfo.getPathFilename();
					if (ProcessFile(destpath, fileInfo, level)) {
						// textContent is rewritten only when a new copy was written.
						dbDataInfo.textContent = dbDataInfo.textContent.replace(oldFileName, fileInfo.getPathFilename());
					}
				}
				// The rebuilt object carries the new paths. extMetaData is serialised from the
				// whole tree so that it keeps them.
				subObj.put("metaDataNewNoteInfo", noteDataInfo.buildJSONObject());
				dbDataInfo.extMetaData = obj.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a fresh list of the feedback's attachments; empty when it has none.
	 */
	public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
		NoteDataInfo noteDataInfo = new NoteDataInfo();
		noteDataInfo.init(dbDataInfo);
		// A copy, so callers cannot change the parsed note's list.
		return new ArrayList<FileInfo>(noteDataInfo.filelist);
	}
}
