package com.weldario.app.unit.lunarcalendar;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.Calendar;

/**
 * Holds what the months of a scrolling month list share: the one selected day (none at first),
 * so that a tap in one month clears the selection in the others.
 */
public class CalendarListLunarView extends View {
	private Calendar mSelected;
	private BaseAdapter mAdapter;

	public CalendarListLunarView(Context context) {
		super(context);
	}

	/**
	 * The adapter is notified on each pick so that every shown month is rebuilt.
	 */
	void attach(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	/** The selected day of the month, or 0 if the selection is in another month. */
	int getSelectedDayIn(CalendarListMonth month) {
		if (mSelected == null || mSelected.get(Calendar.YEAR) != month.getYear()
				|| mSelected.get(Calendar.MONTH) != month.getMonth()) {
			return 0;
		}
		return mSelected.get(Calendar.DAY_OF_MONTH);
	}

	void onDayPicked(MonthDay day) {
		// Only one day is held. Replacing it deselects all others once the rows are rebuilt.
		mSelected = day.getCalendar();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
