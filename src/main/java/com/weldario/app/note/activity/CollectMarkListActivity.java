/*
 * Lists the comments written on one collected page and opens the tapped one. onCreate reads the
 * page id, wires the back button and the list, then calls loadData, which asks MarkDataManager for
 * the page's entries in the background. The callback posts the result to the main handler, and
 * processMainHandleMessage passes it to showList, which refills the adapter and shows or hides the
 * empty text. The public static flag is consumed in onResume to reload the list exactly once.
 */
package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.manager.MarkDataManager;

import org.json.JSONObject;
import org.jsoup.Jsoup;

import java.util.ArrayList;

/**
 * The comments (摘记) written on one collected page (extra "dataId"), oldest first; a tap opens
 * the comment.
 */
public class CollectMarkListActivity extends BaseActivity {

	/** Set when a comment was saved or deleted: the list reloads when it shows again. */
	public static boolean shoud_load_agin_mark_list = false;

	/**
	 * Message code that carries the loaded list from the data callback to
	 * processMainHandleMessage.
	 */
	private static final int GET_MARK_LIST_SUCCESS = 10301;

	private String dataId;
	private ListView lv_mark_list;
	private TextView tv_mark_no_data;
	/**
	 * The adapter's marks list is the only data the rows read; showList refills it in place rather
	 * than replacing the adapter.
	 */
	private final MarkListAdapter adapter = new MarkListAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(NightModeToggle.getCurrentSystemTheme());
		setContentView(R.layout.act_collect_mark_list);
		// Null when the extra is missing; loadData then shows the empty state without querying.
		dataId = getIntent().getStringExtra("dataId");
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_mark_no_data = (TextView) findViewById(R.id.tv_mark_no_data);
		lv_mark_list = (ListView) findViewById(R.id.lv_mark_list);
		lv_mark_list.setAdapter(adapter);
		lv_mark_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(CollectMarkListActivity.this, MarkViewActivity.class);
				// The tapped comment object itself goes to MarkViewActivity under the key
				// "markinfo".
				intent.putExtra("markinfo", adapter.getItem(position));
				startActivity(intent);
			}
		});
		// The first load happens here; onResume reloads only while the flag is set, so an ordinary
		// return to this screen keeps the list as it is.
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (shoud_load_agin_mark_list) {
			// Cleared before loading, so one change causes exactly one reload.
			shoud_load_agin_mark_list = false;
			loadData();
		}
	}

	private void loadData() {
		// Without a page id there is nothing to query, and the empty list makes the no-data text
		// visible.
		if (dataId == null) {
			showList(new ArrayList<BaseDataInfo>());
			return;
		}
		MarkDataManager.asyncGetMarkDataListByContentId(new ICallBackManager() {
			@Override
			public void onSuccess(Object... results) {
				// Views are updated only from the main handler, so the result is posted there.
				// results[0] is taken as the list; a callback with no results would throw here.
				sendMainHandlerMessage(GET_MARK_LIST_SUCCESS, results[0]);
			}
		}, dataId);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		if (msg.what == GET_MARK_LIST_SUCCESS) {
			// Unchecked cast: this message code is sent only with the list from loadData's
			// callback.
			showList((ArrayList<BaseDataInfo>) msg.obj);
		}
	}

	private void showList(ArrayList<BaseDataInfo> list) {
		adapter.marks.clear();
		// Only MarkDataInfo entries become rows; any other BaseDataInfo in the result is dropped.
		// For example, a result of three entries, one of another type, gives two rows.
		for (BaseDataInfo info : list) {
			if (info instanceof MarkDataInfo) {
				adapter.marks.add((MarkDataInfo) info);
			}
		}
		adapter.notifyDataSetChanged();
		// The no-data text depends on what survived the filter, not on the raw result size.
		tv_mark_no_data.setVisibility(adapter.marks.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * The text of one element of a comment's content (the letter paper's JSON), without markup;
	 * empty when it is missing.
	 */
	private static String elementText(MarkDataInfo mark, String key) {
		try {
			// dataContent must be a JSON object whose key maps to an object with an HTML "value";
			// Jsoup keeps only the text, so {"k":{"value":"<p>a</p>"}} gives "a". Non-JSON or null
			// content throws and ends in the empty result.
			JSONObject element = new JSONObject(mark.dataContent).optJSONObject(key);
			if (element != null) {
				return Jsoup.parse(element.optString("value", "")).text();
			}
		} catch (Exception e) {
			// not a letter paper's content
		}
		return "";
	}

	private class MarkListAdapter extends BaseAdapter {
		final ArrayList<MarkDataInfo> marks = new ArrayList<MarkDataInfo>();

		@Override
		public int getCount() {
			return marks.size();
		}

		@Override
		public MarkDataInfo getItem(int position) {
			return marks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids change when the list is refilled.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CollectMarkListActivity.this).inflate(R.layout.item_collect_mark_list, parent, false);
			}
			MarkDataInfo mark = marks.get(position);
			// The content is parsed again on every getView call; an empty digest falls back to
			// dataTitle and empty thoughts to dataDescribe.
			String digest = elementText(mark, "yinji_templates_digest_content");
			String think = elementText(mark, "yinji_templates_think");
			((TextView) convertView.findViewById(R.id.tv_mark_digest)).setText(digest.isEmpty() ? mark.dataTitle : digest);
			((TextView) convertView.findViewById(R.id.tv_mark_think)).setText(think.isEmpty() ? mark.dataDescribe : think);
			((TextView) convertView.findViewById(R.id.tv_mark_time)).setText(CommUtils.formatDate(mark.createTime, "yyyy年M月d日 HH:mm"));
			return convertView;
		}
	}
}
