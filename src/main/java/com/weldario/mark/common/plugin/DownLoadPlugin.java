package com.weldario.mark.common.plugin;

/**
 * Download of the voice plugin. While it runs, screens that use speech wait for the
 * "com.weldario.mark.app.VOICE_PLUGIN" broadcast before asking PluginResource for the recogniser.
 */
public class DownLoadPlugin {

	/**
	 * True while the plugin file is being downloaded.
	 */
	public static volatile boolean isDownloading = false;
}
