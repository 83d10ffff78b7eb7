package com.weldario.app.unit.lunarcalendar;

import java.util.Calendar;

/**
 * One month of the calendar; month is 0-based as in {@link Calendar#MONTH}, day is the day the
 * month was opened on.
 */
public class CalendarListMonth {
	private final int year;
	private final int month;
	private final int day;

	public CalendarListMonth(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	/** Number of days in the month. */
	public int getDayCount() {
		// E.g. February 2000 gives 29.
		return firstDay().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Column of the 1st in a week starting on Sunday, 0..6. */
	public int getFirstDayColumn() {
		// DAY_OF_WEEK is 1 for Sunday, so Sunday gives 0 and Saturday gives 6.
		return firstDay().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	/** Whether today falls in this month. */
	public boolean isCurrentMonth() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) == month;
	}

	/** Midnight of the given day of this month. */
	public Calendar getCalendar(int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		// Clearing first drops the current time and milliseconds; set() alone would keep them.
		c.clear();
		// Calendar is lenient by default, so a day past the month's end rolls into the next month.
		c.set(year, month, dayOfMonth);
		return c;
	}

	private Calendar firstDay() {
		return getCalendar(1);
	}
}
