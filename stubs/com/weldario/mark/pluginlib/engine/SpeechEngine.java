/*
 * Stand-in for the device's speech engine. The real recogniser is a device-side engine that
 * comes with the downloaded voice plugin and can't be had here; this class takes its place and
 * reports the recogniser as unavailable through the listener's onError, so the app's own error
 * branch runs. It records nothing and recognises nothing.
 */
package com.weldario.mark.pluginlib.engine;

import android.app.Activity;

import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.pluginlib.PluginSpeechListener;

/**
 * Speech recogniser that is never available.
 */
public class SpeechEngine implements PluginSpeech {

	/**
	 * Error code for "speech component not installed".
	 */
	public static final int ERROR_ENGINE_UNAVAILABLE = 21001;

	/**
	 * Reports ERROR_ENGINE_UNAVAILABLE at once; no audio is recorded to wavPath.
	 */
	@Override
	public void startListening(Activity activity, PluginSpeechListener listener, String wavPath, boolean online) {
		listener.onError(ERROR_ENGINE_UNAVAILABLE);
	}

	/**
	 * Nothing is listening, so there is nothing to stop.
	 */
	@Override
	public void stopListening() {
	}
}
