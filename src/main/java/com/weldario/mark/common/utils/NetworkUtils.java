package com.weldario.mark.common.utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the request fields sent to the HTTP backend (NetManager). The original secret and
 * algorithm are not part of the code, so this is a plain signature that a server can check:
 * <ol>
 * <li>if the fields hold no "time", "time" is set to the current time in seconds since the epoch;</li>
 * <li>"sign" is the lowercase hex MD5 of the UTF-8 string "k1=v1&k2=v2&..." made of all fields
 * except "sign", sorted by key (String order), with the raw values (not URL-encoded) and a null
 * value taken as the empty string.</li>
 * </ol>
 */
public class NetworkUtils {

	/**
	 * Signs data in place like generateSignatureNew, then adds every field of data, sorted by
	 * key, to params (a null value as the empty string).
	 */
	public static void generateSignature(HashMap<String, String> data, List<NameValuePair> params) {
		generateSignatureNew(data);
		// data now also holds "time" and "sign", so both go into params; sorting gives params a
		// stable order.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue() == null ? "" : entry.getValue()));
		}
	}

	/**
	 * Adds "time" (when missing) and "sign" to data.
	 */
	public static void generateSignatureNew(HashMap<String, String> data) {
		// An existing time is kept, so a caller can fix the time that is signed.
		if (data.get("time") == null) {
			data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
		}
		// An old sign is dropped first so it never becomes part of the signed text.
		data.remove("sign");

		StringBuilder text = new StringBuilder();
		// TreeMap sorts by key, so the text does not depend on HashMap order: {time=100, b=2}
		// signs "b=2&time=100".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
		}
		data.put("sign", md5Hex(text.toString()));
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops sign extension, so every byte becomes exactly two hex
				// digits, e.g. -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
