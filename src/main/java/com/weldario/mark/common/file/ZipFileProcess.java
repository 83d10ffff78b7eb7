package com.weldario.mark.common.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives (templates, themes, fonts).
 */
public class ZipFileProcess {

	/**
	 * Extracts every entry of zipFile under destDir, creating the folders it needs and
	 * overwriting existing files.
	 * @return false when the archive can't be read or written out, or an entry points outside destDir
	 */
	public static boolean unZip(File zipFile, String destDir) {
		ZipInputStream in = null;
		try {
			File dest = new File(destDir);
			dest.mkdirs();
			// The trailing separator stops a sibling such as "dest2" from passing the prefix test.
			String destPrefix = dest.getCanonicalPath() + File.separator;
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				// An entry such as "../x" resolves outside dest and ends the whole extraction;
				// files already written stay.
				if (!(target.getCanonicalPath() + File.separator).startsWith(destPrefix)) {
					return false;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Archives may leave out folder entries, so each file's parents are made here.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					// read returns -1 at the end of the current entry, not of the archive.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
