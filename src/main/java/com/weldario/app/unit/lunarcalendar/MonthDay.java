package com.weldario.app.unit.lunarcalendar;

import java.util.Calendar;
import java.util.Locale;

/**
 * One day cell of a month view: its date and the lunar text shown under the day number.
 */
public class MonthDay {
	private final Calendar calendar;
	private final String lunarText;

	public MonthDay(Calendar calendar) {
		this.calendar = calendar;
		// Computed once here, because Lunar runs the full astronomy. The calendar is kept as
		// given, so later changes to it don't update this text.
		this.lunarText = new Lunar(calendar.getTimeInMillis()).getCellText();
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/** Lunar month name on the first day of a lunar month ("正月"), else the lunar day ("初二"). */
	public String getLunarText() {
		return lunarText;
	}

	/** "yyyy-MM-dd", the key of the marker data. */
	public String getDateText() {
		// Locale.US keeps the digits ASCII so the key matches. Calendar.MONTH is 0-based.
		return String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}
}
