/*
 * Keeps mDataInfoList as the list the adapter shows. initData loads the notebooks on a worker
 * thread and posts them, with the default notebook's entry count, to the main handler, which
 * replaces the list. Pull-to-refresh, onRefreshMemoListener, onResume's reload flag and finished
 * deletes all lead back to initData. Taps, deletes and edits of locked notebooks go to the
 * password activity first. A delete confirmed there returns through the receiver registered in
 * onCreate, which deletes mOperateDataInfo.
 */
package com.weldario.app.note.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.note.adapter.NotebookAdapter;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.app.unit.view.rvtouchhelper.SimpleItemTouchHelperCallback;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;

import java.util.ArrayList;

/**
 * The diary tab of the home page: the user's notebooks in a grid, in the saved order, ending with
 * the "add notebook" item. A tap opens the notebook's notes (after the notebook password when the
 * notebook is locked); a long press starts the edit mode, where notebooks are dragged into a new
 * order, edited or deleted.
 */
public class MemoFragment extends BaseFragment {

	/** Notebook type of the diary notebooks (favorite folders are "favorite"). */
	private static final String NOTEBOOK_TYPE = "";
	/** The default notebook, whose belt shows its note count. */
	private static final String DEFAULT_NOTEBOOK_ID = "1010_1470585600000";
	/**
	 * The deletion this broadcast triggers acts on mOperateDataInfo, so that field must still hold
	 * the notebook chosen in OnItemDelete.
	 */
	private static final String ACTION_NOTEBOOK_DELETE = "com.weldario.app.MEMO_NOTEBOOK_DELETE";

	/**
	 * Main handler codes. PAGE_ON_RESUME and DELETE_OK both just reload.
	 */
	private static final int REFRESH_OK = 10047;
	private static final int PAGE_ON_RESUME = 1105;
	private static final int GET_ALL_DATA_INIT = 10113;
	private static final int DELETE_OK = 10114;

	public SwipeRefreshLayout swipeRefreshLayout;
	public NotebookAdapter mAdapter;

	private RecyclerView rv_container;
	private GridLayoutManager mLayoutManager;
	private ItemTouchHelper mItemTouchHelper;
	private FragmentActivity mActivity;
	/**
	 * Changed only on the main thread, in GET_ALL_DATA_INIT. Item positions from the adapter index
	 * into it.
	 */
	private ArrayList<BaseDataInfo> mDataInfoList = new ArrayList<>();
	/**
	 * The notebook picked in OnItemDelete. Both the dialog and the receiver delete whatever it
	 * holds at that moment.
	 */
	private BaseDataInfo mOperateDataInfo;
	/**
	 * Set by setFragment. When it is null, NotifyMainChangeUI falls back to the parent fragment.
	 */
	private MainFragment mainFragment;
	private OnRefreshListener onRefreshListener;
	private NotebookDeleteReceiver mDeleteReceiver;

	public interface OnRefreshListener {
		void onRefreshStart();
	}

	public void setFragment(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * A pull brought new data: the notebooks are loaded again.
	 */
	public void onRefreshMemoListener() {
		CommLog.e("Memofragment", "Memofragment接收到刷新了,更新笔记本页面的监听事件-----------------------");
		// Goes through the main handler, so the reload is started on the main thread whatever
		// thread calls this.
		sendMainHandlerMessage(PAGE_ON_RESUME, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// a locked notebook is deleted once its password has been entered (SetNotebookPassword type 4)
		mDeleteReceiver = new NotebookDeleteReceiver();
		// From API 33 a runtime receiver must declare whether it is exported. This one is not, so
		// only the app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			mActivity.registerReceiver(mDeleteReceiver, new IntentFilter(ACTION_NOTEBOOK_DELETE), Context.RECEIVER_NOT_EXPORTED);
		} else {
			mActivity.registerReceiver(mDeleteReceiver, new IntentFilter(ACTION_NOTEBOOK_DELETE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_memo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		rv_container = (RecyclerView) view.findViewById(R.id.rv_container);
		initListView();
		initListener();
		initData();
	}

	private void initListView() {
		// Returning true consumes the touch, so taps, long presses and drags are ignored while a
		// refresh runs.
		rv_container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// no touch reaches the notebooks while a refresh runs
				return swipeRefreshLayout.isRefreshing();
			}
		});
		rv_container.setHasFixedSize(true);
		// "main_style" 4: two columns of large covers; otherwise three columns of small ones
		int style = CommUtils.getPreferenceInt("main_style", 4) == 4 ? 4 : 9;
		mLayoutManager = new GridLayoutManager(mActivity, style == 4 ? 2 : 3);
		rv_container.setLayoutManager(mLayoutManager);
		mAdapter = new NotebookAdapter(mActivity, style);
		mAdapter.setOnItemListener(new NotebookItemListener());
		rv_container.setAdapter(mAdapter);
		// The touch helper drives drag reordering on the adapter; UpdateListRank saves the new
		// order.
		SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
		mItemTouchHelper = new ItemTouchHelper(callback);
		mItemTouchHelper.attachToRecyclerView(rv_container);
	}

	private void initListener() {
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The wait runs on a worker thread. REFRESH_OK stops the spinner and reloads on
				// the main thread, while onRefreshStart is called from the worker thread.
				AsyncTaskUtils.execute(new Runnable() {
					@Override
					public void run() {
						// the spinner shows for 1.5 s; the home page then pulls and syncs
						SystemClock.sleep(1500);
						sendMainHandlerMessage(REFRESH_OK, null);
						if (onRefreshListener != null) {
							onRefreshListener.onRefreshStart();
						}
					}
				});
			}
		});
	}

	private void initData() {
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// With no stored user, nothing loads and the current list stays.
				if (UserManager.getInstance().getUserInfo() == null) {
					return;
				}
				// the main notebook always exists (made with the default cover on first use)
				NotebookManager.getMainNoteBook();
				// The callback's first value must be the notebook list. It is posted as obj, with
				// the default notebook's entry count in arg1.
				NotebookManager.asyncGetNotebookListNew(NOTEBOOK_TYPE, new ICallBack() {
					@Override
					public void onSuccess(Object... msg) {
						ArrayList<?> list = (ArrayList<?>) msg[0];
						checkBubble(list.size());
						Message message = mainHandler.obtainMessage(GET_ALL_DATA_INIT, list);
						message.arg1 = DataManager.getDataCountByNotebookId(DEFAULT_NOTEBOOK_ID);
						mainHandler.sendMessage(message);
					}

					@Override
					public void onFailed(Object... msg) {
					}
				});
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			case REFRESH_OK:
				swipeRefreshLayout.setRefreshing(false);
				initData();
				break;
			case PAGE_ON_RESUME:
			case DELETE_OK:
				initData();
				break;
			case GET_ALL_DATA_INIT:
				// the list the adapter holds changes here, on the main thread, and is shown at once
				mDataInfoList.clear();
				// Copied into the field's own list, so the adapter is handed the same list object
				// on every reload.
				mDataInfoList.addAll((ArrayList<BaseDataInfo>) msg.obj);
				mAdapter.setDataCount(msg.arg1);
				mAdapter.setDataInfo(mDataInfoList);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// a style picked in the notebook view setting since the grid was laid out is applied now
		int style = CommUtils.getPreferenceInt("main_style", 4) == 4 ? 4 : 9;
		int columns = style == 4 ? 2 : 3;
		// Only a change in column count rebuilds the grid. For example, moving from style 4 to
		// another value turns 2 columns into 3 and redraws every cell in the new style.
		if (mLayoutManager.getSpanCount() != columns) {
			mLayoutManager.setSpanCount(columns);
			mAdapter.setStyle(style);
			mAdapter.notifyDataSetChanged();
		}
		// The flag is reset before reloading, so one change causes one reload.
		// NotebookEditController raises it after a lock change.
		if (YinjiApplication.should_load_note_book_again) {
			YinjiApplication.should_load_note_book_again = false;
			sendMainHandlerMessage(PAGE_ON_RESUME, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered from the same activity it was registered on. An IllegalArgumentException
		// for a receiver that is not registered is caught and printed.
		if (mDeleteReceiver != null) {
			try {
				mActivity.unregisterReceiver(mDeleteReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mDeleteReceiver = null;
		}
	}

	@Override
	public void onSelected() {
	}

	/**
	 * With at least two notebooks and some notes, the home page shows its notebook guide bubble
	 * once.
	 */
	private void checkBubble(int notebookCount) {
		// Needs two or more notebooks, the notebookBubble_v2 preference still true (its default),
		// and at least one note. For example, a single notebook never triggers it.
		if (notebookCount >= 2 && CommUtils.getPreferenceBoolean("notebookBubble_v2", true)
				&& getNoteCount() > 0) {
			Intent intent = new Intent("com.weldario.app.SHOW_MIAN_BUBBLE");
			intent.putExtra("notebook", true);
			mActivity.sendBroadcast(intent);
		}
	}

	/** The count of the user's notes (category 1001). */
	private static int getNoteCount() {
		ArrayList<String> categories = new ArrayList<>();
		categories.add("1001");
		return DataManager.getDataCountByCategory(categories);
	}

	/** A locked notebook is opened, edited or deleted only after its password. */
	private boolean isLocked(BaseDataInfo dataInfo) {
		// A notebook counts as locked only while a notebook password exists, so one still flagged
		// locked after the password is cleared opens directly.
		return dataInfo instanceof NoteBookInfo && ((NoteBookInfo) dataInfo).isLocked
				&& NotebookManager.isPasswordSet();
	}

	/**
	 * The type is 3 for a tap, 4 for a delete and 5 for an edit. The notebook goes along as
	 * DataInfo.
	 */
	private void checkPassword(int type, BaseDataInfo dataInfo) {
		Intent intent = new Intent(mActivity, SetNotebookPasswordActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("channel", "fromMain");
		intent.putExtra("DataInfo", dataInfo);
		mActivity.startActivity(intent);
	}

	private void confirmDelete() {
		new AlertDialog.Builder(mActivity)
				.setTitle("删除笔记本？")
				.setMessage("笔记本中的笔记将移到回收站")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Deletes what mOperateDataInfo holds when the button is pressed, not a
						// copy taken when the dialog opened.
						deleteNotebook(mOperateDataInfo);
					}
				})
				.setNegativeButton(R.string.notebook_del_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setCancelable(true)
				.show();
	}

	/**
	 * Moves the notebook's notes to the trash, then removes the notebook.
	 */
	private void deleteNotebook(final BaseDataInfo dataInfo) {
		// A null notebook does nothing, for example a broadcast that arrives before any delete was
		// chosen.
		if (dataInfo == null) {
			return;
		}
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a worker thread. A notebook with entries is removed only in the
				// success callback of the move to the trash.
				ArrayList<String> ids = DataManager.getDataIdsByNoteBook(dataInfo.dataId);
				if (ids != null && !ids.isEmpty()) {
					TrashManager.asyncMoveToTrashBatch(ids, new ICallBack() {
						@Override
						public void onSuccess(Object... msg) {
							removeNotebook(dataInfo);
						}

						@Override
						public void onFailed(Object... msg) {
						}
					});
				} else {
					removeNotebook(dataInfo);
				}
			}
		});
	}

	/**
	 * Unlike NotebookEditController, this does not raise should_load_note_book_again, because this
	 * page reloads itself on DELETE_OK.
	 */
	private void removeNotebook(BaseDataInfo dataInfo) {
		NotebookManager.deleteNotebook(dataInfo.dataId);
		YinjiApplication.should_load_story_again = true;
		YinjiApplication.should_load_note_again = true;
		sendMainHandlerMessage(DELETE_OK, null);
	}

	private class NotebookItemListener implements NotebookAdapter.OnItemListener {

		@Override
		public void OnItemClick(View view, int pos) {
			// Positions outside mDataInfoList are ignored.
			if (pos < 0 || pos >= mDataInfoList.size()) {
				return;
			}
			BaseDataInfo dataInfo = mDataInfoList.get(pos);
			if (isLocked(dataInfo)) {
				checkPassword(3, dataInfo);
			} else {
				Intent intent = new Intent(mActivity, NoteListActivity.class);
				intent.putExtra("DataInfo", dataInfo);
				mActivity.startActivity(intent);
			}
		}

		@Override
		public void OnItemDelete(View view, int pos) {
			if (pos < 0 || pos >= mDataInfoList.size()) {
				return;
			}
			mOperateDataInfo = mDataInfoList.get(pos);
			// This cast has no check, so every entry in the list must be a NoteBookInfo.
			NoteBookInfo bookInfo = (NoteBookInfo) mOperateDataInfo;
			// The main notebook (isMain 1) and the default notebook can't be deleted, even when
			// locked.
			if (bookInfo.isMain == 1 || DEFAULT_NOTEBOOK_ID.equals(bookInfo.dataId)) {
				ToastUtil.makeText(mActivity, R.string.def_collect_not_allow_del);
			} else if (isLocked(bookInfo)) {
				checkPassword(4, bookInfo);
			} else {
				confirmDelete();
			}
		}

		@Override
		public void OnItemEdit(View view, BaseDataInfo baseDataInfo) {
			if (isLocked(baseDataInfo)) {
				checkPassword(5, baseDataInfo);
			} else {
				Intent intent = new Intent(mActivity, NotebookActivity.class);
				intent.putExtra("DataInfo", baseDataInfo);
				intent.putExtra("isNew", false);
				intent.putExtra("nType", NOTEBOOK_TYPE);
				mActivity.startActivity(intent);
			}
		}

		@Override
		public void UpdateListRank() {
			// null until a notebook has really moved
			ArrayList<String> ids = mAdapter.getConvertedList();
			if (ids != null) {
				// The async update gets a copy of the ids rather than the adapter's list.
				NotebookManager.asyncUpdateNotebookOrder(NOTEBOOK_TYPE, new ArrayList<String>(ids));
			}
		}

		@Override
		public void NotifyMainChangeUI(boolean isOn) {
			// Prefers the fragment given to setFragment, then the parent fragment if it is a
			// MainFragment. With neither, the edit bar is left unchanged.
			MainFragment home = mainFragment;
			if (home == null && getParentFragment() instanceof MainFragment) {
				home = (MainFragment) getParentFragment();
			}
			if (home != null) {
				home.setEditingTopUI(isOn);
			}
		}
	}

	/** Deletes the notebook chosen for deletion once its password has been entered. */
	private class NotebookDeleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast of this action deletes mOperateDataInfo; the intent's extras are not
			// read.
			deleteNotebook(mOperateDataInfo);
		}
	}
}
