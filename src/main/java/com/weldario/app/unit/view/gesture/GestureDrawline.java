package com.weldario.app.unit.view.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 gesture grid and the line drawn over it. Points are numbered 0..8 row by row; a
 * finished drawing is the string of the points passed, e.g. "0125". In verify mode the drawing is
 * compared with the saved code and reported as checkedSuccess / checkedFail (and shown red on
 * failure); otherwise it is handed to onGestureCodeInput. The drawing stays until
 * {@link #clearDrawlineState(long)}.
 */
public class GestureDrawline extends View {
	private static final int COLOR_POINT = Color.parseColor("#CCCCCC");
	private static final int COLOR_ON = Color.parseColor("#36C6C8");
	private static final int COLOR_ERROR = Color.parseColor("#F16868");

	public interface GestureCallBack {
		/** A finished drawing when not verifying. */
		void onGestureCodeInput(String inputCode);

		void checkedSuccess();

		void checkedFail();
	}

	private final boolean mVerify;
	private final String mPassword;
	private final GestureCallBack mCallBack;
	private final List<Integer> mPath = new ArrayList<Integer>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] mCx = new float[9];
	private final float[] mCy = new float[9];
	private float mRadius;
	private float mFingerX;
	private float mFingerY;
	private boolean mDrawing;
	private boolean mError;
	private final Runnable mClear = new Runnable() {
		@Override
		public void run() {
			mPath.clear();
			mError = false;
			mDrawing = false;
			invalidate();
		}
	};

	public GestureDrawline(Context context, boolean verify, String password, GestureCallBack callBack) {
		super(context);
		mVerify = verify;
		// Null is treated as empty, and since a reported drawing is never empty, verification then
		// fails every time.
		mPassword = password == null ? "" : password;
		mCallBack = callBack;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float cellW = w / 3f;
		float cellH = h / 3f;
		// The hit radius is 20% of the smaller cell side; e.g. a 900 px square gives cells of 300
		// and radius 60.
		mRadius = Math.min(cellW, cellH) * 0.2f;
		for (int i = 0; i < 9; i++) {
			// Column is i % 3 and row is i / 3; e.g. in a 900 px square point 5 is at (750, 450).
			mCx[i] = (i % 3 + 0.5f) * cellW;
			mCy[i] = (i / 3 + 0.5f) * cellH;
		}
	}

	/** Removes the drawing now (0) or after delayTime ms, keeping it shown as failed meanwhile. */
	public void clearDrawlineState(long delayTime) {
		// Drops a pending clear so an earlier delay cannot wipe a later drawing.
		removeCallbacks(mClear);
		if (delayTime > 0) {
			// The path shows red until the delayed clear runs.
			mError = true;
			invalidate();
			postDelayed(mClear, delayTime);
		} else {
			mClear.run();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int on = mError ? COLOR_ERROR : COLOR_ON;
		mPaint.setStrokeWidth(mRadius * 0.15f);
		for (int i = 0; i < 9; i++) {
			boolean passed = mPath.contains(i);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(passed ? on : COLOR_POINT);
			canvas.drawCircle(mCx[i], mCy[i], mRadius, mPaint);
			if (passed) {
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(mCx[i], mCy[i], mRadius * 0.35f, mPaint);
			}
		}
		mPaint.setColor(on);
		mPaint.setStrokeWidth(mRadius * 0.12f);
		for (int i = 1; i < mPath.size(); i++) {
			int a = mPath.get(i - 1);
			int b = mPath.get(i);
			canvas.drawLine(mCx[a], mCy[a], mCx[b], mCy[b], mPaint);
		}
		// The line from the last point to the finger shows only while drawing.
		if (mDrawing && !mPath.isEmpty()) {
			int last = mPath.get(mPath.size() - 1);
			canvas.drawLine(mCx[last], mCy[last], mFingerX, mFingerY, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mFingerX = event.getX();
		mFingerY = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new touch cancels any pending clear and starts an empty path.
				removeCallbacks(mClear);
				mPath.clear();
				mError = false;
				mDrawing = true;
				// A down that misses every point leaves the path empty until the finger reaches
				// one.
				reach(pointAt(mFingerX, mFingerY));
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDrawing) {
					reach(pointAt(mFingerX, mFingerY));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDrawing) {
					mDrawing = false;
					finish();
				}
				break;
			default:
				break;
		}
		// Redraws on every event so the line follows the finger.
		invalidate();
		return true;
	}

	/** Adds a point to the path; a skipped middle point on the way (e.g. 1 between 0 and 2) comes first. */
	private void reach(int point) {
		// -1 (no point hit) and points already passed are ignored, so each point appears at most
		// once.
		if (point < 0 || mPath.contains(point)) {
			return;
		}
		if (!mPath.isEmpty()) {
			int last = mPath.get(mPath.size() - 1);
			// Only an even index sum can have a point halfway between; e.g. 0 and 8 give 4, and 0
			// and 2 give 1.
			if ((last + point) % 2 == 0) {
				int middle = (last + point) / 2;
				// The candidate must be halfway in column and in row; e.g. for 0 and 4 the
				// candidate 2 fails the column check.
				boolean inLine = middle % 3 * 2 == last % 3 + point % 3 && middle / 3 * 2 == last / 3 + point / 3;
				if (inLine && !mPath.contains(middle)) {
					mPath.add(middle);
				}
			}
		}
		mPath.add(point);
	}

	private int pointAt(float x, float y) {
		for (int i = 0; i < 9; i++) {
			float dx = x - mCx[i];
			float dy = y - mCy[i];
			if (dx * dx + dy * dy <= mRadius * mRadius) {
				return i;
			}
		}
		return -1;
	}

	private void finish() {
		// A stroke that touched no point reports nothing.
		if (mPath.isEmpty()) {
			return;
		}
		StringBuilder code = new StringBuilder();
		for (int point : mPath) {
			// Single digits are joined, e.g. points 0, 1, 2, 5 give "0125".
			code.append(point);
		}
		if (mVerify) {
			if (mPassword.equals(code.toString())) {
				mCallBack.checkedSuccess();
			} else {
				// The failed path turns red and stays until cleared; a successful path stays in
				// the normal colour.
				mError = true;
				mCallBack.checkedFail();
			}
		} else {
			mCallBack.onGestureCodeInput(code.toString());
		}
	}
}
