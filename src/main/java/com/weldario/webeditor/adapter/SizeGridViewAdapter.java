/*
 * Keeps font size values and renders each as a square 48dp TextView in the Gallery;
 * setCilckedPosition marks one raw position and redraws, so the same size further along the strip
 * stays plain.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The font size wheel (a Gallery): the sizes repeat without end, so position p shows size
 * p % count, and the wheel starts far from 0 to scroll both ways. The clicked position is drawn
 * large and dark.
 */
public class SizeGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<Integer> sizes;
	private int clickedPosition = -1;

	public SizeGridViewAdapter(Context context, ArrayList<Integer> sizes) {
		this.context = context;
		this.sizes = sizes;
	}

	public void setCilckedPosition(int position) {
		this.clickedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Integer.MAX_VALUE rows make the strip endless; a null or empty list gives 0, so the
		// modulo by size below is not reached.
		return sizes == null || sizes.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		return sizes.get(position % sizes.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : null;
		if (view == null) {
			view = new TextView(context);
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
			view.setLayoutParams(new Gallery.LayoutParams(size, size));
			view.setGravity(Gravity.CENTER);
		}
		// With sizes 12, 14 and 16, position 7 maps to index 7 % 3 = 1 and shows 14.
		int value = sizes.get(position % sizes.size());
		boolean clicked = position == clickedPosition;
		view.setText(String.valueOf(value));
		// Size, colour and weight are all reset on every bind, since a recycled view may have been
		// drawn as the clicked one.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, clicked ? 20 : 15);
		view.setTextColor(clicked ? 0xff3c4d57 : 0xff9e9e9e);
		view.setTypeface(null, clicked ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
