/*
 * Stand-in for the date picker of the Android-PickerView library (com.bigkoo.pickerview), which
 * is not served. It puts its wheels (see WheelDate) into the container the caller gives, in place
 * of whatever the container held, and reports every date the user turns the wheels to.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.view.WheelDate;

import java.util.Date;

public class DatePickerView {

	/** Receives the picked date each time the user turns a wheel. */
	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private final WheelDate wheelDate;
	private OnTimeSelectListener timeSelectListener;

	public DatePickerView(Context context, WheelDate.Type type, LinearLayout container) {
		wheelDate = new WheelDate(context, type);
		wheelDate.setPicker(new Date());
		wheelDate.setOnChangeListener(new Runnable() {
			@Override
			public void run() {
				if (timeSelectListener != null) {
					timeSelectListener.onTimeSelect(wheelDate.getTime());
				}
			}
		});
		container.removeAllViews();
		container.addView(wheelDate.getView(), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Turns the wheels to date without reporting it. */
	public void setTime(Date date) {
		wheelDate.setPicker(date == null ? new Date() : date);
	}

	public void setCyclic(boolean cyclic) {
		wheelDate.setCyclic(cyclic);
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.timeSelectListener = listener;
	}
}
