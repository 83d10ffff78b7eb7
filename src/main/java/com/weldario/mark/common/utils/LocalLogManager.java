package com.weldario.mark.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Keeps local log files in the app's "log" folder. Share actions go to share.log, one line
 * each: time, login name, data id and action, separated by tabs.
 */
public class LocalLogManager {

	private static final String SHARE_LOG_NAME = "share.log";

	private static LocalLogManager instance;

	public static synchronized LocalLogManager getInstance() {
		if (instance == null) {
			instance = new LocalLogManager();
		}
		return instance;
	}

	/**
	 * The log folder, created if it is missing.
	 */
	public static String getLogPath() {
		// The folder is checked on every call, so it is recreated if it was removed while running.
		File dir = new File(CommUtils.getContext().getFilesDir(), "log");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Appends one share action to share.log.
	 */
	public synchronized void doLogShareMail(String loginName, String dataId, String action) {
		// The method is synchronized so lines written from several threads do not interleave in
		// the file.
		String line = CommUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")
				+ "\t" + loginName + "\t" + dataId + "\t" + action + "\n";
		Writer writer = null;
		try {
			// The true flag appends instead of truncating; the file is created on first use.
			writer = new OutputStreamWriter(new FileOutputStream(new File(getLogPath(), SHARE_LOG_NAME), true), "UTF-8");
			writer.write(line);
		} catch (IOException e) {
			CommLog.e("LocalLogManager", "doLogShareMail: " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}
}
