/*
 * Keeps drawable ids and shows each in an ImageView; setEmoji replaces the whole list and notifies
 * the grid, which then rereads the count and every view from the new list.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The grid of picture emoji (drawable ids); setEmoji swaps the page shown.
 */
public class EmojGridViewPlusAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<Integer> emojis;

	public EmojGridViewPlusAdapter(Context context, ArrayList<Integer> emojis) {
		this.context = context;
		this.emojis = emojis;
	}

	public void setEmoji(ArrayList<Integer> emojis) {
		// The list reference is kept as given, so the grid shows whatever that list holds at the
		// next redraw.
		this.emojis = emojis;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return emojis == null ? 0 : emojis.size();
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : null;
		if (view == null) {
			view = new ImageView(context);
			// Cells are 56dp high and fill the column width; the picture is fitted inside a
			// padding of one seventh, so at density 2 a 112 px cell has 16 px padding.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int padding = size / 7;
			view.setPadding(padding, padding, padding, padding);
		}
		// The image is set on every bind because recycled views keep the previous drawable.
		view.setImageResource(emojis.get(position));
		return view;
	}
}
