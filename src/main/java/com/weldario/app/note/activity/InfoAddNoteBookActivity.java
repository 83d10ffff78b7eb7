/*
 * Picks a notebook, or a favorite folder when "from" is "collect", and then either returns the
 * choice or moves notes into it. onCreate reads the mode flags and works out the starting
 * notebook, and the selection starts there. Each onResume reloads the list through
 * NotebookManager, and the main handler refreshes the adapter with it. A tap only moves the check
 * mark. Save either returns "bookId" as the result in edit mode or moves the ids in one batch
 * call, then on success raises reload flags across the app and closes.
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
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.DbDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NotebookManager;

import java.util.ArrayList;

/**
 * Picks the notebook of one note ("basedatainfo"), of a batch of notes by id ("more" + "ids",
 * "bookId" being the notebook now shown), or, with "isEdit", for an editor that gets the choice
 * back as "bookId" (its current one comes in "bookId"). "from" "collect" lists the favorite
 * folders instead of the notebooks.
 */
public class InfoAddNoteBookActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes from the NotebookManager callbacks to processMainHandleMessage.
	 */
	private static final int GET_NOTEBOOKS_SUCCESS = 1101;
	private static final int MOVE_SUCCESS = 1102;
	private static final int MOVE_FAILED = 1103;

	private ListView lv_notebook_list;
	private TextView tv_notebook_tip;
	private NotebookListAdapter mAdapter;

	private BaseDataInfo mDataInfo;
	private boolean isEdit = false;
	private boolean more = false;
	private boolean isFromCollect = false;
	/**
	 * Filled only in batch mode ("more").
	 */
	private ArrayList<String> ids = new ArrayList<>();
	private ArrayList<NoteBookInfo> mNotebookList = new ArrayList<>();
	/** The notebook the notes are in when the screen opens; null when unknown or mixed. */
	private String mStartBookId;
	private String mSelectedBookId;
	/**
	 * Re-read on each list load; a row shows the lock only when its notebook is locked and a
	 * password is set.
	 */
	private boolean isPasswordSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_info_add_notebook);
		Intent intent = getIntent();
		isEdit = intent.getBooleanExtra("isEdit", false);
		more = intent.getBooleanExtra("more", false);
		isFromCollect = "collect".equals(intent.getStringExtra("from"));
		// Checked before addAll, which would throw on a missing list.
		if (more && intent.getStringArrayListExtra("ids") != null) {
			ids.addAll(intent.getStringArrayListExtra("ids"));
		}
		mDataInfo = (BaseDataInfo) intent.getSerializableExtra("basedatainfo");
		// In edit and batch mode the caller supplies the start notebook. For a single note it is
		// looked up in the database, and it stays null when the note has no stored record.
		if (isEdit || more) {
			mStartBookId = intent.getStringExtra("bookId");
		} else if (mDataInfo != null) {
			DbDataInfo dbDataInfo = DataManager.getDbDataInfoById(mDataInfo.dataId);
			if (dbDataInfo != null) {
				mStartBookId = dbDataInfo.notebookId;
			}
		}
		// The current notebook starts checked, so saving without a tap in edit mode returns the
		// same id.
		mSelectedBookId = mStartBookId;
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_notebook_title);
		tv_title.setText(isFromCollect ? "选择收藏本" : "选择笔记本");
		tv_notebook_tip = (TextView) findViewById(R.id.tv_notebook_tip);
		TextView tv_notebook_add = (TextView) findViewById(R.id.tv_notebook_add);
		tv_notebook_add.setText(isFromCollect ? "新建收藏本" : "新建笔记本");
		lv_notebook_list = (ListView) findViewById(R.id.lv_notebook_list);
		mAdapter = new NotebookListAdapter();
		lv_notebook_list.setAdapter(mAdapter);
		lv_notebook_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the selection changes here; nothing is written until the save button.
				mSelectedBookId = mNotebookList.get(position).dataId;
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.tv_back).setOnClickListener(this);
		findViewById(R.id.tv_notebook_save).setOnClickListener(this);
		tv_notebook_add.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// loaded on every return, so a notebook created meanwhile shows up
		NotebookManager.asyncGetNotebookListNew(isFromCollect ? "favorite" : "", new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(GET_NOTEBOOKS_SUCCESS, msg[0]);
			}

			@Override
			public void onFailed(Object... msg) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_back) {
			finish();
		} else if (id == R.id.tv_notebook_add) {
			// The new notebook appears on return because onResume reloads the list.
			Intent intent = new Intent(this, NotebookActivity.class);
			intent.putExtra("isNew", true);
			intent.putExtra("nType", isFromCollect ? "favorite" : "");
			startActivity(intent);
		} else if (id == R.id.tv_notebook_save) {
			save();
		}
	}

	private void save() {
		// With nothing selected (for example an unknown start and no tap) the screen shows a toast
		// and stays open.
		if (mSelectedBookId == null || mSelectedBookId.isEmpty()) {
			CommUtils.showToast(isFromCollect ? "请选择收藏本" : "请选择笔记本");
			return;
		}
		// Edit mode moves nothing; the caller gets RESULT_OK with the chosen "bookId".
		if (isEdit) {
			Intent data = new Intent();
			data.putExtra("bookId", mSelectedBookId);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		ArrayList<String> moveIds = new ArrayList<>();
		// Batch mode moves every id without comparing against the start notebook.
		if (more) {
			moveIds.addAll(ids);
		} else if (mDataInfo != null) {
			// A single note already in the chosen notebook needs no call: with start "b1",
			// choosing "b1" just closes, while choosing "b2" moves it.
			if (mSelectedBookId.equals(mStartBookId)) {
				// already there
				finish();
				return;
			}
			moveIds.add(mDataInfo.dataId);
		}
		// Reached when batch mode has no ids, or when no note came in outside batch and edit mode.
		if (moveIds.isEmpty()) {
			finish();
			return;
		}
		// Both outcomes are posted to the main handler, since they may update views and finish the
		// screen.
		NotebookManager.asyncMoveDataToNotebookBatch(moveIds, mSelectedBookId, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(MOVE_SUCCESS, null);
			}

			@Override
			public void onFailed(Object... msg) {
				sendMainHandlerMessage(MOVE_FAILED, null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case GET_NOTEBOOKS_SUCCESS:
				mNotebookList.clear();
				// Unchecked cast of the list from the load callback; the old list is cleared
				// first, so a reload replaces it rather than adding to it.
				mNotebookList.addAll((ArrayList<NoteBookInfo>) msg.obj);
				isPasswordSet = NotebookManager.isPasswordSet();
				mAdapter.notifyDataSetChanged();
				// The tip appears only when the loaded list is empty.
				tv_notebook_tip.setVisibility(mNotebookList.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case MOVE_SUCCESS:
				// the viewer, the lists and the notebook counts show the new notebook
				NoteViewFragmentActivity.SHOULD_GET_NOTE_AGIN = true;
				NoteViewFragmentActivity.SHOULD_GET_NOTE_BOOK = true;
				YinjiApplication.should_load_note_again = true;
				YinjiApplication.should_load_collect_again = true;
				YinjiApplication.should_load_note_book_again = true;
				YinjiApplication.should_load_collect_book_again = true;
				CommUtils.showToast(isFromCollect ? "已移到收藏本" : "已移到笔记本");
				finish();
				break;
			case MOVE_FAILED:
				// On failure the screen stays open, so the user can retry or pick another
				// notebook.
				CommUtils.showToast("操作失败");
				break;
		}
	}

	private class NotebookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mNotebookList.size();
		}

		@Override
		public Object getItem(int position) {
			return mNotebookList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(InfoAddNoteBookActivity.this)
						.inflate(R.layout.item_info_add_notebook, parent, false);
			}
			NoteBookInfo info = mNotebookList.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.tv_notebook_name);
			TextView checked = (TextView) convertView.findViewById(R.id.tv_notebook_checked);
			TextView locked = (TextView) convertView.findViewById(R.id.tv_notebook_locked);
			name.setText(info.bookname);
			// INVISIBLE rather than GONE keeps the check mark's space in the row.
			checked.setVisibility(info.dataId.equals(mSelectedBookId) ? View.VISIBLE : View.INVISIBLE);
			locked.setVisibility(info.isLocked && isPasswordSet ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
