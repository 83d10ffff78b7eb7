/*
 * Builds the two levels of the recycle bin list from parallel lists. setAdapterData supplies a
 * list of group keys and, at each index, the items for that key. Group rows show a display name
 * and a child count. Child rows show a title that falls back to the content, a time taken from the
 * edit time or else the creation time, and the selection state stored in the TrashModel.
 */
package com.weldario.app.unit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.weldario.app.unit.entity.TrashModel;
import com.weldario.app.unit.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;

import java.util.ArrayList;

/**
 * The recycle bin list: one group per kind ("memo", "note", "remind") with its deleted items,
 * each showing its title, its time and whether it is selected. Selection is toggled by the
 * controller's child click listener, so the check box itself takes no clicks.
 */
public class RecycleBinAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater mInflater;
	private ArrayList<String> mGroup = new ArrayList<String>();
	private ArrayList<ArrayList<TrashModel>> mChild = new ArrayList<ArrayList<TrashModel>>();

	public RecycleBinAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/** group.get(i) names the kind of the items in child.get(i). */
	public void setAdapterData(ArrayList<String> group, ArrayList<ArrayList<TrashModel>> child) {
		// Both lists are kept by reference. child must have an entry for every index of group, or
		// getChildrenCount throws IndexOutOfBoundsException.
		mGroup = group;
		mChild = child;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroup.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChild.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mGroup.get(groupPosition);
	}

	@Override
	public TrashModel getChild(int groupPosition, int childPosition) {
		return mChild.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so hasStableIds returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_recycle_bin_group, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.tv_recycle_group_title);
		// For example, key "memo" with three children shows its display name followed by the count
		// 3 in full-width brackets.
		title.setText(groupName(mGroup.get(groupPosition)) + "（" + getChildrenCount(groupPosition) + "）");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_recycle_bin_child, parent, false);
		}
		TrashModel model = getChild(groupPosition, childPosition);
		DataInfo info = model.dataInfo;
		TextView title = (TextView) convertView.findViewById(R.id.tv_recycle_child_title);
		TextView time = (TextView) convertView.findViewById(R.id.tv_recycle_child_time);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.cb_recycle_child_select);
		title.setText(titleOf(info));
		// editTime wins when it is positive. Otherwise createTime is used, and if both are 0 or
		// less the time text is left empty.
		long when = info.editTime > 0 ? info.editTime : info.createTime;
		time.setText(when > 0 ? CommUtils.formatDate(when, "yyyy-MM-dd HH:mm") : "");
		// The check state is set on every bind, because a recycled row still carries the state of
		// whatever it showed before.
		check.setChecked(model.isSelected);
		return convertView;
	}

	private static String groupName(String key) {
		if ("memo".equals(key)) {
			return "便签";
		} else if ("note".equals(key)) {
			return "日记";
		} else if ("remind".equals(key)) {
			return "提醒";
		}
		// Keys other than the three known ones are shown exactly as given.
		return key;
	}

	private static String titleOf(DataInfo info) {
		// Whitespace-only titles count as empty. The trimmed content is shown instead, and when
		// that is empty too, a fixed placeholder appears.
		if (info.dataTitle != null && !info.dataTitle.trim().isEmpty()) {
			return info.dataTitle.trim();
		}
		if (info.dataContent != null && !info.dataContent.trim().isEmpty()) {
			return info.dataContent.trim();
		}
		return "无标题";
	}
}
