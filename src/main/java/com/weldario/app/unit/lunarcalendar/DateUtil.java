package com.weldario.app.unit.lunarcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the calendar screen. Date texts are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss";
 * pager positions count months from January of a base year (position 0).
 */
public class DateUtil {
	private static final String[] WEEK_DAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

	/** Milliseconds of a "yyyy-MM-dd" (or "yyyy-MM-dd HH:mm:ss") text in local time; 0 if unreadable. */
	public static long getTimeMills(String date) {
		// Texts longer than "yyyy-MM-dd" (10 characters) take the time pattern. A null date takes
		// the short one, and parse then throws NullPointerException, which returns 0.
		String pattern = date != null && date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		try {
			// A new formatter per call, because SimpleDateFormat keeps state while parsing.
			// Locale.US keeps the digits independent of the device language.
			return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}

	/** Today at 23:59:59. */
	public static long getTheDayOfLastSecondTimeMillis() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		// Milliseconds are zeroed, so the result ends exactly at 23:59:59.000.
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The same clock time the given number of days later (negative: earlier). */
	public static long getDayOffsetTimeInMillis(long timeMillis, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		// Adding calendar days rather than days * 86400000 ms keeps the clock time across a
		// daylight-saving change.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	public static String getFormatDate(long timeMillis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
	}

	/** Now as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDate() {
		return getFormatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
	}

	/** Year of a "yyyy-MM-dd..." text, e.g. "2024". */
	public static String getYear(String date) {
		return field(date, 0);
	}

	/** Month of a "yyyy-MM-dd..." text without a leading zero, e.g. "3". */
	public static String getMonth(String date) {
		return field(date, 1);
	}

	/** Day of a "yyyy-MM-dd..." text without a leading zero, e.g. "7". */
	public static String getDay(String date) {
		return field(date, 2);
	}

	private static String field(String date, int index) {
		// "2024-03-07 08:00:00" splits into "2024", "03", "07", "08:00:00". parseInt turns "03"
		// into 3. A null or shorter text throws.
		String[] parts = date.trim().split("[- ]");
		return String.valueOf(Integer.parseInt(parts[index]));
	}

	/** e.g. "星期一". */
	public static String getWeekDay(long timeMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeMillis);
		// DAY_OF_WEEK runs 1 (Sunday) to 7, and WEEK_DAYS starts at Sunday.
		return WEEK_DAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** Year shown at a pager position counted from January of baseYear. */
	public static String getYearByAdapterPos(int position, String baseYear) {
		// Twelve positions per year: position 14 with base "2020" gives "2021".
		return String.valueOf(Integer.parseInt(baseYear) + position / 12);
	}

	/** Month 1..12 shown at a pager position; twoDigits pads it to "01".."12". */
	public static String getMonthByAdapterPos(int position, boolean twoDigits) {
		// Position 14 gives month 3, or "03" when padded.
		int month = position % 12 + 1;
		return twoDigits && month < 10 ? "0" + month : String.valueOf(month);
	}
}
