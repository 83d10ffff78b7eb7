package com.weldario.mark.model.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.model.entity.DbDataInfo;

import java.util.ArrayList;

/**
 * App side worker of collected web pages (category 1006). A favorite is its url, source and text
 * (FavoriteInfo); it carries no attachment files, so its mail is text only.
 */
public class FavoriteWorker extends BaseWorker {

	/**
	 * The favorite's attachments: always an empty list.
	 */
	public static ArrayList<FileInfo> GetFileList(DbDataInfo dbDataInfo) {
		// A new list on each call, so callers may change it.
		return new ArrayList<FileInfo>();
	}

	/**
	 * Nothing to repoint: a favorite refers to no local file.
	 */
	public static void replaceFilePath(String cachepath, DbDataInfo dbDataInfo) {
	}
}
