/*
 * Serves a BaseAdapter gallery from a template list fixed at construction. Each card shows the
 * template name, a thumbnail, and a lock badge driven by the lock field.
 */
package com.weldario.app.unit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.ArrayList;

/**
 * Cards of the template detail gallery: each template's thumbnail, marked while the template is
 * still locked (lock other than "0").
 */
public class TemplateDetailGalleryAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final ArrayList<TemplateInfo> mList;

	public TemplateDetailGalleryAdapter(Context context, ArrayList<TemplateInfo> list) {
		mInflater = LayoutInflater.from(context);
		// The list is kept by reference. A null list makes getCount return 0.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public TemplateInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new view gets a ViewHolder stored as its tag, and a recycled view reuses it, so the
		// lookups by id happen only once per view.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_template_detail_gallery, parent, false);
			holder = new ViewHolder();
			holder.iv_thumb = (ImageView) convertView.findViewById(R.id.iv_template_gallery_thumb);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_template_gallery_name);
			holder.tv_lock = (TextView) convertView.findViewById(R.id.tv_template_gallery_lock);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TemplateInfo info = mList.get(position);
		holder.tv_name.setText(info.template_name);
		// Visibility is set in both branches, so a recycled card never keeps the previous
		// template's badge.
		holder.tv_lock.setVisibility(isLocked(info) ? View.VISIBLE : View.GONE);
		if (info.thumbnail_url != null && !info.thumbnail_url.isEmpty()) {
			GlideImageLoader.displayImage(info.thumbnail_url, holder.iv_thumb);
		} else {
			holder.iv_thumb.setImageDrawable(null);
		}
		return convertView;
	}

	private static boolean isLocked(TemplateInfo info) {
		// A lock of null, "" or "0" counts as unlocked. Any other value, for example "1", shows
		// the badge.
		return info.lock != null && !info.lock.isEmpty() && !"0".equals(info.lock);
	}

	private static class ViewHolder {
		ImageView iv_thumb;
		TextView tv_name;
		TextView tv_lock;
	}
}
