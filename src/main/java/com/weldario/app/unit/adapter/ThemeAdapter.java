/*
 * Binds the themes passed to setAdapterData, kept in the adapter's own copy of the list, to grid
 * cells. Each cell shows the name and a thumbnail whose source depends on what thumbnail_url
 * holds.
 */
package com.weldario.app.unit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldario.app.unit.R;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.multiphoto.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the downloaded themes: each theme's name and its thumbnail (a local file path or an
 * address).
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ThemeHolder> {

	private final LayoutInflater mInflater;
	private final ArrayList<ThemeInfo> mList = new ArrayList<ThemeInfo>();

	public ThemeAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setAdapterData(ArrayList<ThemeInfo> list) {
		// The adapter keeps a copy of the rows, and a null argument empties the grid.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ThemeHolder(mInflater.inflate(R.layout.item_theme, parent, false));
	}

	@Override
	public void onBindViewHolder(ThemeHolder holder, int position) {
		ThemeInfo info = mList.get(position);
		holder.tv_name.setText(info.theme_name);
		String thumb = info.thumbnail_url;
		if (thumb != null && thumb.startsWith("/")) {
			if (new File(thumb).exists()) {
				GlideImageLoader.displayImage("file://" + thumb, holder.iv_thumb);
			} else {
				holder.iv_thumb.setImageDrawable(null);
			}
		} else if (thumb != null && !thumb.isEmpty()) {
			// Any other non-empty value goes to the loader unchanged. Null or empty values clear
			// the image so a recycled cell shows no stale thumbnail.
			GlideImageLoader.displayImage(thumb, holder.iv_thumb);
		} else {
			holder.iv_thumb.setImageDrawable(null);
		}
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	static class ThemeHolder extends RecyclerView.ViewHolder {
		final ImageView iv_thumb;
		final TextView tv_name;

		ThemeHolder(View itemView) {
			super(itemView);
			iv_thumb = (ImageView) itemView.findViewById(R.id.iv_theme_thumb);
			tv_name = (TextView) itemView.findViewById(R.id.tv_theme_name);
		}
	}
}
