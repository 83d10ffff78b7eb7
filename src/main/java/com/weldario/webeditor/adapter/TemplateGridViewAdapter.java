/*
 * Grid adapter for templates or themes in which each TemplateInfo becomes a cell with its name, a
 * local thumbnail loaded through GlideImageLoader, and a selection mark. The isTheme flag given at
 * construction picks the storage root. Theme thumbnails sit under THEME_PATH in a folder per
 * theme_id, and template thumbnails sit directly under TEMPLATE_PATH. The selection is held by
 * protocol_name and changed with setSelectPosition.
 */
package com.weldario.webeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.GlideImageLoader;
import com.weldario.webeditor.R;

import java.io.File;
import java.util.List;

/**
 * 编辑相关Adapter
 */
public class TemplateGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<TemplateInfo> mDatas;
	private LayoutInflater mInflater;
	/**
	 * protocol_name of the selected item; "TheWhite" starts selected.
	 */
	private String mPosition = "TheWhite";
	private boolean isTheme;
	/**
	 * Rebuilt from the current item on every getView call, so it holds only the folder of the cell
	 * drawn last.
	 */
	private String basePath;

	public TemplateGridViewAdapter(Context context,List<TemplateInfo> datas,boolean isTheme) {
		this.mContext = context;
		this.mDatas = datas;
		this.isTheme = isTheme;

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_template_select, null);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_template_pic);
			viewHolder.selectMark = (ImageView) convertView.findViewById(R.id.iv_template_select);
			viewHolder.selectBg = (ImageView) convertView.findViewById(R.id.iv_template_slid_select_bg);
			viewHolder.tv_tempalte_name = (TextView) convertView.findViewById(R.id.tv_tempalte_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mDatas != null) {
			TemplateInfo templateInfo = mDatas.get(position);
			if (isTheme){
				basePath = ResourceManager.THEME_PATH + File.separator + templateInfo.theme_id + File.separator;
			}
			else {
				basePath = ResourceManager.TEMPLATE_PATH + File.separator;
			}
			viewHolder.tv_tempalte_name.setText(templateInfo.template_name);
			String path = "file://" + basePath + templateInfo.protocol_name + File.separator + "thumbnail.jpg";
			// The path is kept in the view's plain tag, and the load is skipped when a recycled
			// cell already shows that path, so rebinding the same cell does not restart it;
			// GlideImageLoader stores its request under a separate tag key, so the two values do
			// not collide.
			if (!path.isEmpty() && !path.equals(viewHolder.imageView.getTag())) {
				viewHolder.imageView.setTag(path);
				GlideImageLoader.displayImage(path, viewHolder.imageView);
			}

			// GONE hides both the mark and its background and also drops them from layout.
			if (mPosition.equals(templateInfo.protocol_name)) {
				viewHolder.selectMark.setVisibility(View.VISIBLE);
				viewHolder.selectBg.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selectMark.setVisibility(View.GONE);
				viewHolder.selectBg.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * 更新选择素材
	 * @param position
     */
	public void setSelectPosition(String position){
		// Expects a protocol_name; the redraw moves the mark to the matching cell.
		this.mPosition = position;
		notifyDataSetChanged();
	}

	class ViewHolder {
		public ImageView imageView;
		public ImageView selectBg;
		public ImageView selectMark;
		public TextView tv_tempalte_name;

	}
}
