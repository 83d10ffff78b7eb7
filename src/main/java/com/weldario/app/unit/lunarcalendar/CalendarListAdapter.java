package com.weldario.app.unit.lunarcalendar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The months from January 2000 to December 2100 as rows of a list, each a title over a
 * {@link CalendarListMonthView}. Rows are indexed like the calendar pager's pages, and so are the
 * markers.
 */
public class CalendarListAdapter extends BaseAdapter {
	private static final int MIN_YEAR = 2000;
	/**
	 * 101 years of 12 months give 1212 rows.
	 */
	private static final int MONTH_COUNT = (2100 - MIN_YEAR + 1) * 12;

	private final Context mContext;
	private final CalendarListLunarView mLunarView;
	private HashMap<Integer, HashMap<String, Integer>> mMarkers = new HashMap<Integer, HashMap<String, Integer>>();

	public CalendarListAdapter(Context context, CalendarListLunarView lunarView) {
		mContext = context;
		mLunarView = lunarView;
		lunarView.attach(this);
	}

	/** Markers per row: row to ("yyyy-MM-dd" to marker type). */
	public void setAdapterMarkers(HashMap<Integer, HashMap<String, Integer>> markers) {
		// Null clears every marker.
		mMarkers = markers != null ? markers : new HashMap<Integer, HashMap<String, Integer>>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return MONTH_COUNT;
	}

	@Override
	public CalendarListMonth getItem(int position) {
		// E.g. row 13 gives 2001, month 1 (February). Rows and pager pages share this indexing.
		return new CalendarListMonth(MIN_YEAR + position / 12, position % 12, 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarListMonth month = getItem(position);
		// A new row every time, so each month view reads the current selection from mLunarView
		// when built. This is how a pick clears the other months after notifyDataSetChanged.
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(mContext);
		// Month is 0-based, hence the +1 in the title.
		title.setText(month.getYear() + "年" + (month.getMonth() + 1) + "月");
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, 16, 0, 16);
		row.addView(title);
		CalendarListMonthView monthView = new CalendarListMonthView(mContext, month, mLunarView);
		// Null for rows without markers; setMarkerData treats null as empty.
		monthView.setMarkerData(mMarkers.get(position));
		row.addView(monthView);
		return row;
	}
}
