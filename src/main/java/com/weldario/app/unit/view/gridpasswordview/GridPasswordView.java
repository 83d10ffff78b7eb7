/*
 * A six-digit PIN entry. A transparent EditText with no cursor fills the frame, and a row of cells
 * is drawn over it. Taps on the row focus that input and open the keyboard. The input's text
 * watcher turns the text into dots in the cells and reports each change to the listener. Clearing
 * the input after a delay goes through the same watcher, so the cells and listener are reset too.
 */
package com.weldario.app.unit.view.gridpasswordview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of six password cells over a hidden number field. Each typed digit fills the next cell
 * with a dot; every change is reported with the digits so far, and the sixth digit also as
 * finished input. Tapping the row opens the number keyboard.
 */
public class GridPasswordView extends FrameLayout {
	/**
	 * Sets the length filter, the number of cells and dividers, and when input counts as finished.
	 */
	private static final int LENGTH = 6;

	private final EditText mInput;
	private final TextView[] mCells = new TextView[LENGTH];
	private OnPasswordChangedListener mListener;

	public interface OnPasswordChangedListener {
		void onTextChanged(String psw);

		void onInputFinish(String psw);
	}

	public GridPasswordView(Context context) {
		this(context, null);
	}

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mInput = new EditText(context);
		// Opens the numeric keypad in password mode.
		mInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		mInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
		mInput.setCursorVisible(false);
		mInput.setBackground(null);
		// The typed digits never show; only the dots in the cells do.
		mInput.setTextColor(Color.TRANSPARENT);
		// Added before the row, so the row is drawn over it and takes the taps.
		addView(mInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout row = new LinearLayout(context);
		GradientDrawable frame = new GradientDrawable();
		// A stroke of 1 dp, truncated to whole pixels; density 2.75 gives 2 px.
		frame.setStroke((int) density, Color.parseColor("#CCCCCC"));
		frame.setColor(Color.WHITE);
		row.setBackground(frame);
		for (int i = 0; i < LENGTH; i++) {
			TextView cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setTextSize(20);
			cell.setTextColor(Color.parseColor("#333333"));
			// Width 0 with weight 1 splits the row evenly among the six cells; each is 48 dp high.
			row.addView(cell, new LinearLayout.LayoutParams(0, (int) (48 * density), 1));
			// Dividers go only between cells: five for six cells.
			if (i < LENGTH - 1) {
				View divider = new View(context);
				divider.setBackgroundColor(Color.parseColor("#CCCCCC"));
				row.addView(divider, new LinearLayout.LayoutParams((int) density, LayoutParams.MATCH_PARENT));
			}
			mCells[i] = cell;
		}
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus must come first; the keyboard is then asked for on the focused input.
				mInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(mInput, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String psw = s.toString();
				for (int i = 0; i < LENGTH; i++) {
					// Each cell shows a dot by position, so "123" fills the first three cells and
					// empties the rest, including after a delete.
					mCells[i].setText(i < psw.length() ? "●" : "");
				}
				// With no listener the cells still update.
				if (mListener != null) {
					mListener.onTextChanged(psw);
					// The length filter caps input at six, so this fires only on exactly six
					// digits, after onTextChanged. Deleting and retyping the sixth digit fires it
					// again.
					if (psw.length() == LENGTH) {
						mListener.onInputFinish(psw);
					}
				}
			}
		});
	}

	public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
		mListener = listener;
	}

	/** Empties the cells after delayMillis, on the activity's UI thread. */
	public void clearPasswordDelay(int delayMillis, final Activity activity) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips the reset once the activity is closing.
				if (!activity.isFinishing()) {
					// Empty text runs through the watcher, emptying every cell and reporting "" to
					// the listener.
					mInput.setText("");
				}
			}
		}, delayMillis);
	}
}
