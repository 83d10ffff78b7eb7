/*
 * Draws each collected article as a ListView row on top of SelectableDataListAdapter, which holds
 * the entries and the selection map. getView reuses row views through a tagged holder. It fills in
 * the title, falling back to the url and then to a no-data string. It also fills in the trimmed
 * summary, the source from getSource, and the date. The check box follows the static isSelectModel
 * flag and the per-position selection map.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;

/**
 * List of collected articles: title, summary, source and date. While isSelectModel is on every
 * row shows a check box, checked as getIsSelected() says.
 */
public class CollectListViewAdapter extends SelectableDataListAdapter {

	/** Multi-select is on (shared by the screens that list collections). */
	public static boolean isSelectModel = false;

	public CollectListViewAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is no view to recycle. A recycled row carries its
		// holder in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_collect_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BaseDataInfo info = dataInfos.get(position);
		// The title goes through getDateTitle with an "" fallback. A FavoriteInfo with an empty
		// title shows its url. If both are empty, the row shows item_no_data.
		String title = CommUtils.getDateTitle(info.dataTitle, "");
		if (title.isEmpty() && info instanceof FavoriteInfo) {
			title = ((FavoriteInfo) info).url == null ? "" : ((FavoriteInfo) info).url;
		}
		holder.tv_title.setText(title.isEmpty() ? mContext.getString(R.string.item_no_data) : title);
		// The summary is trimmed, so a summary of only spaces hides the view instead of leaving a
		// blank line.
		String des = info.dataDescribe == null ? "" : info.dataDescribe.trim();
		holder.tv_des.setText(des);
		holder.tv_des.setVisibility(des.isEmpty() ? View.GONE : View.VISIBLE);
		holder.tv_from.setText(getSource(info));
		holder.tv_date.setText(CommUtils.formatDate(info.createTime, "yyyy年M月d日"));
		// Rows read the static flag only when they are drawn, so changing it shows up after the
		// list redraws.
		holder.cb_select.setVisibility(isSelectModel ? View.VISIBLE : View.GONE);
		// A position missing from the map gives null, which counts as unchecked.
		holder.cb_select.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		return convertView;
	}

	/** Where the article came from: its recorded source, else the host of its address. */
	private static String getSource(BaseDataInfo info) {
		// Entries that are not favorites have no source and show an empty string.
		if (!(info instanceof FavoriteInfo)) {
			return "";
		}
		FavoriteInfo fav = (FavoriteInfo) info;
		if (fav.from != null && !fav.from.trim().isEmpty()) {
			return fav.from.trim();
		}
		// A url with no host part, or a null or empty url, gives an empty source instead of null.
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
