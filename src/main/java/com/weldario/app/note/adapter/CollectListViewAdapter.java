package com.weldario.app.note.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of collected articles: title, summary, source and date. While isSelectModel is on every
 * row shows a check box, checked as getIsSelected() says.
 */
public class CollectListViewAdapter extends BaseAdapter {

	/** Multi-select is on (shared by the screens that list collections). */
	public static boolean isSelectModel = false;

	private final Context mContext;
	private final LayoutInflater mInflater;
	private ArrayList<BaseDataInfo> dataInfos = new ArrayList<BaseDataInfo>();
	private final HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private final ArrayList<String> selectDataIds = new ArrayList<String>();

	public CollectListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/** Every row unselected. */
	public void initDataSelect() {
		isSelected.clear();
		for (int i = 0; i < dataInfos.size(); i++) {
			isSelected.put(i, false);
		}
	}

	/** Rows already in the list keep their selection; new rows start unselected. */
	public void setDataInfo(ArrayList<BaseDataInfo> list) {
		dataInfos = list == null ? new ArrayList<BaseDataInfo>() : list;
		for (int i = 0; i < dataInfos.size(); i++) {
			if (!isSelected.containsKey(i)) {
				isSelected.put(i, false);
			}
		}
		notifyDataSetChanged();
	}

	/** Ids of the selected rows, in list order (a list owned by the adapter, rebuilt on each call). */
	public ArrayList<String> getSelectDataIds() {
		selectDataIds.clear();
		for (int i = 0; i < dataInfos.size(); i++) {
			if (Boolean.TRUE.equals(isSelected.get(i))) {
				selectDataIds.add(dataInfos.get(i).dataId);
			}
		}
		return selectDataIds;
	}

	/** The entry at position, or null outside the list (the footer row). */
	public Object getDataInfo(int position) {
		return position >= 0 && position < dataInfos.size() ? dataInfos.get(position) : null;
	}

	@Override
	public int getCount() {
		return dataInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return getDataInfo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_collect_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BaseDataInfo info = dataInfos.get(position);
		String title = CommUtils.getDateTitle(info.dataTitle, "");
		if (title.isEmpty() && info instanceof FavoriteInfo) {
			title = ((FavoriteInfo) info).url;
		}
		holder.tv_title.setText(title.isEmpty() ? mContext.getString(R.string.item_no_data) : title);
		String des = info.dataDescribe == null ? "" : info.dataDescribe.trim();
		holder.tv_des.setText(des);
		holder.tv_des.setVisibility(des.isEmpty() ? View.GONE : View.VISIBLE);
		holder.tv_from.setText(getSource(info));
		holder.tv_date.setText(CommUtils.formatDate(info.createTime, "yyyy年M月d日"));
		holder.cb_select.setVisibility(isSelectModel ? View.VISIBLE : View.GONE);
		holder.cb_select.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	/** Where the article came from: its recorded source, else the host of its address. */
	private static String getSource(BaseDataInfo info) {
		if (!(info instanceof FavoriteInfo)) {
			return "";
		}
		FavoriteInfo fav = (FavoriteInfo) info;
		if (fav.from != null && !fav.from.trim().isEmpty()) {
			return fav.from.trim();
		}
		String host = fav.url == null || fav.url.isEmpty() ? null : Uri.parse(fav.url).getHost();
		return host == null ? "" : host;
	}

	private static class ViewHolder {
		final TextView tv_title;
		final TextView tv_des;
		final TextView tv_from;
		final TextView tv_date;
		final CheckBox cb_select;

		ViewHolder(View v) {
			tv_title = (TextView) v.findViewById(R.id.tv_collect_list_title);
			tv_des = (TextView) v.findViewById(R.id.tv_collect_list_des);
			tv_from = (TextView) v.findViewById(R.id.tv_collect_list_from);
			tv_date = (TextView) v.findViewById(R.id.tv_collect_list_date);
			cb_select = (CheckBox) v.findViewById(R.id.cb_collect_list_select);
		}
	}
}
