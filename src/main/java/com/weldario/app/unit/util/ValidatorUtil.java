package com.weldario.app.unit.util;

import java.util.regex.Pattern;

/**
 * Checks of user input: mainland mobile numbers and http(s) addresses.
 */
public class ValidatorUtil {

	/** 11 digits starting with 1 and a network digit 3-9. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	private static final Pattern URL = Pattern.compile(
			"^https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]$");

	public static boolean isMobile(String mobile) {
		// null is never a mobile number.
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	public static boolean isUrl(String url) {
		return url != null && URL.matcher(url).matches();
	}
}
