package com.weldario.mark.model.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.ResourceManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App side worker of notebooks (category 1010): the one file of a notebook is its cover picture
 * (subMetaData.metaDataNoteBookInfo.coverInfo.fileInfo); a notebook with a built-in cover has an
 * empty filename there and no file.
 */
public class NotebookWorker extends BaseWorker {

	/**
	 * Copies the cover into destpath and points the metadata at the copy. Other categories, and
	 * records without notebook metadata, are left as they are.
	 */
	public static void ProcessPicData(String destpath, DbDataInfo dbDataInfo) {
		// The category must be set: a null dataCategory throws here before any check.
		if (!dbDataInfo.dataCategory.equals("1010")) {
			return;
		}
		JSONObject obj = dbDataInfo.parseExtMetaData();
		if (obj == null) {
			return;
		}
		try {
			JSONObject subObj = obj.optJSONObject("subMetaData");
			if (subObj != null && subObj.has("metaDataNoteBookInfo")) {
				NoteBookInfo noteBookInfo = new NoteBookInfo();
				// getJSONObject throws JSONException when the value is not an object; the catch
				// below then leaves the record unchanged.
				noteBookInfo.parseJSONObject(subObj.getJSONObject("metaDataNoteBookInfo"));
				if (hasCoverFile(noteBookInfo)) {
					// The metadata is rebuilt only after the copy, so the JSON written next
					// carries fileInfo as ProcessFile leaves it.
					ProcessFile(destpath, noteBookInfo.coverInfo.fileInfo, 0);
					subObj.put("metaDataNoteBookInfo", noteBookInfo.buildJSONObject());
					// Changes live only in the parsed tree until the whole extMetaData string is
					// written back; without this the record keeps its old cover path.
					dbDataInfo.extMetaData = obj.toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cover file, or an empty list for a built-in cover.
	 */
	public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
		ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
		NoteBookInfo noteBookInfo = new NoteBookInfo();
		noteBookInfo.init(dbDataInfo);
		if (hasCoverFile(noteBookInfo)) {
			fileList.add(noteBookInfo.coverInfo.fileInfo);
		}
		return fileList;
	}

	/**
	 * Points the cover at cachpath, keeping its file name; no file is touched.
	 */
	public static void replaceFilePath(String cachpath, DbDataInfo dbDataInfo) {
		JSONObject obj = dbDataInfo.parseExtMetaData();
		if (obj == null) {
			return;
		}
		try {
			JSONObject subObj = obj.optJSONObject("subMetaData");
			if (subObj != null && subObj.has("metaDataNoteBookInfo")) {
				NoteBookInfo noteBookInfo = new NoteBookInfo();
				noteBookInfo.parseJSONObject(subObj.getJSONObject("metaDataNoteBookInfo"));
				if (hasCoverFile(noteBookInfo)) {
					// Only the folder changes; filename stays, so the cover is expected under
					// cachpath with its old name.
					noteBookInfo.coverInfo.fileInfo.filepath = cachpath;
					subObj.put("metaDataNoteBookInfo", noteBookInfo.buildJSONObject());
					dbDataInfo.extMetaData = obj.toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the notebook's cover picture to the cover folder (NOTEBOOK_COVER_PATH), where the
	 * cover chooser lists them, unless a cover of that name is already there.
	 */
	public static void extractCover(DbDataInfo dbDataInfo) {
		NoteBookInfo noteBookInfo = new NoteBookInfo();
		noteBookInfo.init(dbDataInfo);
		if (!hasCoverFile(noteBookInfo)) {
			return;
		}
		FileInfo cover = noteBookInfo.coverInfo.fileInfo;
		File fromFile = new File(cover.filepath, cover.filename);
		File coverPath = new File(ResourceManager.NOTEBOOK_COVER_PATH);
		File toFile = new File(coverPath, cover.filename);
		// A cover already in the folder under that name is never overwritten, so of two pictures
		// sharing a name the first one stays. The folder is created only when something is copied.
		if (fromFile.exists() && !toFile.exists()) {
			coverPath.mkdirs();
			FileUtils.fileChannelCopy(fromFile, toFile);
		}
	}

	/**
	 * coverInfo itself must not be null, and neither may filename when fileInfo is set; an empty
	 * filename means a built-in cover.
	 */
	private static boolean hasCoverFile(NoteBookInfo noteBookInfo) {
		return noteBookInfo.coverInfo.fileInfo != null && !noteBookInfo.coverInfo.fileInfo.filename.equals("");
	}
}
