package com.weldario.multiphoto.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldario.multiphoto.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Crops the picture "image-source-file" to the middle part of the proportion "aspectX":"aspectY"
 * (the whole picture when either is missing), shows it, and on "确定" writes it to
 * "image-dest-file" (PNG for a .png name, JPEG otherwise; the source may be the destination) and
 * returns RESULT_OK with both paths. Large pictures are read sampled down to at most MAX_SIDE
 * pixels a side, turned upright by their EXIF orientation.
 * <p>
 * "取消" or back returns RESULT_BACK_TO_PICK when crop_need_back is set, so that the caller opens
 * the picture picker again, and RESULT_CANCELED otherwise.
 */
public class CropImageActivity extends Activity {

	/** Set by callers while their picture picker is open; see the class comment. */
	public static boolean crop_need_back = false;

	private static final int RESULT_BACK_TO_PICK = 10014;
	private static final int MAX_SIDE = 2048;

	private String sourcePath;
	private String destPath;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		sourcePath = getIntent().getStringExtra("image-source-file");
		destPath = getIntent().getStringExtra("image-dest-file");
		// Without a destination the crop overwrites the source file.
		if (destPath == null) {
			destPath = sourcePath;
		}
		Bitmap bitmap = sourcePath == null ? null : decode(sourcePath);
		if (bitmap == null) {
			Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropped = centerCrop(bitmap, getIntent().getIntExtra("aspectX", 0),
				getIntent().getIntExtra("aspectY", 0));
		((ImageView) findViewById(R.id.crop_image_view)).setImageBitmap(cropped);
		findViewById(R.id.crop_image_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.crop_image_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// crop_need_back is static, so whatever a caller last set applies to every crop screen.
		setResult(crop_need_back ? RESULT_BACK_TO_PICK : RESULT_CANCELED);
		finish();
	}

	private void save() {
		// The format follows the destination's extension. The quality of 90 matters only for JPEG,
		// since PNG is lossless.
		boolean png = destPath.toLowerCase(Locale.US).endsWith(".png");
		OutputStream out = null;
		try {
			out = new FileOutputStream(destPath);
			cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			// On a failed write the screen stays open and no result is set, so the user can try
			// again or cancel.
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		Intent data = new Intent();
		data.putExtra("image-source-file", sourcePath);
		data.putExtra("image-dest-file", destPath);
		setResult(RESULT_OK, data);
		finish();
	}

	/** Reads the picture sampled to at most MAX_SIDE a side and turned upright. */
	private static Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles until both sides fit, e.g. 5000x3000 gives 1 → 2 → 4, read as
		// 1250x750. If the bounds can't be read, outWidth is -1 and the sample stays 1.
		while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int degrees = 0;
		try {
			// Only the rotations are handled. Mirrored orientations are left as stored.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			}
		} catch (IOException e) {
			// no EXIF data: keep the picture as it is
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering smooths the rotated picture. At 90 and 270 degrees the width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The middle part of bitmap with the proportion aspectX:aspectY, or bitmap when not given. */
	private static Bitmap centerCrop(Bitmap bitmap, int aspectX, int aspectY) {
		if (aspectX <= 0 || aspectY <= 0) {
			return bitmap;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cropWidth = width;
		// The full width is tried first, then the full height. Example: 1000x800 at 1:1 crops
		// 800x800 from offset (100, 0). The long cast keeps width*aspectY from overflowing int.
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		// At least 1 pixel, because createBitmap rejects a zero size, and an extreme ratio can
		// round down to 0.
		cropWidth = Math.max(1, cropWidth);
		cropHeight = Math.max(1, cropHeight);
		return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
	}
}
