package com.weldario.app.note.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.unit.entity.TagModel;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Tags grouped by first letter: one row per letter group, in the order of the key list, then a
 * "#" row for the tags that don't start with a letter. Each tag reads "name(count)" in
 * tv_item_tag_name; clicks and long clicks on a tag go to the OperateInfoTagListener.
 */
public class InfoTagAdapter extends BaseAdapter {

	public interface OperateInfoTagListener {
		void onInfoTagClick(View v, String dataId);

		void onInfoTagLongClick(View v, String dataId);
	}

	private static final String SPECIAL_KEY = "#";

	private final LayoutInflater mInflater;
	private ArrayList<TagModel> mSpecialTags;
	private ArrayList<String> mKeyList = new ArrayList<String>();
	private ArrayList<ArrayList<TagModel>> mValueList = new ArrayList<ArrayList<TagModel>>();
	private OperateInfoTagListener mListener;

	/** specialTags: the "#" group. */
	public InfoTagAdapter(Context context, ArrayList<TagModel> specialTags) {
		mInflater = LayoutInflater.from(context);
		// This group is replaced by the next setData.
		mSpecialTags = specialTags == null ? new ArrayList<TagModel>() : specialTags;
	}

	/**
	 * keyList and valueList are the letter groups in display order; the "#" group is taken from
	 * data (none when data has no "#" key).
	 */
	public void setData(TreeMap<String, ArrayList<TagModel>> data, ArrayList<String> keyList,
						ArrayList<ArrayList<TagModel>> valueList) {
		// keyList and valueList are matched by index, so valueList needs an entry for every key.
		mKeyList = keyList == null ? new ArrayList<String>() : keyList;
		mValueList = valueList == null ? new ArrayList<ArrayList<TagModel>>() : valueList;
		ArrayList<TagModel> special = data == null ? null : data.get(SPECIAL_KEY);
		// Nothing is notified here; the list redraws only when the caller calls
		// notifyDataSetChanged.
		mSpecialTags = special == null ? new ArrayList<TagModel>() : special;
	}

	public void setOnOperateInfoTagListener(OperateInfoTagListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		// For example, 3 letter keys plus any "#" tags make 4 rows. The "#" row is left out when
		// that group is empty.
		return mKeyList.size() + (mSpecialTags.isEmpty() ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		// Every position past the letter keys maps to the "#" group.
		return position < mKeyList.size() ? mValueList.get(position) : mSpecialTags;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_info_tag_group, parent, false);
		}
		TextView tvLetter = (TextView) convertView.findViewById(R.id.tv_info_tag_letter);
		LinearLayout items = (LinearLayout) convertView.findViewById(R.id.ll_info_tag_items);
		boolean letterRow = position < mKeyList.size();
		tvLetter.setText(letterRow ? mKeyList.get(position) : SPECIAL_KEY);
		ArrayList<TagModel> tags = letterRow ? mValueList.get(position) : mSpecialTags;

		// A recycled row still holds the tag views of another group, so they are removed before
		// this group's tags are added.
		items.removeAllViews();
		for (final TagModel tag : tags) {
			View tagView = mInflater.inflate(R.layout.item_info_tag_name, items, false);
			TextView tvName = (TextView) tagView.findViewById(R.id.tv_item_tag_name);
			tvName.setText(tag.tagName + "(" + tag.tagCount + ")");
			tagView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onInfoTagClick(v, tag.dataId);
					}
				}
			});
			tagView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onInfoTagLongClick(v, tag.dataId);
						return true;
					}
					// Without a listener the long click isn't consumed, so the normal click
					// handling still runs.
					return false;
				}
			});
			items.addView(tagView);
		}
		return convertView;
	}
}
