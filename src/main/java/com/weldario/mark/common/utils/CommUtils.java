package com.weldario.mark.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common helpers of the app: the application context, the default preferences, the device id,
 * dates, text and html, keyboard, toasts and network state. initUitls must run first, from the
 * Application.
 */
public class CommUtils {

	private static final String TAG = "CommUtils";

	/** Preference holding the generated id of this install. */
	private static final String PREF_DEVICE_ID = "device_id";

	/** Default interval of isCheckClickTime, in ms. */
	private static final int CLICK_INTERVAL = 500;

	private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	private static final String CHINA_DIGITS = "〇一二三四五六七八九";

	private static final Pattern URL_PATTERN = Pattern.compile(
			"https?://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

	/**
	 * \b keeps tags such as "<imgx" from matching; attributes are read from the matched tag text
	 * only.
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

	private static Context context;

	private static String deviceId;

	/**
	 * -1 means no tap yet, so the first call always passes.
	 */
	private static long lastClickTime = -1;

	/**
	 * Keeps the application as the context of all helpers and sets the paths that depend on it.
	 * State of an earlier application in the same process (device id cache, last click) is
	 * dropped.
	 */
	public static void initUitls(Application application) {
		// Keeping the application, not an activity, means the static reference keeps no screen
		// alive.
		context = application;
		// Cleared so that the next getDeviceId reads the id again from the preferences.
		deviceId = null;
		lastClickTime = -1;
		Const.FONT_PATH = new File(application.getFilesDir(), "font").getAbsolutePath();
		com.weldario.mark.model.manager.ResourceManager.init(application);
	}

	public static Context getContext() {
		return context;
	}

	// ---------------------------------------------------------------- preferences

	private static SharedPreferences getPreferences() {
		// This is the file getDefaultSharedPreferences uses, so values are shared with it.
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * The stored string, or null when there is none.
	 */
	public static String getPreference(String key) {
		// A key stored with another type makes getString throw ClassCastException.
		return getPreferences().getString(key, null);
	}

	public static boolean getPreferenceBoolean(String key) {
		return getPreferenceBoolean(key, false);
	}

	public static boolean getPreferenceBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static int getPreferenceInt(String key) {
		return getPreferenceInt(key, 0);
	}

	public static int getPreferenceInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void savePreference(String key, boolean value) {
		// apply updates the values in memory at once and writes to disk in the background.
		getPreferences().edit().putBoolean(key, value).apply();
	}

	public static void savePreference(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static void savePreference(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	// ---------------------------------------------------------------- device and network

	/**
	 * Id of this install, also the user id of the anonymous device user. Made once from a random
	 * UUID (32 hex digits) and kept in the preferences, so it stays the same across calls and
	 * runs.
	 */
	public static synchronized String getDeviceId() {
		// The check and the save share one lock, so two threads can't each make and store a
		// different id.
		if (deviceId == null) {
			String saved = getPreference(PREF_DEVICE_ID);
			if (saved == null || saved.isEmpty()) {
				// 36 UUID characters less 4 hyphens leave 32 hex digits.
				saved = UUID.randomUUID().toString().replace("-", "");
				// commit writes before returning, so the id is on disk even if the process ends
				// right after.
				getPreferences().edit().putString(PREF_DEVICE_ID, saved).commit();
			}
			deviceId = saved;
		}
		return deviceId;
	}

	/**
	 * Describes the device for the notes' metadata: device id, maker, model, system and app
	 * version.
	 */
	public static JSONObject getDeviceInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("deviceId", getDeviceId());
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("os", "android");
			info.put("osVersion", Build.VERSION.RELEASE);
			info.put("appVersion", getVersion());
		} catch (JSONException e) {
			CommLog.e(TAG, "getDeviceInfo: " + e);
		}
		return info;
	}

	/**
	 * The app's version name, or "" when it cannot be read.
	 */
	public static String getVersion() {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean hasInternet() {
		return isNetAvailable(context);
	}

	/**
	 * Whether a network connection is up.
	 */
	public static boolean isNetAvailable(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether external storage is mounted and writable.
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether QQ (or QQ's light client) is installed.
	 */
	public static boolean isQQClientAvailable(Context ctx) {
		return isInstalled(ctx, "com.tencent.mobileqq") || isInstalled(ctx, "com.tencent.qqlite");
	}

	/**
	 * Whether WeChat is installed.
	 */
	public static boolean isWeixinAvilible(Context ctx) {
		return isInstalled(ctx, "com.tencent.mm");
	}

	private static boolean isInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- time

	public static long getLongTime() {
		return System.currentTimeMillis();
	}

	private static SimpleDateFormat dateFormat(String format) {
		// A new format for each call, since SimpleDateFormat is not thread-safe. Locale.CHINA
		// fixes names and digits; the time zone is the device's.
		return new SimpleDateFormat(format, Locale.CHINA);
	}

	/**
	 * Formats a time in ms with a SimpleDateFormat pattern, e.g. "yyyy年M月d日".
	 */
	public static String formatDate(long time, String format) {
		return dateFormat(format).format(new Date(time));
	}

	/**
	 * Same as formatDate.
	 */
	public static String paserTimeToYMD(long time, String format) {
		return formatDate(time, format);
	}

	public static String DateToString(Date date, String format) {
		return dateFormat(format).format(date);
	}

	/**
	 * Parses the text with the pattern; 0 when it does not match.
	 */
	public static long stringToTime(String text, String format) {
		try {
			return dateFormat(format).parse(text).getTime();
		} catch (ParseException e) {
			CommLog.e(TAG, "stringToTime " + text + " / " + format + ": " + e);
			// 0 can't be told apart from a text that parses to 0 ms.
			return 0;
		}
	}

	/**
	 * The time cut to the precision of the pattern, e.g. to the minute for "yyyy-MM-dd HH:mm".
	 */
	public static Date longToDate(long time, String format) {
		SimpleDateFormat sdf = dateFormat(format);
		try {
			// Formatting and parsing back drops the fields the pattern lacks: 10:37:45.123 becomes
			// 10:37:00.000 with "HH:mm".
			return sdf.parse(sdf.format(new Date(time)));
		} catch (ParseException e) {
			return new Date(time);
		}
	}

	/**
	 * The day of the week, "星期日" to "星期六".
	 */
	public static String getWeekOfDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus 1 gives the index.
		return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * Writes the digits of a year in Chinese, e.g. "2017" gives "二〇一七". Other characters stay
	 * as they are.
	 */
	public static String getChinaYear(String year) {
		StringBuilder sb = new StringBuilder(year.length());
		for (int i = 0; i < year.length(); i++) {
			char c = year.charAt(i);
			if (c >= '0' && c <= '9') {
				// The character at index n of CHINA_DIGITS is the numeral for n.
				sb.append(CHINA_DIGITS.charAt(c - '0'));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The title shown for an entry: its title, or its description when the title is empty.
	 * Never null.
	 */
	public static String getDateTitle(String title, String describe) {
		// A title of only spaces counts as empty.
		if (title != null && !trim(title).isEmpty()) {
			return trim(title);
		}
		return describe == null ? "" : trim(describe);
	}

	// ---------------------------------------------------------------- text and html

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : bytes) {
				// Two digits for every byte, so a leading zero is kept: 0x0A gives "0a".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java requires MD5 and UTF-8, so neither exception is expected.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Drops what is not valid text: unpaired surrogates, control characters other than tab,
	 * CR and LF, and the non-characters U+FFFE and U+FFFF.
	 */
	public static String filterUnicodeFromUTF8(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int len = text.length();
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (Character.isHighSurrogate(c)) {
				// A high surrogate is kept only with the low one right after it, and both are
				// stepped over together.
				if (i + 1 < len && Character.isLowSurrogate(text.charAt(i + 1))) {
					sb.append(c).append(text.charAt(i + 1));
					i++;
				}
			} else if (Character.isLowSurrogate(c)) {
				// unpaired: dropped
			} else if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
				// control character: dropped
			} else if (c == 0x7f || c == '\uFFFE' || c == '\uFFFF') {
				// dropped
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Whether the text holds Chinese characters or full-width symbols.
	 */
	public static boolean isHasChar(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only single chars are checked, so ideographs written as surrogate pairs are not
			// counted.
			if ((c >= '\u4E00' && c <= '\u9FFF') || (c >= '\u3400' && c <= '\u4DBF')
					|| (c >= '\u3000' && c <= '\u303F') || (c >= '\uFF00' && c <= '\uFFEF')) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the whole text is one http or https link.
	 */
	public static boolean isUrl(String text) {
		return URL_PATTERN.matcher(text).matches();
	}

	/**
	 * The last http or https link in the text, or "" when there is none.
	 */
	public static String separateUrl(String text) {
		Matcher matcher = URL_PATTERN.matcher(text);
		String url = "";
		// Each find replaces the earlier match, so the last link wins.
		while (matcher.find()) {
			url = matcher.group();
		}
		return url;
	}

	/**
	 * Removes white space at both ends, including no-break and ideographic spaces.
	 */
	public static String trim(String text) {
		int start = 0;
		int end = text.length();
		while (start < end && isBlank(text.charAt(start))) {
			start++;
		}
		while (end > start && isBlank(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(start, end);
	}

	private static boolean isBlank(char c) {
		// isSpaceChar adds no-break spaces such as U+00A0, which isWhitespace leaves out.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	/**
	 * The items of a that are not in b, in the order of a.
	 */
	public static List<String> listDiff(ArrayList<String> a, ArrayList<String> b) {
		// Repeats in a are all kept; b serves only for lookup.
		Set<String> other = new HashSet<String>(b);
		List<String> result = new ArrayList<String>();
		for (String s : a) {
			if (!other.contains(s)) {
				result.add(s);
			}
		}
		return result;
	}

	/**
	 * Escapes note html so it can stand inside a single-quoted JavaScript string of a
	 * "javascript:" URL, e.g. "javascript:zss_editor.setHTML('" + html + "')". Besides quotes,
	 * backslashes and line ends, '%' is escaped too, since the URL is percent-decoded before it
	 * runs.
	 */
	public static String formatHtml(String html) {
		StringBuilder sb = new StringBuilder(html.length() + 16);
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '%':
					// This is a JavaScript escape, so the URL decoding sees no '%' and JavaScript
					// turns it back: "50%" still shows as "50%".
					sb.append("\\u0025");
					break;
				// U+2028 and U+2029 end a line inside older JavaScript string literals, which
				// would cut the string.
				case '\u2028':
					sb.append("\\u2028");
					break;
				case '\u2029':
					sb.append("\\u2029");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes the content of a theme note (the text that cj_editor.init takes) the same way as
	 * formatHtml.
	 */
	public static String formatThemeHtml(String html) {
		return formatHtml(html);
	}

	/**
	 * Paths of the local pictures in the html: the src of each img that is not a voice icon,
	 * without "file://", once each, in document order. Pictures that are not local files are
	 * left out.
	 */
	public static ArrayList<String> getPicSrc(String html) {
		Set<String> paths = new LinkedHashSet<String>();
		Matcher tags = IMG_TAG.matcher(html);
		while (tags.find()) {
			String tag = tags.group();
			// Voice icons carry a src as well, so they are left to getAudioSrc.
			if (getAttribute(tag, "audiosrc") != null) {
				continue;
			}
			String path = toLocalPath(getAttribute(tag, "src"));
			if (path != null) {
				paths.add(path);
			}
		}
		return new ArrayList<String>(paths);
	}

	/**
	 * Paths of the recordings in the html: the audiosrc of each voice icon img, without
	 * "file://", once each, in document order.
	 */
	public static ArrayList<String> getAudioSrc(String html) {
		Set<String> paths = new LinkedHashSet<String>();
		Matcher tags = IMG_TAG.matcher(html);
		while (tags.find()) {
			String path = toLocalPath(getAttribute(tags.group(), "audiosrc"));
			if (path != null) {
				paths.add(path);
			}
		}
		return new ArrayList<String>(paths);
	}

	private static String getAttribute(String tag, String name) {
		// The lookbehind keeps "src" from matching inside "audiosrc" or "data-src". name goes into
		// the pattern as it is, so it must hold no regex characters. The groups hold a
		// double-quoted, single-quoted and bare value.
		Pattern pattern = Pattern.compile("(?<![\\w-])" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(tag);
		if (!matcher.find()) {
			return null;
		}
		for (int i = 1; i <= 3; i++) {
			// An empty quoted value gives "", not null.
			if (matcher.group(i) != null) {
				return matcher.group(i);
			}
		}
		return null;
	}

	private static String toLocalPath(String src) {
		if (src == null) {
			return null;
		}
		String path = src.trim();
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return path.startsWith("/") ? path : null;
	}

	// ---------------------------------------------------------------- ui

	/**
	 * Shows a short toast; may be called from any thread.
	 */
	public static void showToast(String msg) {
		ToastUtil.makeText(context, msg);
	}

	public static void showToast(int resId) {
		ToastUtil.makeText(context, resId);
	}

	/**
	 * Guard against double taps: true when at least 500 ms have passed since the last accepted
	 * call, which then counts as the new last one.
	 */
	public static boolean isCheckClickTime() {
		return isCheckClickTime(CLICK_INTERVAL);
	}

	/**
	 * Same as isCheckClickTime() with the given interval in ms.
	 */
	public static synchronized boolean isCheckClickTime(int interval) {
		// elapsedRealtime is not moved by changes to the wall clock.
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime >= 0 && now - lastClickTime < interval) {
			// A rejected tap leaves lastClickTime as it is, so the interval counts from the last
			// accepted one.
			return false;
		}
		lastClickTime = now;
		return true;
	}

	/**
	 * Height of the view measured with no limits, also while it is hidden.
	 */
	public static int getMeasureHeight(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// This replaces the view's measured size until its next layout.
		view.measure(spec, spec);
		return view.getMeasuredHeight();
	}

	/**
	 * Hides the soft keyboard of the view's window.
	 */
	public static void hintKbTwo(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focuses the field and shows the soft keyboard for it.
	 */
	public static void showKeyboard(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Decodes the picture at full size with 2 bytes per pixel (RGB_565); null when it cannot be
	 * decoded.
	 */
	public static Bitmap getBitmapTo2(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 has no alpha, so transparent parts come out opaque.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void SleepMsec(int msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * Copies the asset folder assetDir, with its sub-folders, into destDir. Files that already
	 * exist are replaced only when isCover is set.
	 */
	public static void copyFiles2Assets(Context ctx, String assetDir, String destDir, boolean isCover) {
		AssetManager assets = ctx.getAssets();
		try {
			String[] names = assets.list(assetDir);
			File dest = new File(destDir);
			// list gives an empty array for a file. A missing path lands here too, and open then
			// throws, which is logged.
			if (names == null || names.length == 0) {
				// a file, not a folder
				if (isCover || !dest.exists()) {
					FileUtils.saveStreamToFile(assets.open(assetDir), dest);
				}
				return;
			}
			if (!dest.exists()) {
				dest.mkdirs();
			}
			for (String name : names) {
				// Asset paths always use '/', whatever File.separator is.
				copyFiles2Assets(ctx, assetDir + "/" + name, destDir + File.separator + name, isCover);
			}
		} catch (IOException e) {
			// A failure ends only this call; the parent's loop goes on with the next name.
			CommLog.e(TAG, "copyFiles2Assets " + assetDir + ": " + e);
		}
	}
}
