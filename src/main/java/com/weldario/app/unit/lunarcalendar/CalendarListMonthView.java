package com.weldario.app.unit.lunarcalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One month as a grid of weeks (Sunday first). Each day shows its number and its lunar day;
 * today is tinted, the selected day sits on a filled circle, and days that hold notes get one dot
 * (marker type 1) or two dots (type 2) under the lunar text. Tapping a day selects it and reports
 * it to the listener and, in the month list, to the list's {@link CalendarListLunarView}.
 */
public class CalendarListMonthView extends View {
	/** Check style of the diary calendar; any other style is the collection calendar. */
	private static final int STYLE_DIARY = 4;
	private static final int COLOR_TEXT = Color.parseColor("#333333");
	private static final int COLOR_LUNAR = Color.parseColor("#999999");
	private static final int COLOR_TODAY = Color.parseColor("#F16868");
	private static final int COLOR_DIARY = Color.parseColor("#F16868");
	private static final int COLOR_COLLECT = Color.parseColor("#36C6C8");

	private final CalendarListMonth mMonth;
	private final CalendarListLunarView mLunarView;
	private final MonthDay[] mDays;
	private final int mFirstColumn;
	private final int mRows;
	private int mSelectedDay;
	private int mFromType = STYLE_DIARY;
	private HashMap<String, Integer> mMarkers = new HashMap<String, Integer>();
	private MonthViewClickListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public interface MonthViewClickListener {
		void onDayClick(View view, MonthDay day);

		/** index: 0-based day of the month. */
		void onDayClickGetMonthDay(View view, int index);
	}

	/**
	 * @param lunarView the month list this view belongs to, or null for a pager page
	 */
	public CalendarListMonthView(Context context, CalendarListMonth month, CalendarListLunarView lunarView) {
		super(context);
		mMonth = month;
		mLunarView = lunarView;
		mDays = new MonthDay[month.getDayCount()];
		for (int i = 0; i < mDays.length; i++) {
			mDays[i] = new MonthDay(month.getCalendar(i + 1));
		}
		mFirstColumn = month.getFirstDayColumn();
		// Rows needed, rounded up: e.g. 31 days starting in column 6 give (6 + 31 + 6) / 7 = 6.
		mRows = (mFirstColumn + mDays.length + 6) / 7;
		mDensity = getResources().getDisplayMetrics().density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		if (lunarView != null) {
			// A list month takes the shared selection, which is 0 if it is in another month, so no
			// circle is drawn. A pager page selects its default day.
			mSelectedDay = lunarView.getSelectedDayIn(month);
		} else {
			setSelectedDay(0);
		}
	}

	public void setOnMonthViewClickListener(MonthViewClickListener listener) {
		mListener = listener;
	}

	/** Check style: 4 for the diary calendar, otherwise the collection calendar. */
	public void setFromType(int fromType) {
		mFromType = fromType;
		invalidate();
	}

	/**
	 * Selects a day of this month; 0 or less selects the default day: today in the current month,
	 * otherwise the 1st.
	 */
	public void setSelectedDay(int day) {
		if (day <= 0) {
			day = mMonth.isCurrentMonth() ? Calendar.getInstance().get(Calendar.DAY_OF_MONTH) : 1;
		}
		// Clamped to the month's length: e.g. 31 in a 30-day month selects the 30th.
		mSelectedDay = Math.min(day, mDays.length);
		invalidate();
	}

	/** The selected day at the current clock time (the 1st if no day is selected). */
	public long getSelectedDayTimeInMillis() {
		Calendar now = Calendar.getInstance();
		// mSelectedDay is 0 for a list month without a selection; the 1st is used then.
		Calendar c = mMonth.getCalendar(Math.max(mSelectedDay, 1));
		c.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, now.get(Calendar.SECOND));
		return c.getTimeInMillis();
	}

	/** Days holding notes: "yyyy-MM-dd" to marker type (1: a few notes, 2: many). */
	public void setMarkerData(HashMap<String, Integer> markers) {
		mMarkers = markers != null ? markers : new HashMap<String, Integer>();
		invalidate();
	}

	private float cellHeight(int width) {
		// Cells are 90% as tall as wide: a width of 1080 gives 1080 / 7 * 0.9 ≈ 138.9 px.
		return width / 7f * 0.9f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			// With no usable width from the parent, the screen width is used so that a height can
			// still be computed.
			width = getResources().getDisplayMetrics().widthPixels;
		}
		// resolveSize keeps the height within what the parent allows.
		int height = (int) (cellHeight(width) * mRows) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f;
		float cellH = cellHeight(getWidth());
		int accent = mFromType == STYLE_DIARY ? COLOR_DIARY : COLOR_COLLECT;
		Calendar today = Calendar.getInstance();
		int todayDay = mMonth.isCurrentMonth() ? today.get(Calendar.DAY_OF_MONTH) : -1;
		for (int i = 0; i < mDays.length; i++) {
			int cell = mFirstColumn + i;
			// Cell index to column and row: e.g. cell 9 is column 2 of row 1.
			float cx = (cell % 7 + 0.5f) * cellW;
			float top = getPaddingTop() + cell / 7 * cellH;
			int day = i + 1;
			boolean selected = day == mSelectedDay;
			if (selected) {
				mPaint.setColor(accent);
				// The circle is drawn before the text so the numbers sit on top of it.
				canvas.drawCircle(cx, top + cellH * 0.45f, Math.min(cellW, cellH) * 0.42f, mPaint);
			}
			mPaint.setTextSize(16 * mDensity);
			// White for the selected day takes precedence over the today tint.
			mPaint.setColor(selected ? Color.WHITE : day == todayDay ? COLOR_TODAY : COLOR_TEXT);
			canvas.drawText(String.valueOf(day), cx, top + cellH * 0.45f, mPaint);
			mPaint.setTextSize(10 * mDensity);
			mPaint.setColor(selected ? Color.WHITE : COLOR_LUNAR);
			canvas.drawText(mDays[i].getLunarText(), cx, top + cellH * 0.45f + 13 * mDensity, mPaint);
			Integer marker = mMarkers.get(mDays[i].getDateText());
			// A missing type or type 0 draws nothing; any type other than 1 draws two dots.
			if (marker != null && marker > 0) {
				mPaint.setColor(selected ? Color.WHITE : accent);
				float r = 2 * mDensity;
				float y = top + cellH * 0.45f + 19 * mDensity;
				if (marker == 1) {
					canvas.drawCircle(cx, y, r, mPaint);
				} else {
					canvas.drawCircle(cx - 2 * r, y, r, mPaint);
					canvas.drawCircle(cx + 2 * r, y, r, mPaint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Taking ACTION_DOWN is what makes the ACTION_UP of the same gesture arrive here.
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int index = dayIndexAt(event.getX(), event.getY());
			if (index >= 0) {
				performClick();
				onDayTapped(index);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** 0-based day of the month under the point, or -1. */
	private int dayIndexAt(float x, float y) {
		if (getWidth() == 0 || x < 0 || y < getPaddingTop()) {
			return -1;
		}
		// A touch at the right edge can give column 7, which is capped to 6 below.
		int column = (int) (x / (getWidth() / 7f));
		int row = (int) ((y - getPaddingTop()) / cellHeight(getWidth()));
		// E.g. with the 1st in column 3, row 0, column 5 gives index 2, the 3rd. Points below the
		// last row fall outside the range and give -1.
		int index = row * 7 + Math.min(column, 6) - mFirstColumn;
		return index >= 0 && index < mDays.length ? index : -1;
	}

	private void onDayTapped(int index) {
		// The selection is set first; onDayPicked then rebuilds the list rows, which read the new
		// shared day.
		setSelectedDay(index + 1);
		if (mLunarView != null) {
			mLunarView.onDayPicked(mDays[index]);
		}
		if (mListener != null) {
			mListener.onDayClick(this, mDays[index]);
			mListener.onDayClickGetMonthDay(this, index);
		}
	}
}
