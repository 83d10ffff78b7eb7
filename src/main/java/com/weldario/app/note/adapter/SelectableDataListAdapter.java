package com.weldario.app.note.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.weldario.mark.model.entity.BaseDataInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A one-column list of entries whose rows can be selected: selection is kept by position in
 * getIsSelected(), and the subclass draws each row.
 */
public abstract class SelectableDataListAdapter extends BaseAdapter {

	protected final Context mContext;
	protected final LayoutInflater mInflater;
	protected ArrayList<BaseDataInfo> dataInfos = new ArrayList<BaseDataInfo>();
	/**
	 * Keys are positions, not ids, so a selection stays with a place in the list. Reordering or
	 * removing entries shifts which entry it marks.
	 */
	protected final HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private final ArrayList<String> selectDataIds = new ArrayList<String>();

	protected SelectableDataListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The live map is returned; callers change it directly and the rows show it after
	 * notifyDataSetChanged.
	 */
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
			// Positions past the new size keep their old keys; only missing positions are added.
			if (!isSelected.containsKey(i)) {
				isSelected.put(i, false);
			}
		}
		notifyDataSetChanged();
	}

	/** Ids of the selected rows, in list order (a list owned by the adapter, rebuilt on each call). */
	public ArrayList<String> getSelectDataIds() {
		// The same list instance is returned every time, so a held reference changes on the next
		// call.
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
}
