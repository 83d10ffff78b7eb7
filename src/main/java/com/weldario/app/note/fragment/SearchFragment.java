/*
 * Shows a search result list that is handed in whole, not loaded here. newInstance stores the kind
 * key in the arguments and keeps the list in a field. onCreate reads the key back, and
 * onViewCreated binds the list to an adapter that reads that same field. A tap goes through
 * openItem, which picks the viewer from the key and the item's class.
 */
package com.weldario.app.note.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.MarkViewActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.MarkDataInfo;

import java.util.ArrayList;

/**
 * One result page of the search screen: the hits of one kind ("notes", "collections" or "marks",
 * the keys of DataManager.asyncGetDataByKeyword). A note or collection opens in the note viewer,
 * which pages through the hits of this page; a mark opens in the mark viewer.
 */
public class SearchFragment extends BaseFragment {

	/**
	 * Bundle key under which newInstance stores the kind of hits and onCreate reads it back.
	 */
	private static final String ARG_KEY = "key";

	private String mKey;
	/** Held in the fragment, not in its arguments: a page can hold hundreds of whole notes. */
	private ArrayList<BaseDataInfo> mDataList = new ArrayList<BaseDataInfo>();

	/**
	 * The key goes into the arguments, but the list is kept by reference in the field. A null list
	 * leaves the empty default, so the adapter and openItem never see null.
	 */
	public static SearchFragment newInstance(String key, ArrayList<BaseDataInfo> list) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		fragment.setArguments(args);
		if (list != null) {
			fragment.mDataList = list;
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// With no arguments or no key, mKey becomes "" and matches no kind, so openItem then
		// decides by each item's class alone.
		mKey = args == null ? "" : args.getString(ARG_KEY, "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = (ListView) view.findViewById(R.id.lv_search_result);
		TextView emptyView = (TextView) view.findViewById(R.id.tv_search_empty);
		// The empty view takes the list's place while the adapter reports zero items.
		listView.setEmptyView(emptyView);
		listView.setAdapter(new SearchResultAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openItem(position);
			}
		});
	}

	private void openItem(int position) {
		// Ignores positions that fall outside the current list, so get() below can't throw.
		if (position < 0 || position >= mDataList.size()) {
			return;
		}
		BaseDataInfo dataInfo = mDataList.get(position);
		Intent intent;
		// Either test is enough: on a "notes" page, a MarkDataInfo hit still opens the mark
		// viewer, and on a "marks" page every hit does.
		if ("marks".equals(mKey) || dataInfo instanceof MarkDataInfo) {
			intent = new Intent(getActivity(), MarkViewActivity.class);
			intent.putExtra("markinfo", dataInfo);
		} else {
			// Gathers the ids of every hit in list order, so the note viewer can page to the
			// neighbours. With three hits and a tap on position 1, dataId equals ids.get(1).
			ArrayList<String> ids = new ArrayList<String>();
			for (BaseDataInfo info : mDataList) {
				ids.add(info.dataId);
			}
			intent = new Intent(getActivity(), NoteViewFragmentActivity.class);
			intent.putExtra("dataId", dataInfo.dataId);
			intent.putStringArrayListExtra("dataIds", ids);
		}
		startActivity(intent);
	}

	/**
	 * Nothing needs refreshing when this page becomes the current one.
	 */
	@Override
	public void onSelected() {
	}

	/**
	 * Reads mDataList directly, so a change to that list shows only once the list view redraws;
	 * getItemId is just the position.
	 */
	private class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as it is; a new row is inflated only when there is none
				// to reuse.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
			}
			BaseDataInfo info = mDataList.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.tv_search_title);
			TextView content = (TextView) convertView.findViewById(R.id.tv_search_content);
			TextView time = (TextView) convertView.findViewById(R.id.tv_search_time);
			// A null description becomes "", so the title lookup and the isEmpty checks below
			// never get null.
			String describe = info.dataDescribe == null ? "" : info.dataDescribe.trim();
			String titleText = CommUtils.getDateTitle(info.dataTitle, describe);
			// When getDateTitle yields an empty string, the placeholder title is shown instead.
			title.setText(titleText.isEmpty() ? "无标题" : titleText);
			// the description is shown under a real title, not twice
			boolean hasTitle = info.dataTitle != null && !info.dataTitle.trim().isEmpty();
			// A title of spaces alone counts as no title. With title "  " and description "abc",
			// the content line is cleared and hidden.
			content.setText(hasTitle ? describe : "");
			content.setVisibility(hasTitle && !describe.isEmpty() ? View.VISIBLE : View.GONE);
			// Renders createTime with this fixed pattern, year-month-day then 24-hour time.
			time.setText(CommUtils.formatDate(info.createTime, "yyyy年M月d日 HH:mm"));
			return convertView;
		}
	}
}
