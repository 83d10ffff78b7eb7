package com.weldario.mark.common.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells a file's type in two ways: by the suffix of its name, and by the signature bytes at the
 * start of its content.
 */
public class FileType {

	/**
	 * The suffix of the file name after the last ".", unchanged in case; "" when there is none.
	 */
	public static String getFileSub(String filename) {
		// Only the last path segment counts, so a dot in a folder name, as in "/a.b/c", gives no
		// suffix.
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		// A leading dot counts: ".nomedia" gives "nomedia", while "a." gives "".
		return name.substring(dot + 1);
	}

	/**
	 * The type read from the file's first bytes: "jpg", "png", "gif", "bmp" or "webp"; "" when
	 * the file can't be read or the signature is none of these.
	 */
	public static String getFileType(String filename) {
		// Twelve bytes cover the longest signature checked here, WebP's, which ends at byte 11.
		byte[] head = new byte[12];
		int len = 0;
		InputStream in = null;
		try {
			in = new FileInputStream(filename);
			int n;
			// read may return fewer bytes than asked, so this loops until 12 bytes or end of file.
			// A shorter file still gets the checks that fit its length.
			while (len < head.length && (n = in.read(head, len, head.length - len)) != -1) {
				len += n;
			}
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// Bytes are signed, so values above 0x7F are masked before comparing; smaller ones compare
		// directly.
		if (len >= 3 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xD8 && (head[2] & 0xff) == 0xFF) {
			return "jpg";
		}
		if (len >= 8 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G'
				&& head[4] == 0x0D && head[5] == 0x0A && head[6] == 0x1A && head[7] == 0x0A) {
			return "png";
		}
		if (len >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8'
				&& (head[4] == '7' || head[4] == '9') && head[5] == 'a') {
			return "gif";
		}
		if (len >= 2 && head[0] == 'B' && head[1] == 'M') {
			return "bmp";
		}
		if (len >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
				&& head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
			return "webp";
		}
		return "";
	}
}
