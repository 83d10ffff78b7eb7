package com.weldario.mark.common.file;

import java.io.File;
import java.io.Serializable;

/**
 * A file split into its folder (filepath), its name with suffix (filename) and its suffix
 * without the dot (filetype).
 */
public class FileInfo implements Serializable {

	public String filename = "";
	public String filepath = "";
	public String filetype = "";

	public FileInfo() {
	}

	public FileInfo(String path) {
		setFile(path);
	}

	public FileInfo(FileInfo fileInfo) {
		filename = fileInfo.filename;
		filepath = fileInfo.filepath;
		filetype = fileInfo.filetype;
	}

	/**
	 * The full path: folder and file name; only the file name when there is no folder.
	 */
	public String getPathFilename() {
		if (filepath == null || filepath.equals("")) {
			return filename;
		}
		return filepath + File.separator + filename;
	}

	/**
	 * Fills all three fields from a full path (or a bare file name, which leaves filepath empty).
	 */
	public void setFile(String fullPath) {
		int slash = fullPath.lastIndexOf(File.separatorChar);
		// Example: "/a/b/c.eml" gives filepath "/a/b", filename "c.eml", filetype "eml". A file
		// directly under "/" gets an empty filepath, so getPathFilename then returns only the
		// name.
		filepath = slash < 0 ? "" : fullPath.substring(0, slash);
		filename = fullPath.substring(slash + 1);
		int dot = filename.lastIndexOf('.');
		filetype = dot < 0 ? "" : filename.substring(dot + 1);
	}

	/**
	 * Sets the suffix and renames filename to match, e.g. "a.eml" becomes "a.sec".
	 */
	public void setFileType(String type) {
		int dot = filename.lastIndexOf('.');
		// Only the last suffix is replaced: "a.b.eml" becomes "a.b.sec", and "a" without a dot
		// becomes "a.sec".
		String base = dot < 0 ? filename : filename.substring(0, dot);
		filename = base + "." + type;
		filetype = type;
	}

	/**
	 * The file name part of a path (the text after the last separator).
	 */
	public static String getFileName(String path) {
		// Without a separator the whole path is returned.
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}
}
