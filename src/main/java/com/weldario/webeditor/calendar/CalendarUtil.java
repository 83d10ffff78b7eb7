package com.weldario.webeditor.calendar;

import com.weldario.app.unit.lunarcalendar.Lunar;

import java.util.Calendar;

/**
 * The Chinese (lunar) date of a calendar's day, as the editors' date line shows it; the date is
 * worked out by the calendar screen's {@link Lunar}.
 */
public class CalendarUtil {

	/** The number of the lunar year the date lies in, in digits (e.g. "2024"). */
	public static String getCurrentChinaYear(Calendar calendar) {
		// The lunar year can differ from the calendar year near the new year, so it is read from
		// Lunar, not from the calendar.
		return String.valueOf(new Lunar(calendar.getTimeInMillis()).getYear());
	}

	/** The lunar month and day of the date, e.g. "正月初一", "闰六月十五", "腊月廿九". */
	public static String getChinaMonthDay(Calendar calendar) {
		// One Lunar object gives both parts, so month and day come from the same instant.
		Lunar lunar = new Lunar(calendar.getTimeInMillis());
		return lunar.getLunarMonth() + "月" + lunar.getLunarDay();
	}
}
