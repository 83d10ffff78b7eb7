package com.weldario.mark.model.manager;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.worker.PhotoWorker;

import java.util.ArrayList;

/**
 * The user's picture records (category 1003) and the device photos they were made from.
 */
public class PictureManager {

	/**
	 * Undeleted picture records created between min and max (milliseconds, both inclusive),
	 * newest first, secret notebooks included.
	 */
	public static ArrayList<DbDataInfo> getPictureByTime(long min, long max) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		ArrayList<String> categories = new ArrayList<String>();
		categories.add("1003");
		return DBManager.getDataDAO(CommUtils.getContext(), userInfo.userid)
				.findCategoryDataByTime(true, categories, min, max, 0, 0);
	}

	/**
	 * The dataId of the picture record made from the photo at path, or "" when there is none. A
	 * record keeps a copy of the original under its own folder with the same file name, so the
	 * file names are compared.
	 */
	public static String isMarkPhoto(String path) {
		// Only the file name is compared, so two photos with the same name in different folders
		// match the same record.
		String fileName = FileInfo.getFileName(path);
		for (DbDataInfo dbDataInfo : getPictureByTime(0, 0)) {
			// The records are scanned in turn on every call, and the first one whose original has
			// a matching name wins.
			ArrayList<FileInfo> fileList = PhotoWorker.GetFileList(dbDataInfo);
			// The first entry is the original picture, the second the compressed copy.
			if (!fileList.isEmpty() && fileList.get(0).filename.equals(fileName)) {
				return dbDataInfo.dataId;
			}
		}
		return "";
	}
}
