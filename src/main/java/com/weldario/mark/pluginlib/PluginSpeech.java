package com.weldario.mark.pluginlib;

import android.app.Activity;

/**
 * Speech recogniser of the voice plugin, handed out by PluginResource.
 */
public interface PluginSpeech {

	/**
	 * Starts recognising from the microphone, recording the audio to wavPath and reporting to
	 * listener; online says whether network recognition may be used.
	 */
	void startListening(Activity activity, PluginSpeechListener listener, String wavPath, boolean online);

	/**
	 * Ends the current recording; the last results then arrive through the listener.
	 */
	void stopListening();
}
