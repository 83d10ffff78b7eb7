package com.weldario.mark.common.plugin;

import android.os.Build;

/**
 * Naming of the voice plugin file: one build per CPU type, stored as
 * getDir("plugin_opt")/getPhoneCPU() + PLUGIN_LAST_NAME.
 */
public class PluginManager {

	public static final String PLUGIN_LAST_NAME = "_plugin.apk";

	/**
	 * The device's preferred CPU ABI, e.g. "arm64-v8a".
	 */
	public static String getPhoneCPU() {
		if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
			// The first listed ABI is the one the device prefers. For example, "arm64-v8a" looks
			// for "arm64-v8a_plugin.apk".
			return Build.SUPPORTED_ABIS[0];
		}
		return Build.CPU_ABI;
	}
}
