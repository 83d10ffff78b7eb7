package com.weldario.mark.common.utils;

import android.content.Context;

/**
 * Converts dp values to pixels for the screen density.
 */
public class DensityUtils {

	/**
	 * Rounds to the nearest pixel.
	 */
	public static int dp2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest: 3dp at density 1.5 gives 5.
		return (int) (dpValue * density + 0.5f);
	}
}
