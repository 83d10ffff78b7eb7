package com.weldario.webeditor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The ripples around the record button: while recording (setStart(true)) a new ring starts from
 * the middle every so often and spreads outwards, fading; setStart(false) lets the rings run
 * out, resetWave clears them at once.
 */
public class WaterWaveView extends View {

	private static final int WAVE_COLOR = 0xff5ec3e8;
	/** Frames between two new rings. */
	private static final int RING_INTERVAL = 12;
	/** Frames a ring takes to reach the edge. */
	private static final int RING_LIFE = 48;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Age of each ring in frames. */
	private final ArrayList<Integer> rings = new ArrayList<Integer>();
	private boolean started;
	private int frame;

	public WaterWaveView(Context context) {
		this(context, null);
	}

	public WaterWaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaterWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setColor(WAVE_COLOR);
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Starts or stops new rings.
	 */
	public void setStart(boolean start) {
		started = start;
		if (start) {
			// frame 0, so a ring starts on the very next draw.
			frame = 0;
		}
		invalidate();
	}

	/**
	 * Stops and removes every ring.
	 */
	public void resetWave() {
		started = false;
		rings.clear();
		frame = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Checked before frame++, so rings start at frames 0, 12, 24 and so on.
		if (started && frame % RING_INTERVAL == 0) {
			rings.add(0);
		}
		frame++;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
		// Backwards, so remove(i) doesn't shift rings not yet visited.
		for (int i = rings.size() - 1; i >= 0; i--) {
			int age = rings.get(i);
			if (age >= RING_LIFE) {
				rings.remove(i);
				continue;
			}
			// Example: age 24 of 48 gives 0.5, half the radius, and alpha 60 of the top 120.
			float done = age / (float) RING_LIFE;
			paint.setAlpha((int) (120 * (1 - done)));
			canvas.drawCircle(cx, cy, maxRadius * done, paint);
			rings.set(i, age + 1);
		}
		if (started || !rings.isEmpty()) {
			// About every 30 ms: a new ring every 12 frames (about 360 ms), each living 48 frames.
			// Redraws stop once stopped and no ring is left.
			postInvalidateDelayed(30);
		}
	}
}
