package com.weldario.webeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress as water filling a circle: the water level is the progress (0 to 100), its
 * surface a moving wave, and the percentage is written in the middle. The wave moves only while
 * the view is drawn and the download is not finished.
 */
public class WaveView extends View {

	private static final int WATER_COLOR = 0xff5ec3e8;
	private static final int BACK_COLOR = 0x33000000;

	private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path circle = new Path();
	private final Path water = new Path();
	private int progress;
	private float phase;

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		backPaint.setColor(BACK_COLOR);
		waterPaint.setColor(WATER_COLOR);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	/**
	 * The download's progress in percent; values outside 0 to 100 are clamped.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Padding leaves no room. Nothing is drawn, and the wave stops.
		if (w <= 0 || h <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		float r = Math.min(w, h) / 2f;
		circle.reset();
		circle.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		// The clip keeps the water's flat bottom and its wave inside the circle.
		canvas.clipPath(circle);
		canvas.drawCircle(cx, cy, r, backPaint);

		// Measured up from the circle's bottom. Example: cy 100, r 100 and progress 25 give 200 -
		// 50 = 150.
		float level = cy + r - 2 * r * progress / 100f;
		// Flat at 0 and 100, otherwise 8% of the radius, e.g. 8 px for r 100.
		float amplitude = progress > 0 && progress < 100 ? r * 0.08f : 0;
		water.reset();
		water.moveTo(cx - r, cy + r);
		// Every 2 px across the diameter; (x - cx) / r runs from -1 to 1, so two sine periods fit
		// across.
		for (float x = cx - r; x <= cx + r; x += 2) {
			water.lineTo(x, level + amplitude * (float) Math.sin((x - cx) / r * Math.PI * 2 + phase));
		}
		water.lineTo(cx + r, cy + r);
		water.close();
		canvas.drawPath(water, waterPaint);
		canvas.restore();

		textPaint.setTextSize(r * 0.5f);
		// Ascent is negative, so this lowers the baseline by half the text's height, centring it
		// on cy.
		canvas.drawText(progress + "%", cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);

		if (amplitude > 0) {
			// Only while the wave moves, about 25 frames a second. At 0 or 100 redraws stop, and
			// setProgress starts them again.
			phase += 0.3f;
			postInvalidateDelayed(40);
		}
	}
}
