/*
 * Keeps a list of emoji strings and turns each into a centred 24sp TextView, reusing a cell only
 * when convertView is already a TextView.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One page of the text emoji grid: each cell is an emoji character.
 */
public class EmojGridViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> emojis;

	public EmojGridViewAdapter(Context context, List<String> emojis) {
		this.context = context;
		this.emojis = emojis;
	}

	@Override
	public int getCount() {
		// A null list gives an empty page, so getItem and getView are not reached.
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
		TextView view = convertView instanceof TextView ? (TextView) convertView : null;
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		// The text is set on every bind because a recycled view still holds the previous emoji.
		view.setText(emojis.get(position));
		return view;
	}
}
