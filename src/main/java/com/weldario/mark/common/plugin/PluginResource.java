package com.weldario.mark.common.plugin;

import android.app.Activity;
import android.content.Context;

import com.weldario.mark.pluginlib.PluginLameMp3Encoder;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.pluginlib.engine.LameMp3Engine;
import com.weldario.mark.pluginlib.engine.SpeechEngine;

import java.io.File;

/**
 * Hands out the voice plugin: its package info once the plugin file is found, the speech
 * recogniser and the MP3 encoder.
 */
public class PluginResource {

	private static PluginResource instance;

	/**
	 * Package info of the plugin file for this CPU; null until initPluginResource finds a readable
	 * one in the "plugin_opt" directory.
	 */
	public static Object plugInfo;

	private PluginSpeech pluginSpeech;

	private PluginResource() {
	}

	/**
	 * synchronized so concurrent first calls share one instance.
	 */
	public static synchronized PluginResource getInstance() {
		if (instance == null) {
			instance = new PluginResource();
		}
		return instance;
	}

	/**
	 * Looks for the downloaded plugin of this CPU and reads its package info into plugInfo, which
	 * stays null when the file is missing or is not a readable package.
	 */
	public void initPluginResource(Activity activity) {
		// getDir creates the directory when it is missing. The name must match PluginManager's
		// naming, or the download is never found.
		File plugin = new File(activity.getDir("plugin_opt", Context.MODE_PRIVATE),
				PluginManager.getPhoneCPU() + PluginManager.PLUGIN_LAST_NAME);
		if (plugin.exists()) {
			// Flags 0 read only the basic package info. A file that is not a valid package gives
			// null.
			plugInfo = activity.getPackageManager().getPackageArchiveInfo(plugin.getAbsolutePath(), 0);
		} else {
			plugInfo = null;
		}
	}

	/**
	 * The recogniser, one for the whole app. It is the engine's stand-in, which reports itself
	 * unavailable when listening starts.
	 */
	public synchronized PluginSpeech getPluginSpeech() {
		// Checked and set under the method's lock, so only one engine is ever made.
		if (pluginSpeech == null) {
			pluginSpeech = new SpeechEngine();
		}
		return pluginSpeech;
	}

	/**
	 * A new encoder for each file, since the caller closes it after one file.
	 */
	public PluginLameMp3Encoder getPluginLameMp3Encoder() {
		return new LameMp3Engine();
	}
}
