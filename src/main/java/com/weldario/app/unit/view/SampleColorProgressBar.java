/*
 * setProgress clamps the value and asks for a redraw. onSizeChanged builds a gradient across the
 * whole width, so onDraw only has to paint a rectangle up to the progress point, and the rectangle
 * shows the matching part of that gradient.
 */
package com.weldario.app.unit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin page-loading bar: the part done (0..100) is filled with a colour gradient.
 */
public class SampleColorProgressBar extends View {
	private static final int COLOR_START = Color.parseColor("#36C6C8");
	private static final int COLOR_END = Color.parseColor("#F16868");

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mProgress;

	public SampleColorProgressBar(Context context) {
		this(context, null);
	}

	public SampleColorProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a fixed height the bar defaults to 3dp; resolveSize keeps an exact height and
		// caps this default at an AT_MOST limit.
		int defaultHeight = (int) (3 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(defaultHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The gradient spans the full width w, not the filled part, so at 50% the fill ends in the
		// middle colour rather than at COLOR_END.
		mPaint.setShader(new LinearGradient(0, 0, w, 0, COLOR_START, COLOR_END, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, width 300 at progress 40 gives 300 * 40 / 100f = 120 px of fill.
		canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
	}
}
