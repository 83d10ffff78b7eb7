/*
 * Lets the user pick tags for a note, a collected item or a batch of items, then returns or stores
 * the choice. onCreate reads the launch extras. initData then seeds the selected list mVals and
 * its snapshot startList, and fetches the available tags asynchronously. The result comes back on
 * the main handler, fills mVals2 and redraws the chip layout. Chips and the TagsEditText are kept
 * in step: a chip tap toggles mVals and rewrites the editor, and an editor change replaces mVals
 * and redraws the chips. On save, text still in the editor is merged in, and a changed list is
 * returned to the caller or written through TagManager.
 */
package com.weldario.app.note.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.TagsEditText;
import com.weldario.app.unit.view.flowlayout.FlowLayout;
import com.weldario.app.unit.view.flowlayout.TagAdapter;
import com.weldario.app.unit.view.flowlayout.TagFlowLayout;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DataTagInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class InfoAddTagActivity extends BaseActivity implements View.OnClickListener, TagsEditText.TagsEditListener {
	/**
	 * Result code passed to setResult in edit mode, with the chosen names under the tagNames
	 * extra.
	 */
	public static final int GET_TAGS = 1002;// 设置成功标签
	/**
	 * Handler message what that carries the fetched tag list from the callback onto the main
	 * thread.
	 */
	public static final int GET_TAG_SUCCESS = 1003;
	private BaseDataInfo mDataInfo;
	private boolean isFromCollect;
	private TextView tv_tag_save;
	private TextView tv_tag_tip;
	private TagFlowLayout flowLayout2;
	private TagsEditText mTagsEditText;
	/**
	 * Currently selected tags; the editor content and the chip highlighting both mirror this list.
	 */
	private ArrayList<String> mVals = new ArrayList<String>();// 标签
	/**
	 * Must stay declared above adapter2, because adapter2's field initializer hands this list to
	 * the adapter while fields are being set up.
	 */
	private ArrayList<String> mVals2 = new ArrayList<String>();// 已有标签
	private LayoutInflater mInflater;
	private ArrayList<DataTagInfo> dataTagInfoList = new ArrayList<>();
	private LinearLayout ll_add_tags;

	// 标签编辑或是添加
	private boolean isEdit = false;
	private boolean more = false;
	private ArrayList<String> ids = new ArrayList<>();
	/**
	 * Copy of mVals taken in initData before any user change, compared on save to skip an
	 * unchanged list.
	 */
	private ArrayList<String> startList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is chosen before setContentView so the inflated layout picks up its
		// attributes.
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.act_info_add_tag);
		mInflater = LayoutInflater.from(this);
		isEdit = getIntent().getBooleanExtra("isEdit", false);
		more = getIntent().getBooleanExtra("more", false);
		String from = getIntent().getStringExtra("from");
		if ("collect".equals(from)) {
			isFromCollect = true;
		}
		// Target ids are read only in batch mode; without the more flag the ids extra is ignored.
		if (more) {
			ids.addAll(getIntent().getStringArrayListExtra("ids"));
		}
		mDataInfo = (BaseDataInfo) getIntent().getSerializableExtra("basedatainfo");
		initView();
		initListener();
		initData();
	}

	/**
	 * 获取所有标签
	 */
	private void initData() {
		// Edit mode takes the current tags from the tags extra, otherwise they come from the
		// passed item; with neither, the selection starts empty.
		if (isEdit) {
			mVals.addAll((ArrayList<String>) getIntent().getSerializableExtra("tags"));
		} else {
			if (mDataInfo != null) {
				mVals.addAll(mDataInfo.dataTags);
			}
		}
		startList.addAll(mVals);
		ArrayList<String> groupIDS = new ArrayList<>();
		if (isFromCollect) {
			groupIDS.add("1006");
		} else {
			groupIDS.add("1001");
		}
		// needSecret is true only when no notebook password is set.
		Boolean needSecret = !NotebookManager.isPasswordSet();
		TagManager.asyncGetAllSearchGroupTag(groupIDS, needSecret, new ICallBack() {
			@Override public void onSuccess(Object... msg) {
				// Only msg[0] is forwarded, and processMainHandleMessage casts it to a list of
				// DataTagInfo; a failure posts nothing, so the chip area stays empty.
				sendMainHandlerMessage(GET_TAG_SUCCESS, msg[0]);
			}
			@Override public void onFailed(Object... msg) { }
		});
	}

	private void initView() {
		tv_tag_save = (TextView) findViewById(R.id.tv_tag_save);
		tv_tag_tip = (TextView) findViewById(R.id.tv_tag_tip);
		flowLayout2 = (TagFlowLayout) findViewById(R.id.flowLayout2);
		mTagsEditText = (TagsEditText) findViewById(R.id.tagsEditText);
		ll_add_tags = (LinearLayout) findViewById(R.id.ll_add_tags);
	}

	private void initListener() {
		tv_tag_save.setOnClickListener(this);
		mTagsEditText.setTagsListener(this);
		mTagsEditText.setTagsWithSpacesEnabled(true);
		findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				finish();			}
		});
		flowLayout2.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
			@Override
			public boolean onTagClick(View view, int position, FlowLayout parent) {
				// Returning true marks the tap as handled by this listener.
				changeTag2(position);
				return true;
			}
		});
	}

	/**
	 * Builds one chip per available tag; chips whose text is in mVals get the selected background
	 * and color, the rest keep the layout defaults. mInflater is read only when a chip is built,
	 * so getView relies on onCreate having set it.
	 */
	private TagAdapter<String> adapter2 = new TagAdapter<String>(mVals2) {
		@Override
		public View getView(FlowLayout parent, int position, String s) {
			TextView tv = (TextView) mInflater.inflate(R.layout.tag_textview_one, flowLayout2, false);
			tv.setText(s);
			if (mVals.contains(s)) {
				tv.setBackgroundResource(R.drawable.btn_add_tag_bg_two);
				tv.setTextColor(getResources().getColor(R.color.light_cyan));
			}
			return tv;
		}
	};

	/**
	 * @param position 点击标签
	 */
	private void changeTag2(int position) {
		String tag = mVals2.get(position);
		// Toggles membership, e.g. with mVals [a] a tap on b gives [a, b] and a second tap on b
		// gives [a] again.
		if (mVals.contains(tag)) {
			mVals.remove(tag);
		} else {
			mVals.add(tag);
		}
		int size = mVals.size();
		// The editor is rewritten from the whole list rather than patched, and setAdapter redraws
		// every chip so the highlight follows the new selection.
		mTagsEditText.setTags(mVals.toArray(new String[size]));// 底部编辑框使用
		flowLayout2.setAdapter(adapter2);
	}

	@Override
	public void onTagsChanged(Collection<String> tags) {
		Log.e("tags", Arrays.toString(tags.toArray()));
		// The editor's collection replaces the selection wholesale, so a tag removed in the editor
		// loses its chip highlight on the redraw.
		mVals.clear();
		mVals.addAll(tags);
		tv_tag_tip.setVisibility(View.GONE);
		flowLayout2.setAdapter(adapter2);
	}

	@Override
	public void onEditingFinished() { }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_tag_save) {
			// setTag runs first so words typed but not yet turned into tags count in both the
			// comparison and the saved list.
			setTag();
			//判断数据是否发生了变化
			if(equlsList(startList,mVals)){
				//没发生变化直接退出本页面
				finish();
			}else{
				saveTag();
			}
		}
	}

	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
		case GET_TAG_SUCCESS:
			dataTagInfoList.clear();
			// Fetched names are appended to mVals2, and entries with an empty name get no chip.
			dataTagInfoList.addAll((ArrayList<DataTagInfo>) msg.obj);
			for (DataTagInfo dataTagInfo : dataTagInfoList) {
				if (!dataTagInfo.tag_name.isEmpty()) {
					mVals2.add(dataTagInfo.tag_name);
				}
			}
			// The editor is filled here, after the fetch, and only when there is a preselection.
			if (mVals.size() > 0) {
				mTagsEditText.setTags(mVals.toArray(new String[mVals.size()]));
			}
			flowLayout2.setAdapter(adapter2);
			// The tip shows only when nothing is selected and nothing is available to choose.
			if ((mVals.size() == 0 && mVals2.size() == 0)) {// 空状态
				tv_tag_tip.setVisibility(View.VISIBLE);
			} else {
				tv_tag_tip.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void setTag() {
		// Splits the raw editor text on single spaces and appends each new word, e.g. "a  b"
		// splits into a, an empty piece and b; the empty piece is skipped, and an a already in
		// mVals is not added twice.
		String tags = mTagsEditText.getText().toString();
		if (!tags.isEmpty()) {
			String[] tagArray = tags.split(" ");
			for (String tag : tagArray) {
				if (!tag.isEmpty() && !mVals.contains(tag)) {
					mVals.add(tag);
				}
			}
		}
	}

	private void saveTag() {
		// A known item or edit mode saves; batch mode without an item saves only with at least one
		// tag; any other case just closes the screen.
		if (mDataInfo != null && (mVals.size() >= 0)) {
			save();
		} else if (isEdit && (mVals.size() >= 0)) {
			save();
		} else if (more && mDataInfo == null && (mVals.size() > 0)) {
			save();
		} else {
			finish();
		}
	}

	/**
	 * 提交标签
	 */
	private void save() {
		// 跳转页面添加
		if (isEdit) {
			// Edit mode stores nothing itself and hands the list back to the caller.
			Intent intent = new Intent();
			intent.putExtra("tagNames", mVals);
			setResult(GET_TAGS, intent);
		} else {// notviewFragment页面调用时添加
			if (more) {
				// Batch mode applies mVals to every id in ids; the callback ignores both outcomes,
				// so the success toast shows either way.
				TagManager.asyncAddDataTagBatch(ids, mVals, new ICallBack() {
					@Override public void onSuccess(Object... msg) { }
					@Override public void onFailed(Object... msg) { }
				});
			} else {
				// Single item: updated by mDataInfo.dataId with the full current list.
				TagManager.updateDataTag(mDataInfo.dataId, mVals);
			}
			// Both non-edit paths set this static flag; the two reload flags below are set on
			// every path.
			NoteViewFragmentActivity.SHOULD_GET_NOTE_AGIN = true;
		}
		YinjiApplication.should_load_note_again = true;
		YinjiApplication.should_load_collect_again = true;
		CommUtils.showToast("标签设置成功");
		finish();
	}

	/**
	 * 比较两个集合里的字符串是否完全相同
	 */
	private boolean equlsList(ArrayList aList,ArrayList bList){
		// A null list or a size mismatch returns false at once.
		if(aList==null || bList==null || aList.size()!=bList.size()){
			return false;
		}
		// retainAll removes from aList, in place, each element absent from bList; if the size
		// still matches, every element was found, e.g. [a, b] against [b, c] keeps [b], and 1
		// against 2 gives false.
		aList.retainAll(bList);
		if(aList.size()==bList.size()){
			return true;
		}
		return false;
	}
}
