package com.weldario.mark.common.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Bitmap decoding, rounding and view capture.
 */
public class BitmapUtils {

	/**
	 * Decodes the file scaled down by a power of two while it stays at least reqWidth by
	 * reqHeight. Returns null when the file cannot be decoded.
	 */
	public static Bitmap getSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the size. outWidth and outHeight stay -1 when the file can't be decoded, so
		// the loop below doesn't run.
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// For example, 4000x3000 with 1000x700 asked: 2 gives 2000x1500 and 4 gives 1000x750.
			// 8 would give 500x375, which is too small, so the size stays 4.
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns a copy of the bitmap with corners rounded by the given x and y radii.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx, float roundPy) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPy, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Draws the view into a new bitmap of its current size; null while it has no size yet.
	 */
	public static Bitmap getViewBitmap(View view) {
		// createBitmap throws on a zero size, which a view has before its first layout.
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Metrics of the activity's display.
	 */
	public static DisplayMetrics getScreenPixels(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
