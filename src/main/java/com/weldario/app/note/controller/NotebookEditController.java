/*
 * Extends the add-notebook controller so the same NotebookActivity screen edits an existing
 * notebook. initView fills the name field and cover selection from mBookInfo. showRows keeps the
 * lock, password and delete rows in step with the notebook password state. onClick handles those
 * rows before falling back to the parent. Locking may leave the screen for the password activity;
 * pendingLock carries that request across, and onResume finishes it. Saving and deleting run on a
 * worker thread and report back through the main handler, where DELETE_SUCCESS closes the screen.
 */
package com.weldario.app.note.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.SetNotebookPasswordActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.mark.model.manager.UserManager;

import java.util.ArrayList;

/**
 * Edits the notebook passed as "DataInfo" on NotebookActivity: its name and cover (as when it is
 * created), its lock, and deletes it. A notebook is locked with the notebook password (set first
 * when there is none); the password is changed through its check, and a forgotten one is cleared
 * with the account's password. The default notebooks keep their names and can't be deleted.
 */
public class NotebookEditController extends NotebookAddController {

	/**
	 * Main handler code sent by removeNotebook from a worker thread. The parent's
	 * processMainHandleMessage also sees every message, so the code must differ from the parent's
	 * codes, such as SAVE_SUCCESS.
	 */
	private static final int DELETE_SUCCESS = 1311;
	/**
	 * isDefault compares dataId against both of these ids. A match disables renaming and hides the
	 * delete row.
	 */
	private static final String DEFAULT_NOTEBOOK_ID = "1010_1470585600000";
	private static final String DEFAULT_FAVORITE_ID = "1010_1470585600008";

	/**
	 * The notebook being edited, read from the activity in initView. When it is null, initView
	 * stops after setting the title, and onClick, onResume and save do nothing.
	 */
	private NoteBookInfo mBookInfo;
	/** The password screen was opened to lock this notebook: it is locked once a password exists. */
	private boolean pendingLock;

	public NotebookEditController(NotebookActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		super.initView();
		// This cast has no type check, so the activity's mDataInfo must be a NoteBookInfo or null
		// for this controller.
		mBookInfo = (NoteBookInfo) mActivity.mDataInfo;
		mActivity.tv_page_title.setText(isFavorite() ? "编辑收藏本" : "编辑笔记本");
		if (mBookInfo == null) {
			return;
		}
		mActivity.et_notebook_name.setText(mBookInfo.bookname);
		// Moves the cursor to the end of the name.
		mActivity.et_notebook_name.setSelection(mActivity.et_notebook_name.getText().length());
		if (isDefault()) {
			mActivity.et_notebook_name.setEnabled(false);
		}
		// NotebookActivity puts the notebook's own cover first
		for (int i = 0; i < mActivity.mDiaryCoverList.size(); i++) {
			// Selects only the cover whose file name matches the notebook's cover file; an entry
			// with no file is never selected. This reads mBookInfo.coverInfo.fileInfo, so both
			// must be non-null here.
			mActivity.mDiaryCoverList.get(i).isSelect = mActivity.mDiaryCoverList.get(i).file != null
					&& mActivity.mDiaryCoverList.get(i).file.getName().equals(mBookInfo.coverInfo.fileInfo.filename);
		}
		// The adapter may not be attached yet. When it is, it redraws the new selection.
		if (mActivity.RvCoverContainer.getAdapter() != null) {
			mActivity.RvCoverContainer.getAdapter().notifyDataSetChanged();
		}
		showRows();
	}

	@Override
	protected void initEventListener() {
		super.initEventListener();
		// onClick handles these four rows itself and passes every other view to the parent.
		mActivity.ll_add_password.setOnClickListener(this);
		mActivity.ll_forgot_password.setOnClickListener(this);
		mActivity.ll_change_password.setOnClickListener(this);
		mActivity.ll_del_notebook.setOnClickListener(this);
	}

	private boolean isDefault() {
		// The match is by dataId only, so a renamed default notebook is still recognised.
		return DEFAULT_NOTEBOOK_ID.equals(mBookInfo.dataId) || DEFAULT_FAVORITE_ID.equals(mBookInfo.dataId);
	}

	/** The lock rows (notebooks only, not favorite folders) and the delete row. */
	private void showRows() {
		// Example: for a favorite folder canLock is false, so passwordSet is false too, and the
		// lock, change and forgot rows are all hidden.
		boolean canLock = !isFavorite();
		boolean passwordSet = canLock && NotebookManager.isPasswordSet();
		mActivity.ll_add_password.setVisibility(canLock ? View.VISIBLE : View.GONE);
		// The row reads as unlock only when a password exists and the notebook is locked. A
		// notebook still flagged locked after the password is cleared reads as lock again.
		setRowText(mActivity.ll_add_password, passwordSet && mBookInfo.isLocked ? "取消加密" : "加密此笔记本");
		mActivity.ll_change_password.setVisibility(passwordSet ? View.VISIBLE : View.GONE);
		mActivity.ll_forgot_password.setVisibility(passwordSet ? View.VISIBLE : View.GONE);
		// Deletion is offered unless the notebook is a default one or is marked main (isMain 1).
		boolean canDelete = !isDefault() && mBookInfo.isMain != 1;
		mActivity.ll_del_notebook.setVisibility(canDelete ? View.VISIBLE : View.GONE);
		setRowText(mActivity.ll_del_notebook, isFavorite() ? "删除收藏本" : "删除笔记本");
	}

	/** Sets the label of a row: its first text. */
	private static boolean setRowText(View row, String text) {
		if (row instanceof TextView) {
			((TextView) row).setText(text);
			return true;
		}
		if (row instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) row;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (setRowText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (mBookInfo == null) {
			return;
		}
		if (v == mActivity.ll_add_password) {
			toggleLock();
		} else if (v == mActivity.ll_change_password) {
			// the password is changed after it has been checked
			openPassword(3);
		} else if (v == mActivity.ll_forgot_password) {
			showForgotPasswordDialog();
		} else if (v == mActivity.ll_del_notebook) {
			confirmDelete();
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Opens the password activity on the fromAccount channel. Type 1 is used when no password is
	 * set yet, and type 3 for the change row.
	 */
	private void openPassword(int type) {
		Intent intent = new Intent(mActivity, SetNotebookPasswordActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("channel", "fromAccount");
		mActivity.startActivity(intent);
	}

	private void toggleLock() {
		// Without a notebook password, one must be set before anything can be locked.
		if (!NotebookManager.isPasswordSet()) {
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			// Refused when no user is stored, or when the user id equals the device id, which this
			// code treats as not logged in.
			if (userInfo == null || userInfo.userid.equals(CommUtils.getDeviceId())) {
				CommUtils.showToast("登录后才能加密笔记本");
				return;
			}
			// Set before leaving the screen, so onResume knows to lock the notebook once the
			// password screen returns.
			pendingLock = true;
			openPassword(1);
			return;
		}
		// With a password set, the row toggles: a locked notebook becomes unlocked, and the other
		// way round.
		setLocked(!mBookInfo.isLocked);
	}

	private void setLocked(boolean lock) {
		NotebookManager.setNoteBookLocked(mBookInfo, lock);
		// Both reload flags are raised so the notebook list and the story views load again and
		// show the new lock state.
		YinjiApplication.should_load_note_book_again = true;
		YinjiApplication.should_load_story_again = true;
		CommUtils.showToast(lock ? "笔记本已加密" : "笔记本已取消加密");
		showRows();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mBookInfo == null) {
			return;
		}
		// Cleared first so a later resume does not lock again. If no password was set on the
		// password screen, the notebook stays unlocked and only the rows are redrawn.
		if (pendingLock) {
			pendingLock = false;
			if (NotebookManager.isPasswordSet()) {
				setLocked(true);
				return;
			}
		}
		showRows();
	}

	/**
	 * The account's login password clears the notebook password, which unlocks every notebook.
	 */
	private void showForgotPasswordDialog() {
		final UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// A stored account password is required to check the input against.
		if (userInfo == null || userInfo.password == null || userInfo.password.isEmpty()) {
			CommUtils.showToast("请先登录账号");
			return;
		}
		final EditText input = new EditText(mActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint("账号登录密码");
		new AlertDialog.Builder(mActivity)
				.setTitle("忘记笔记本密码")
				.setMessage("输入账号的登录密码，清除笔记本密码，所有笔记本将取消加密")
				.setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String password = input.getText().toString().trim();
						// The stored password is compared with the MD5 of the trimmed input, so it
						// holds a digest. An empty input is refused before hashing.
						if (!password.isEmpty() && CommUtils.md5(password).equals(userInfo.password)) {
							NotebookManager.setPassword("");
							// The local copy is unlocked too, so showRows redraws this screen from
							// the new state at once.
							mBookInfo.isLocked = false;
							mBookInfo.seckey = "";
							YinjiApplication.should_load_note_book_again = true;
							YinjiApplication.should_load_story_again = true;
							CommUtils.showToast("笔记本密码已清除");
							showRows();
						} else {
							CommUtils.showToast("密码错误");
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void confirmDelete() {
		new AlertDialog.Builder(mActivity)
				.setTitle(isFavorite() ? "删除收藏本？" : "删除笔记本？")
				.setMessage(isFavorite() ? "收藏本中的收藏将移到回收站" : "笔记本中的笔记将移到回收站")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** Moves the notebook's entries to the trash, then removes the notebook. */
	private void delete() {
		// The id is read on the main thread, before the background work starts.
		final String bookId = mBookInfo.dataId;
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a worker thread. A notebook with no entries is removed directly;
				// otherwise it is removed in the success callback of the batch move to the trash.
				ArrayList<String> ids = DataManager.getDataIdsByNoteBook(bookId);
				if (ids == null || ids.isEmpty()) {
					removeNotebook(bookId);
					return;
				}
				TrashManager.asyncMoveToTrashBatch(ids, new ICallBack() {
					@Override
					public void onSuccess(Object... msg) {
						removeNotebook(bookId);
					}

					@Override
					public void onFailed(Object... msg) {
					}
				});
			}
		});
	}

	/**
	 * Called off the main thread, from the task or the trash callback, so it reports through the
	 * main handler instead of touching views.
	 */
	private void removeNotebook(String bookId) {
		NotebookManager.deleteNotebook(bookId);
		YinjiApplication.should_load_note_again = true;
		YinjiApplication.should_load_collect_again = true;
		YinjiApplication.should_load_story_again = true;
		sendMainHandlerMessage(DELETE_SUCCESS, null);
	}

	@Override
	protected boolean isNameChanged(String name) {
		// The comparison is exact, so a change of case alone counts as a new name.
		return !name.equals(mBookInfo.bookname);
	}

	@Override
	protected void save(final String name) {
		if (mBookInfo == null) {
			return;
		}
		// The name and cover are written into mBookInfo on the main thread before the background
		// update. The save button is made unclickable so a second tap can't start another save.
		mBookInfo.bookname = name;
		applyCover(mBookInfo);
		mActivity.tvSave.setClickable(false);
		AsyncTaskUtils.execute(new Runnable() {
			@Override
			public void run() {
				NotebookManager.updateNotebook(mBookInfo);
				// The parent's processMainHandleMessage handles SAVE_SUCCESS.
				sendMainHandlerMessage(SAVE_SUCCESS, null);
			}
		});
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		// The parent handles its own codes first. DELETE_SUCCESS then notifies the notebook list
		// and closes the screen.
		super.processMainHandleMessage(msg);
		if (msg.what == DELETE_SUCCESS) {
			notifyNotebooksChanged();
			CommUtils.showToast("删除成功");
			mActivity.finish();
		}
	}
}
