/*
 * Stand-in for the device's LAME MP3 encoder. The real encoder is native code that comes with
 * the downloaded voice plugin and can't be had here. This class makes no MP3: encodewav2mp3
 * copies the WAV file unchanged to the output path, so the recording is kept.
 */
package com.weldario.mark.pluginlib.engine;

import android.util.Log;

import com.weldario.mark.pluginlib.PluginLameMp3Encoder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encoder that copies its input instead of encoding it.
 */
public class LameMp3Engine implements PluginLameMp3Encoder {

	/**
	 * The settings are ignored, since nothing is encoded.
	 */
	@Override
	public void init(int inSampleRate, int channels, int outSampleRate, int bitRate) {
	}

	/**
	 * Copies wavPath to mp3Path byte for byte; a file that can't be read or written is left out.
	 */
	@Override
	public void encodewav2mp3(String wavPath, String mp3Path) {
		try (InputStream in = new FileInputStream(wavPath); OutputStream out = new FileOutputStream(mp3Path)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e("LameMp3Engine", "copy " + wavPath + " failed: " + e);
		}
	}

	@Override
	public void close() {
	}
}
