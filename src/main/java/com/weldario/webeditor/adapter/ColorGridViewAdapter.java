/*
 * Callers pass colour resource ids; getView resolves each to a colour and builds a round swatch,
 * while setCilckedPosition records the chosen adapter position and redraws. The clicked state is
 * matched on the raw position, not on position % count, so only that one cell of the endless strip
 * is marked.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

import java.util.ArrayList;

/**
 * The font colour wheel (a Gallery) of colour resources: the colours repeat without end, so
 * position p shows colour p % count. Each colour is a round swatch; the clicked one is larger and
 * ringed.
 */
public class ColorGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Integer> colors;
	private int clickedPosition = -1;

	public ColorGridViewAdapter(Context context, ArrayList<Integer> colors) {
		this.context = context;
		this.colors = colors;
	}

	public void setCilckedPosition(int position) {
		this.clickedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE rows make the strip endless; a null or empty list gives 0, so the
		// modulo by size in getItem and getView is not reached.
		return colors == null || colors.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return colors.get(position % colors.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cell is reused only when it is a FrameLayout built here, whose first child is the
		// swatch.
		FrameLayout cell = convertView instanceof FrameLayout ? (FrameLayout) convertView : null;
		View swatch;
		if (cell == null) {
			cell = new FrameLayout(context);
			cell.setLayoutParams(new Gallery.LayoutParams(dp(48), dp(48)));
			swatch = new View(context);
			cell.addView(swatch);
		} else {
			swatch = cell.getChildAt(0);
		}
		// With 10 colours, position 23 shows colour index 3.
		int color = context.getResources().getColor(colors.get(position % colors.size()));
		boolean clicked = position == clickedPosition;
		// A new drawable on every bind, so a recycled cell loses the ring of a previously clicked
		// position.
		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		round.setColor(color);
		if (clicked) {
			round.setStroke(dp(3), 0xffffffff);
		}
		int side = clicked ? dp(36) : dp(26);
		swatch.setLayoutParams(new FrameLayout.LayoutParams(side, side, Gravity.CENTER));
		swatch.setBackground(round);
		return cell;
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}
}
