package com.weldario.webeditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldario.webeditor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Helpers of the editors: the soft keyboard, copying picked pictures, and the values of the
 * size, colour and emoji panels.
 */
public class EditorUtils {

	/** The colours of the colour wheel, as colour resources; entry 10 is the default text colour. */
	private static final int[] COLOR_VALUES = {
			R.color.editor_palette_00, R.color.editor_palette_01, R.color.editor_palette_02,
			R.color.editor_palette_03, R.color.editor_palette_04, R.color.editor_palette_05,
			R.color.editor_palette_06, R.color.editor_palette_07, R.color.editor_palette_08,
			R.color.editor_palette_09, R.color.editor_palette_10, R.color.editor_palette_11,
			R.color.editor_palette_12, R.color.editor_palette_13};

	/**
	 * Focuses the view and opens the soft keyboard for it.
	 */
	public static void showKeyBoard(View view) {
		// showSoftInput has no effect on a view that doesn't have focus, so focus comes first.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Closes the soft keyboard of the view's window.
	 */
	public static void hideKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 close the keyboard however it was opened.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Copies a picked picture for a note. A picture larger than twice the screen's width (either
	 * side), or one turned by its EXIF orientation, is written anew scaled down and upright (PNG
	 * for .png files, else JPEG); any other file, or one that can't be decoded, is copied as it is.
	 */
	public static void copyFileToFile(Context context, File from, File to) throws IOException {
		// Decode only the size. With inJustDecodeBounds no pixels are allocated, and
		// outWidth/outHeight are set, or left at -1 when the file can't be decoded.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(from.getAbsolutePath(), bounds);
		// For example, a 1080-pixel-wide screen gives maxSide 2160.
		int maxSide = 2 * context.getResources().getDisplayMetrics().widthPixels;
		int rotation = exifRotation(from);
		// A file that isn't a picture (size -1), or one already small and upright, is copied byte
		// for byte, which also keeps a gif's frames.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0
				|| (rotation == 0 && Math.max(bounds.outWidth, bounds.outHeight) <= maxSide)) {
			fileChannelCopy(from, to);
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles while half the size is still at least maxSide, so the decoded side stays at or
		// above maxSide before the exact scale. Example: 8000 px and maxSide 2160: 4000 ≥ 2160
		// gives 2, then 2000 < 2160 stops, decoding about 4000 px.
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(from.getAbsolutePath(), options);
		// decodeFile returns null when the pixels can't be decoded; the bytes are copied then.
		if (bitmap == null) {
			fileChannelCopy(from, to);
			return;
		}
		// Never above 1, so a small picture that is only turned keeps its size. Example: 4000 px
		// and maxSide 2160 give 0.54.
		float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
		if (scale < 1f || rotation != 0) {
			Matrix matrix = new Matrix();
			// Scale first, then turn. createBitmap maps the source through the matrix and places
			// the result at the origin, so the turn needs no translate.
			matrix.postScale(scale, scale);
			matrix.postRotate(rotation);
			Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap may return the source itself when nothing changes; recycling it then
			// would recycle the bitmap still in use.
			if (turned != bitmap) {
				bitmap.recycle();
				bitmap = turned;
			}
		}
		boolean png = from.getName().toLowerCase().endsWith(".png");
		OutputStream out = new FileOutputStream(to);
		try {
			// Quality 90 counts only for JPEG; PNG is lossless. The pixels are already upright,
			// and compress writes no EXIF orientation.
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// Runs even when compress throws: the stream is closed before the bitmap is freed.
			out.close();
			bitmap.recycle();
		}
	}

	/**
	 * Degrees to turn clockwise so the picture stands upright. Mirrored orientations and
	 * unreadable files give 0.
	 */
	private static int exifRotation(File file) {
		try {
			int orientation = new ExifInterface(file.getAbsolutePath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * Copies the file byte for byte (gif pictures, whose frames must stay).
	 */
	public static void fileChannelCopy(File from, File to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		FileOutputStream out = new FileOutputStream(to);
		try {
			FileChannel source = in.getChannel();
			FileChannel target = out.getChannel();
			long size = source.size();
			long done = 0;
			// transferTo may move fewer bytes than asked, so it loops until size bytes are done.
			// An empty file still creates an empty target.
			while (done < size) {
				done += source.transferTo(done, size - done, target);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The values of the size wheel (EditorConst.SIZE_VALUES).
	 */
	public static ArrayList<Integer> getValuesFormSize() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int size : EditorConst.SIZE_VALUES) {
			list.add(size);
		}
		return list;
	}

	/**
	 * The colour resources of the colour wheel.
	 */
	public static ArrayList<Integer> getValuesFormColor() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int color : COLOR_VALUES) {
			list.add(color);
		}
		return list;
	}

	/**
	 * The emoji of the given code points, as text.
	 */
	public static ArrayList<String> getEmojItemList(int[] codePoints) {
		ArrayList<String> list = new ArrayList<String>();
		for (int codePoint : codePoints) {
			list.add(newString(codePoint));
		}
		return list;
	}

	/**
	 * The picture emoji (drawable ids) as a list.
	 */
	public static ArrayList<Integer> getEmojItemListPlus(int[] drawables) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int drawable : drawables) {
			list.add(drawable);
		}
		return list;
	}

	/**
	 * The text of one code point; above U+FFFF that is a surrogate pair.
	 */
	public static String newString(int codePoint) {
		// Throws IllegalArgumentException for a value that is not a code point; 0x1F600 gives a
		// string of length 2.
		return new String(Character.toChars(codePoint));
	}
}
