package com.weldario.mark.common.utils;

import android.content.Context;

/**
 * Screen size and dp conversion, read from the resources' display metrics.
 */
public class ScreenUtils {

	public static float dip2px(Context context, float dpValue) {
		// Unlike DensityUtils.dp2px this is not rounded: 3dp at density 1.5 gives 4.5.
		return dpValue * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Screen height in pixels.
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
