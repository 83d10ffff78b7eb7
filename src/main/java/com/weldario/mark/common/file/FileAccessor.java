package com.weldario.mark.common.file;

import java.io.File;
import java.util.HashMap;

/**
 * The folders of one user's data, one per data category, under &lt;root&gt;/&lt;userId&gt;/&lt;category&gt;
 * (root as in GlobalFileAccessor). Each folder holds the mails &lt;dataId&gt;.eml of its category;
 * they are created when the user's accessor is first asked for.
 */
public class FileAccessor {

	/**
	 * One accessor per userId, kept for the life of the process; entries are never removed.
	 */
	private static final HashMap<String, FileAccessor> instances = new HashMap<String, FileAccessor>();

	public final File categoryProfilePath;
	public final File categoryNotePath;
	public final File categoryRemindPath;
	public final File categoryPicturePath;
	public final File categoryFeedbackPath;
	public final File categoryCollectionPath;
	public final File categoryMarkDataPath;
	public final File categoryMemoPath;
	public final File categoryCardStoryPath;
	public final File categoryNoteBookPath;

	private FileAccessor(String userId) {
		// Folder names are category codes, and 1005 has no folder. All ten are made here, so on
		// the first getInstance for a user.
		File userDir = new File(GlobalFileAccessor.getRootDir(), userId);
		categoryProfilePath = GlobalFileAccessor.makeDir(new File(userDir, "1000"));
		categoryNotePath = GlobalFileAccessor.makeDir(new File(userDir, "1001"));
		categoryRemindPath = GlobalFileAccessor.makeDir(new File(userDir, "1002"));
		categoryPicturePath = GlobalFileAccessor.makeDir(new File(userDir, "1003"));
		categoryFeedbackPath = GlobalFileAccessor.makeDir(new File(userDir, "1004"));
		categoryCollectionPath = GlobalFileAccessor.makeDir(new File(userDir, "1006"));
		categoryMarkDataPath = GlobalFileAccessor.makeDir(new File(userDir, "1007"));
		categoryMemoPath = GlobalFileAccessor.makeDir(new File(userDir, "1008"));
		categoryCardStoryPath = GlobalFileAccessor.makeDir(new File(userDir, "1009"));
		categoryNoteBookPath = GlobalFileAccessor.makeDir(new File(userDir, "1010"));
	}

	public static synchronized FileAccessor getInstance(String userId) {
		// Synchronized because HashMap is not safe for concurrent puts, and two threads must not
		// build two accessors for one user.
		FileAccessor accessor = instances.get(userId);
		if (accessor == null) {
			accessor = new FileAccessor(userId);
			instances.put(userId, accessor);
		}
		return accessor;
	}

	/**
	 * The mail file of a dataId: &lt;category folder&gt;/&lt;dataId&gt;.eml, the category being the first
	 * four characters of the dataId (an unknown one, such as 1005, goes to the profile folder),
	 * the same path as MailManager.getMailPath gives.
	 */
	public String convertFilePath(String dataId) {
		// Fewer than four characters give no category and so the profile folder. Example:
		// "10021234" takes "1002" and maps to <root>/<userId>/1002/10021234.eml.
		String category = dataId.length() >= 4 ? dataId.substring(0, 4) : "";
		File dir;
		switch (category) {
			case "1001":
				dir = categoryNotePath;
				break;
			case "1002":
				dir = categoryRemindPath;
				break;
			case "1003":
				dir = categoryPicturePath;
				break;
			case "1004":
				dir = categoryFeedbackPath;
				break;
			case "1006":
				dir = categoryCollectionPath;
				break;
			case "1007":
				dir = categoryMarkDataPath;
				break;
			case "1008":
				dir = categoryMemoPath;
				break;
			case "1009":
				dir = categoryCardStoryPath;
				break;
			case "1010":
				dir = categoryNoteBookPath;
				break;
			default:
				dir = categoryProfilePath;
				break;
		}
		return new File(dir, dataId + ".eml").getAbsolutePath();
	}
}
