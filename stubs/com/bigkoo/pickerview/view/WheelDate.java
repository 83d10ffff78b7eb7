/*
 * Stand-in for the date wheels of the Android-PickerView library (com.bigkoo.pickerview), which
 * is not served. The wheels are platform NumberPickers laid out in one row: year, month and day,
 * or hour and minute.
 */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class WheelDate {

	/** Which wheels are shown. */
	public enum Type {
		YEAR_MONTH_DAY, HOURS_MINS
	}

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	private final Type type;
	private final LinearLayout row;
	private final NumberPicker first;
	private final NumberPicker second;
	private final NumberPicker third;
	/** Supplies the fields that no wheel shows (the time of a date, the date of a time). */
	private final Calendar base = Calendar.getInstance();

	public WheelDate(Context context, Type type) {
		this.type = type;
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return value < 10 ? "0" + value : String.valueOf(value);
			}
		};
		if (type == Type.YEAR_MONTH_DAY) {
			first = addWheel(context, START_YEAR, END_YEAR, "年", null);
			second = addWheel(context, 1, 12, "月", null);
			third = addWheel(context, 1, 31, "日", null);
		} else {
			first = addWheel(context, 0, 23, ":", twoDigits);
			second = addWheel(context, 0, 59, null, twoDigits);
			third = null;
		}
	}

	private NumberPicker addWheel(Context context, int min, int max, String label,
			NumberPicker.Formatter formatter) {
		NumberPicker wheel = new NumberPicker(context);
		wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		if (formatter != null) {
			wheel.setFormatter(formatter);
		}
		row.addView(wheel);
		if (label != null) {
			TextView text = new TextView(context);
			text.setText(label);
			int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
			text.setPadding(pad, 0, pad, 0);
			row.addView(text);
		}
		return wheel;
	}

	/** The row of wheels, to be put into a container. */
	public LinearLayout getView() {
		return row;
	}

	public void setPicker(Date date) {
		base.setTime(date);
		if (type == Type.YEAR_MONTH_DAY) {
			first.setValue(base.get(Calendar.YEAR));
			second.setValue(base.get(Calendar.MONTH) + 1);
			updateDayRange();
			third.setValue(base.get(Calendar.DAY_OF_MONTH));
		} else {
			first.setValue(base.get(Calendar.HOUR_OF_DAY));
			second.setValue(base.get(Calendar.MINUTE));
		}
	}

	/** Keeps the day wheel to the days of the chosen month. */
	private void updateDayRange() {
		Calendar month = Calendar.getInstance();
		month.clear();
		month.set(first.getValue(), second.getValue() - 1, 1);
		third.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setCyclic(boolean cyclic) {
		first.setWrapSelectorWheel(cyclic);
		second.setWrapSelectorWheel(cyclic);
		if (third != null) {
			third.setWrapSelectorWheel(cyclic);
		}
	}

	/** Calls listener after the user turns any wheel. */
	public void setOnChangeListener(final Runnable listener) {
		NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (third != null && picker != third) {
					updateDayRange();
				}
				listener.run();
			}
		};
		first.setOnValueChangedListener(change);
		second.setOnValueChangedListener(change);
		if (third != null) {
			third.setOnValueChangedListener(change);
		}
	}

	/** The date on the wheels; the fields without a wheel come from the last setPicker date. */
	public Date getTime() {
		Calendar calendar = (Calendar) base.clone();
		if (type == Type.YEAR_MONTH_DAY) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, first.getValue());
			calendar.set(Calendar.MONTH, second.getValue() - 1);
			calendar.set(Calendar.DAY_OF_MONTH, third.getValue());
		} else {
			calendar.set(Calendar.HOUR_OF_DAY, first.getValue());
			calendar.set(Calendar.MINUTE, second.getValue());
		}
		return calendar.getTime();
	}
}
