/*
 * Grid adapter for font choices in which each item is a font name. Each cell shows an icon, picked
 * by name, in a "down" or "notdown" variant depending on whether the matching .ttf file exists and
 * is non-empty under ResourceManager.FONT_PATH. The selected font is held as a name, not an index,
 * and compared by string with each item. setSelectPosition therefore redraws the grid so the tick
 * appears on the cell whose name matches.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.R;

import java.io.File;
import java.util.List;

/**
 * 编辑相关Adapter
 */
public class FontGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mDatas;
	private LayoutInflater mInflater;
	/**
	 * Name of the selected font; "def" starts selected, and a name not in the list leaves every
	 * tick hidden.
	 */
	private String mPosition = "def";

	public FontGridViewAdapter(Context context,List<String> datas) {
		this.mContext = context;
		this.mDatas = datas;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		int count = -1;
		if (null != mDatas) {
			count = mDatas.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView and its ViewHolder when the grid recycles a cell, so visibility is set on
	 * both branches to overwrite what the recycled cell last showed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_font_select, null);
			viewHolder.iv_font_name = (ImageView) convertView.findViewById(R.id.iv_font_name);
			viewHolder.iv_font_select = (ImageView) convertView.findViewById(R.id.iv_font_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mDatas != null) {
			String fontName = mDatas.get(position);

			if(mPosition.equals(fontName)){
				viewHolder.iv_font_select.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_font_select.setVisibility(View.INVISIBLE);
			}
			// For "kai" this gives FONT_PATH + separator + "kai.ttf"; a missing or zero-length
			// file counts as not downloaded.
			String path = (ResourceManager.FONT_PATH + File.separator + fontName) + ".ttf";
			File target = new File(path);
			// "def" always skips this branch and takes the else branch, whatever state its file is
			// in.
			if ((!target.exists() || target.length() <= 0) && !fontName.equals("def")) {
				if ("def".equals(fontName)) {
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_default);
				}
				else if ("young".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_miaowu_notdown);
				}
				else if ("kai".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_kaiti_notdown);
				}
				else if ("xingkai".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_xingkai_notdown);
				}
			} else {
				if ("def".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_default);
				}
				else if ("young".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_miaowu_down);
				}
				else if ("kai".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_kaiti_down);
				}
				else if ("xingkai".equals(fontName)){
					viewHolder.iv_font_name.setImageResource(R.mipmap.icon_font_xingkai_down);
				}
			}
		}
		return convertView;
	}

	/**
	 * 更新选择素材
	 * @param position
     */
	public void setSelectPosition(String position){
		// Takes a font name despite the parameter name; notifyDataSetChanged makes the grid call
		// getView again, so the tick moves.
		this.mPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Holds a cell's two image views in the cell's tag, so findViewById runs only when a cell is
	 * first inflated.
	 */
	class ViewHolder {
		public ImageView iv_font_name;
		public ImageView iv_font_select;

	}
}
