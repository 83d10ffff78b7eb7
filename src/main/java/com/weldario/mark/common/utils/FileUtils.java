package com.weldario.mark.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Static file helpers. Text is read and written as UTF-8; IO errors are logged and not thrown.
 */
public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Deletes a file, or a folder with everything in it. Returns whether it is gone.
	 */
	public static Boolean deleteFile(File file) {
		// Children are removed first because delete() fails on a folder that still holds anything.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles gives null when the folder cannot be listed; the delete below then just
			// returns false.
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		return file.delete();
	}

	/**
	 * Copies s over t through file channels.
	 */
	public static void fileChannelCopy(File s, File t) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(s);
			out = new FileOutputStream(t);
			FileChannel inChannel = in.getChannel();
			FileChannel outChannel = out.getChannel();
			long size = inChannel.size();
			long done = 0;
			// transferTo may move fewer bytes than asked, so it loops from the current offset
			// until the full size is copied.
			while (done < size) {
				done += inChannel.transferTo(done, size - done, outChannel);
			}
		} catch (IOException e) {
			CommLog.e(TAG, "fileChannelCopy " + s + " -> " + t + ": " + e);
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * The whole text of the file, or "" when it cannot be read.
	 */
	public static String getFileContent(String path) {
		return readText(new File(path));
	}

	/**
	 * The text of a JSON file, or "" when it cannot be read.
	 */
	public static String getJsonFromSD(File file) {
		return readText(file);
	}

	/**
	 * The last part of a path, e.g. "a.zip" for "/x/y/a.zip".
	 */
	public static String getFileName(String path) {
		// With no separator lastIndexOf returns -1, so the whole path comes back unchanged.
		return path.substring(path.lastIndexOf(File.separatorChar) + 1);
	}

	/**
	 * Full paths of the files in a folder whose names end with "." + extension, looking into
	 * sub-folders too when isIterative is set. Empty when the folder does not exist.
	 */
	public static List<String> GetFiles(String path, String extension, boolean isIterative) {
		List<String> result = new ArrayList<String>();
		// The dot is added here, so "zip" matches "a.zip" but not "azip".
		collectFiles(new File(path), "." + extension, isIterative, result);
		return result;
	}

	/**
	 * Writes the text to the file, replacing what was there.
	 */
	public static void saveContentToFile(String content, File file) {
		OutputStream out = null;
		try {
			// Missing parent folders are created first, since FileOutputStream cannot create them.
			makeParent(file);
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			CommLog.e(TAG, "saveContentToFile " + file + ": " + e);
		} finally {
			close(out);
		}
	}

	/**
	 * Writes the stream to the file, replacing what was there, and closes the stream.
	 */
	public static void saveStreamToFile(InputStream in, File file) {
		OutputStream out = null;
		try {
			makeParent(file);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			CommLog.e(TAG, "saveStreamToFile " + file + ": " + e);
		} finally {
			// The input stream is closed here as well, so callers must not use it afterwards.
			close(in);
			close(out);
		}
	}

	private static void collectFiles(File dir, String suffix, boolean isIterative, List<String> result) {
		File[] files = dir.listFiles();
		// listFiles returns null for a missing path or a plain file, which leaves the result
		// empty.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (isIterative) {
					collectFiles(f, suffix, true, result);
				}
			} else if (f.getName().endsWith(suffix)) {
				result.add(f.getAbsolutePath());
			}
		}
	}

	private static String readText(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			// Decoding only after all bytes are read keeps a multi-byte UTF-8 character that spans
			// two buffers intact.
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			CommLog.e(TAG, "read " + file + ": " + e);
			return "";
		} finally {
			close(in);
		}
	}

	private static void makeParent(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
