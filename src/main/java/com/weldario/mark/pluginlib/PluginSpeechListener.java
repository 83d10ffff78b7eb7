package com.weldario.mark.pluginlib;

import android.os.Bundle;

/**
 * Callbacks of the speech recogniser behind PluginSpeech, delivered on the UI thread.
 */
public interface PluginSpeechListener {

	void onBeginOfSpeech();

	void onEndOfSpeech();

	/**
	 * The recogniser stopped with the given error code (10114 no network, 10118 no speech heard,
	 * 20002 network timeout, 20006 recording not allowed, others as the engine defines).
	 */
	void onError(int errorCode);

	/**
	 * eventType and its arguments are as the engine defines them.
	 */
	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	/**
	 * One piece of recognised text as JSON ({"ws":[{"cw":[{"w":...}]}]}); isLast marks the end of
	 * the utterance.
	 */
	void onResult(String result, boolean isLast);

	/**
	 * Called repeatedly while recording; the values are as the engine reports them.
	 */
	void onVolumeChanged(int volume, byte[] data);
}
