package com.weldario.app.unit.view.gesture;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Square holder of the gesture grid ({@link GestureDrawline}) that puts itself into the screen's
 * gesture container.
 */
public class GestureContentView extends ViewGroup {
	private final GestureDrawline mDrawline;

	/**
	 * @param verify   true to check each drawing against password and report checkedSuccess /
	 *                 checkedFail; false to hand each drawing to onGestureCodeInput
	 * @param password the saved gesture code
	 */
	public GestureContentView(Context context, boolean verify, String password, GestureDrawline.GestureCallBack callBack) {
		super(context);
		// The grid is this view's only child.
		mDrawline = new GestureDrawline(context, verify, password, callBack);
		addView(mDrawline);
	}

	/** Adds this view to the container, centred and as wide as the container allows. */
	public void setParentView(ViewGroup parent) {
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Clears the drawing now (0) or after delayTime ms. */
	public void clearDrawlineState(long delayTime) {
		mDrawline.clearDrawlineState(delayTime);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With no width given, the screen width is used.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		int size = width;
		// The grid's side is the smaller of the width and the height limit; e.g. width 1080 and
		// limit 900 give 900.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(heightMeasureSpec) > 0) {
			size = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
		}
		mDrawline.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
		// Takes the full width, plus a fixed height if one is set, otherwise the grid's side.
		setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : size);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int size = mDrawline.getMeasuredWidth();
		// Centres the grid; e.g. 1080 wide with a 900 px grid gives left 90.
		int left = (r - l - size) / 2;
		int top = (b - t - size) / 2;
		mDrawline.layout(left, top, left + size, top + size);
	}
}
