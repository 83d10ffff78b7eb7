package com.weldario.mark.pluginlib;

/**
 * LAME MP3 encoder of the voice plugin, used to shrink voice recordings before they are stored.
 */
public interface PluginLameMp3Encoder {

	/**
	 * Sets up the encoder: input sample rate and channel count, output sample rate and bit rate
	 * in kbit/s.
	 */
	void init(int inSampleRate, int channels, int outSampleRate, int bitRate);

	/**
	 * Encodes the WAV file at wavPath into mp3Path.
	 */
	void encodewav2mp3(String wavPath, String mp3Path);

	/**
	 * Releases the encoder; init must be called again before the next file.
	 */
	void close();
}
