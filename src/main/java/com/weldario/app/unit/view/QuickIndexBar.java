package com.weldario.app.unit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical A-Z and "#" bar. Touching or sliding over it reports the letter under the finger
 * (on touch and then once per change) and whether the big letter hint should show; letters without entries are
 * greyed out and not reported.
 */
public class QuickIndexBar extends View {
	private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
	private static final int COLOR_NORMAL = Color.parseColor("#666666");
	private static final int COLOR_CURRENT = Color.parseColor("#F16868");
	private static final int COLOR_DISABLED = Color.parseColor("#CCCCCC");

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<String> mUnTouchLetters = new ArrayList<String>();
	private int mCurrentIndex = -1;
	private OnLetterChangeListener mListener;

	public interface OnLetterChangeListener {
		void onLetterChange(String letter);

		/** true while a finger is on the bar. */
		void onIsShowText(Boolean show);
	}

	public QuickIndexBar(Context context) {
		this(context, null);
	}

	public QuickIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// 12sp converted to pixels, so the letters follow the user's font scale.
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnLetterChangeListener(OnLetterChangeListener listener) {
		mListener = listener;
	}

	/** Highlights the letter at index (into A..Z, #), e.g. while the list scrolls. */
	public void setCurrentIndex(int index) {
		if (index != mCurrentIndex) {
			mCurrentIndex = index;
			invalidate();
		}
	}

	/** Letters that have no entries: drawn grey and skipped when touched. */
	public void setUnTouchLetter(ArrayList<String> letters) {
		mUnTouchLetters.clear();
		if (letters != null) {
			mUnTouchLetters.addAll(letters);
		}
		invalidate();
	}

	private float cellHeight() {
		// The inner height is split into 27 cells; e.g. 540 px with no padding gives 20 px per
		// letter.
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = cellHeight();
		float x = getWidth() / 2f;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			if (mUnTouchLetters.contains(LETTERS[i])) {
				mPaint.setColor(COLOR_DISABLED);
			} else {
				// Grey wins over the highlight, so a disabled letter never shows as current.
				mPaint.setColor(i == mCurrentIndex ? COLOR_CURRENT : COLOR_NORMAL);
			}
			// Baseline that centres the glyph in its cell; ascent is negative, so this moves it
			// down by half the text height.
			float y = getPaddingTop() + cell * i + cell / 2 - (fm.ascent + fm.descent) / 2;
			canvas.drawText(LETTERS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
				if (down && mListener != null) {
					mListener.onIsShowText(true);
				}
				// E.g. y 105 with 20 px cells gives index 5, "F". The clamp keeps a finger above
				// or below the bar on A or #.
				int index = (int) ((event.getY() - getPaddingTop()) / cellHeight());
				index = Math.max(0, Math.min(LETTERS.length - 1, index));
				// Down always reports, and a move reports only on a new letter. Disabled letters
				// are neither highlighted nor reported, so the last enabled letter stays current.
				if ((down || index != mCurrentIndex) && !mUnTouchLetters.contains(LETTERS[index])) {
					setCurrentIndex(index);
					if (mListener != null) {
						mListener.onLetterChange(LETTERS[index]);
					}
				}
				// Consuming the event keeps the moves and the up coming to this view.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mListener != null) {
					mListener.onIsShowText(false);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}
}
