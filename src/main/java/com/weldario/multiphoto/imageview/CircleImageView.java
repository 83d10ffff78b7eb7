package com.weldario.multiphoto.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture clipped to the largest circle that fits the view, with a
 * ring of BORDER_WIDTH_DP along the edge in the border colour (transparent until setBorderColor).
 * The picture fills the circle (centerCrop) unless the layout sets a scaleType.
 */
public class CircleImageView extends ImageView {

	private static final float BORDER_WIDTH_DP = 2f;

	private final Path clip = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// A scaleType given in the layout's android attributes is kept. Otherwise the picture
		// fills the circle.
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
		borderPaint.setStyle(Paint.Style.STROKE);
		// dp converted to pixels, e.g. 2 dp at density 3 is a 6 px stroke.
		borderPaint.setStrokeWidth(BORDER_WIDTH_DP * getResources().getDisplayMetrics().density);
		borderPaint.setColor(Color.TRANSPARENT);
	}

	public void setBorderColor(int color) {
		if (borderPaint.getColor() != color) {
			borderPaint.setColor(color);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		clip.reset();
		clip.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.save();
		// Only the picture is clipped. restore before the border, so later drawing on this canvas
		// is not clipped.
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		// With a fully transparent colour, as before setBorderColor, no ring is drawn.
		if (Color.alpha(borderPaint.getColor()) != 0) {
			// The radius is inset by half the stroke because the stroke is centred on the path.
			// Example: a 100 px view with a 6 px stroke draws at radius 47, so the ring stays
			// inside the circle.
			canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth() / 2, borderPaint);
		}
	}
}
