package com.weldario.mark.common.file;

import android.content.Context;
import android.os.Environment;

import com.weldario.mark.common.utils.CommUtils;

import java.io.File;

/**
 * The app-wide folders that belong to no user. All app files live under one root: the app's
 * external files folder when CommUtils.hasSDCard() and it is available, else the internal files
 * folder. Folders are created when first asked for.
 */
public class GlobalFileAccessor {

	private static GlobalFileAccessor instance;

	/** Scratch folder, e.g. for attachments written out of a mail. */
	public final File cacheDir;
	/** Where mails are extracted to (a subfolder per dataId). */
	public final File dataCacheDir;
	/** Editor media files. */
	public final String fileDir;
	/** The external storage folder, or "" without an SD card. */
	public final String sdPath;

	private GlobalFileAccessor() {
		// Fixed at the first getInstance; later changes in storage state do not move these
		// folders.
		File root = getRootDir();
		cacheDir = makeDir(new File(root, "cache"));
		dataCacheDir = makeDir(new File(root, "datacache"));
		fileDir = makeDir(new File(root, "file")).getAbsolutePath();
		sdPath = CommUtils.hasSDCard() ? Environment.getExternalStorageDirectory().getAbsolutePath() : "";
	}

	public static synchronized GlobalFileAccessor getInstance() {
		if (instance == null) {
			instance = new GlobalFileAccessor();
		}
		return instance;
	}

	/** The root of all app files (shared with FileAccessor). */
	static File getRootDir() {
		Context context = CommUtils.getContext();
		// Decided on every call, so a change in SD state can give FileAccessor a different root
		// than these folders.
		if (CommUtils.hasSDCard()) {
			// null when shared storage is unavailable, hence the internal fallback.
			File external = context.getExternalFilesDir(null);
			if (external != null) {
				return external;
			}
		}
		return context.getFilesDir();
	}

	static File makeDir(File dir) {
		if (!dir.exists()) {
			// The result of mkdirs is not checked, so the returned folder may not exist.
			dir.mkdirs();
		}
		return dir;
	}
}
