package com.weldario.app.unit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.weldario.app.unit.lunarcalendar.CalendarListMonthView;
import com.weldario.app.unit.lunarcalendar.CalendarPageAdapter;

import java.util.Calendar;

/**
 * ViewPager as tall as its tallest page when its height is not fixed. With a
 * {@link CalendarPageAdapter} it also reaches the shown month: select a day, select today, read
 * the selected day.
 */
public class WrapContentHeightViewPager extends ViewPager {

	public WrapContentHeightViewPager(Context context) {
		super(context);
	}

	public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the first pass adds the pages (ViewPager populates in onMeasure); they are measured after it
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// An exact height is kept as given.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
			// Every page gets the pager's inner width exactly.
			int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// UNSPECIFIED lets each page report its full natural height.
				child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				// All attached pages count, not only the shown one, so the pager takes the tallest
				// page it holds.
				height = Math.max(height, child.getMeasuredHeight());
			}
			height += getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				// Under AT_MOST the height is capped at the parent's limit.
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			// The second pass measures the pages again with the final exact height.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	/** Selects a day of the shown month. */
	public void setSelectedDay(int day) {
		CalendarListMonthView monthView = currentMonthView();
		if (monthView != null) {
			monthView.setSelectedDay(day);
		}
	}

	/** Selects today in the shown month (the caller shows the current month first). */
	public void setTodayIndex() {
		// The day of the month comes from the device clock and default time zone; if another month
		// is shown, that day is selected there.
		setSelectedDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}

	/** The day selected in the shown month at the current clock time; now if no month is shown. */
	public long getSelectedDayTimeInMillis() {
		CalendarListMonthView monthView = currentMonthView();
		return monthView != null ? monthView.getSelectedDayTimeInMillis() : System.currentTimeMillis();
	}

	private CalendarListMonthView currentMonthView() {
		if (getAdapter() instanceof CalendarPageAdapter) {
			// Any other adapter gives null, so the calls above do nothing.
			return ((CalendarPageAdapter) getAdapter()).getMonthViewCache(getCurrentItem());
		}
		return null;
	}
}
