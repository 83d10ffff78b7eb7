package com.weldario.mark.common.utils;

import android.util.Log;

/**
 * Log helpers over android.util.Log. Messages without a tag use the tag last set by initLogger.
 */
public class CommLog {

	/**
	 * volatile so a tag set on the main thread is seen by threads that log.
	 */
	private static volatile String sTag = "CommLog";

	/**
	 * Sets the default tag, normally the simple name of the screen being created.
	 */
	public static void initLogger(String tag) {
		sTag = tag;
	}

	public static void d(String msg) {
		// valueOf turns a null message into "null", since Log rejects a null message.
		Log.d(sTag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(sTag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
