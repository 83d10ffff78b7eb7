/*
 * Runs the create page for a notebook, or a favorite folder, on NotebookActivity. It hides the
 * password, delete and pager parts of the page, lists the covers in a horizontal row with an add
 * item at the end, and saves when the save button is tapped. onClick calls checkName, then save.
 * save builds a NoteBookInfo with the selected cover and hands it to NotebookManager. Success
 * returns through the main handler, which flags the matching notebook list for reload and closes
 * the activity. checkName, isNameChanged, save, applyCover and notifyNotebooksChanged are
 * protected and can be overridden.
 */
package com.weldario.app.note.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.entity.DiaryCoverModel;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.BitmapUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.DensityUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.ImageItem;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Creates a notebook (or a favorite folder, nType "favorite") on NotebookActivity: its name and
 * its cover, picked from the covers in NOTEBOOK_COVER_PATH (mDiaryCoverList) or added from a
 * picture of the device. An added cover that no notebook uses can be removed with a long press.
 * <p>
 * BaseController calls initView before this class's own fields are initialised, so they have no
 * initialisers.
 */
public class NotebookAddController extends BaseController {

	/**
	 * SAVE_SUCCESS is the handler code for a finished add. onActivityResult reads a pick only when
	 * it matches both REQUEST_PICK_COVER and RESULT_PICTURES.
	 */
	protected static final int SAVE_SUCCESS = 1301;
	private static final int REQUEST_PICK_COVER = 1302;
	private static final int RESULT_PICTURES = 1004;

	protected NotebookActivity mActivity;
	private CoverAdapter mCoverAdapter;

	public NotebookAddController(NotebookActivity act) {
		super(act);
	}

	/**
	 * Only the exact value "favorite" selects the folder kind; null or any other value means an
	 * ordinary notebook.
	 */
	protected boolean isFavorite() {
		return "favorite".equals(mActivity.notebookNType);
	}

	@Override
	protected void initView() {
		mActivity = (NotebookActivity) currAct;
		mActivity.tv_page_title.setText(isFavorite() ? "新建收藏本" : "新建笔记本");
		// Any of these views may be missing from the layout, so null entries are skipped.
		for (View v : new View[] {mActivity.ll_add_password, mActivity.ll_forgot_password,
				mActivity.ll_change_password, mActivity.ll_del_notebook, mActivity.VpContainer}) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		initCovers();
	}

	private void initCovers() {
		// When there are covers but none is selected, the first one is selected. An empty list
		// leaves nothing selected, and applyCover then keeps the default cover.
		if (!mActivity.mDiaryCoverList.isEmpty() && getSelectedCover() == null) {
			mActivity.mDiaryCoverList.get(0).isSelect = true;
		}
		mCoverAdapter = new CoverAdapter();
		mActivity.RvCoverContainer.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
		mActivity.RvCoverContainer.setAdapter(mCoverAdapter);
	}

	@Override
	protected void initEventListener() {
		mActivity.tvSave.setOnClickListener(this);
	}

	@Override
	protected void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v == mActivity.tvSave) {
			String name = checkName();
			if (name != null) {
				save(name);
			}
		}
	}

	/**
	 * The name typed, or null (after a toast) when it is empty, holds a forbidden character or is
	 * taken by another notebook.
	 */
	protected String checkName() {
		// The name is trimmed, so a name made only of spaces counts as empty.
		String name = mActivity.et_notebook_name.getText().toString().trim();
		if (name.isEmpty()) {
			CommUtils.showToast(isFavorite() ? "请输入收藏本名称" : "请输入笔记本名称");
			return null;
		}
		// This is the activity's flag; when it is false, the toast lists the characters a name may
		// not contain.
		if (!mActivity.notebookNameAvailable) {
			CommUtils.showToast("名称不能包含以下字符：\\ / : * ? \" < > |");
			return null;
		}
		// Here every name is checked with isValidBookName because isNameChanged returns true. An
		// override returning false skips the check that the name is not already taken.
		if (isNameChanged(name) && !NotebookManager.isValidBookName(name)) {
			CommUtils.showToast("该名称已存在");
			return null;
		}
		return name;
	}

	protected boolean isNameChanged(String name) {
		// A new notebook has no earlier name, so any name counts as changed.
		return true;
	}

	protected void save(String name) {
		NoteBookInfo info = new NoteBookInfo();
		info.bookname = name;
		// An ordinary notebook is stored with an empty ntype.
		info.ntype = isFavorite() ? "favorite" : "";
		applyCover(info);
		ArrayList<NoteBookInfo> list = new ArrayList<>();
		list.add(info);
		// The save button stays unclickable while the async add runs, so repeated taps do not
		// queue a second notebook.
		mActivity.tvSave.setClickable(false);
		NotebookManager.asyncAddNoteBookBatch(list, new ICallBack() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(SAVE_SUCCESS, null);
			}

			@Override
			public void onFailed(Object... msg) {
			}
		});
	}

	/** Puts the chosen cover into info; with none chosen, its cover stays as it is. */
	protected void applyCover(NoteBookInfo info) {
		DiaryCoverModel cover = getSelectedCover();
		if (cover == null || cover.file == null) {
			return;
		}
		// The cover's path is always stored. resourceId stays empty unless the file name matches
		// an entry of NOTEBOOK_COVER_LIST, in which case it becomes that entry's index, for
		// example "2". The loop does not stop at a match, so with repeated names the last match
		// wins.
		info.coverInfo.fileInfo = new FileInfo(cover.file.getAbsolutePath());
		info.coverInfo.resourceId = "";
		for (int i = 0; i < ResourceManager.NOTEBOOK_COVER_LIST.length; i++) {
			if (ResourceManager.NOTEBOOK_COVER_LIST[i].equals(cover.file.getName())) {
				info.coverInfo.resourceId = String.valueOf(i);
			}
		}
	}

	protected DiaryCoverModel getSelectedCover() {
		// Returns the first selected cover in list order, or null when none is selected.
		for (DiaryCoverModel model : mActivity.mDiaryCoverList) {
			if (model.isSelect) {
				return model;
			}
		}
		return null;
	}

	/** Tells the lists that show notebooks to load them again. */
	protected void notifyNotebooksChanged() {
		if (isFavorite()) {
			YinjiApplication.should_load_collect_book_again = true;
		} else {
			YinjiApplication.should_load_note_book_again = true;
		}
	}

	@Override
	public void processMainHandleMessage(Message msg) {
		super.processMainHandleMessage(msg);
		if (msg.what == SAVE_SUCCESS) {
			notifyNotebooksChanged();
			CommUtils.showToast("保存成功");
			mActivity.finish();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests, other result codes and missing data are ignored.
		if (requestCode != REQUEST_PICK_COVER || resultCode != RESULT_PICTURES || data == null) {
			return;
		}
		// Only the first picked item is used; pickCover opens the picker with moreSelect false.
		ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
		if (items == null || items.isEmpty() || items.get(0).path == null) {
			return;
		}
		File source = new File(items.get(0).path);
		String name = source.getName();
		// The suffix is taken from the last dot and lower-cased, so "IMG_1.JPG" gives ".jpg". A
		// name without a dot also gets ".jpg".
		int dot = name.lastIndexOf('.');
		String suffix = dot >= 0 ? name.substring(dot).toLowerCase() : ".jpg";
		File dir = new File(ResourceManager.NOTEBOOK_COVER_PATH);
		dir.mkdirs();
		// The time in milliseconds makes the file name unique, e.g. cover_user_<millis>.png.
		File target = new File(dir, "cover_user_" + System.currentTimeMillis() + suffix);
		FileUtils.fileChannelCopy(source, target);
		// The copy is judged by the target file: if it is missing or empty, a toast is shown and
		// no cover is added.
		if (!target.isFile() || target.length() == 0) {
			CommUtils.showToast("图片读取失败");
			return;
		}
		// Every other cover is deselected. The new one goes first in the list, selected, and the
		// list scrolls to it.
		for (DiaryCoverModel model : mActivity.mDiaryCoverList) {
			model.isSelect = false;
		}
		DiaryCoverModel cover = new DiaryCoverModel();
		cover.file = target;
		cover.isSelect = true;
		mActivity.mDiaryCoverList.add(0, cover);
		mCoverAdapter.notifyDataSetChanged();
		mActivity.RvCoverContainer.scrollToPosition(0);
	}

	private void pickCover() {
		Intent intent = new Intent(mActivity, PhotoMutiSelectActivity.class);
		intent.putExtra("moreSelect", false);
		mActivity.startActivityForResult(intent, REQUEST_PICK_COVER);
	}

	/**
	 * A cover added from a picture, not built in and used by no notebook (property 0), can be
	 * removed.
	 */
	private void confirmDeleteCover(final DiaryCoverModel cover) {
		// A cover with no file is also refused.
		if (cover.property != 0 || cover.file == null
				|| !NotebookManager.theCoverCouldBeDelete(cover.file.getName())) {
			CommUtils.showToast("该封面正在使用，不能删除");
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setMessage("删除这个封面？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The file is deleted and the cover removed from the list. If the removed
						// cover was selected, the first remaining cover is selected instead; an
						// empty list leaves none selected.
						FileUtils.deleteFile(cover.file);
						mActivity.mDiaryCoverList.remove(cover);
						if (cover.isSelect && !mActivity.mDiaryCoverList.isEmpty()) {
							mActivity.mDiaryCoverList.get(0).isSelect = true;
						}
						mCoverAdapter.notifyDataSetChanged();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The covers, then the item that adds one from a picture. */
	private class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.CoverHolder> {

		/**
		 * Covers are decoded at 72 by 100 dp, which is 144 by 200 px at density 2.
		 */
		private final int mWidth = DensityUtils.dp2px(mActivity, 72);
		private final int mHeight = DensityUtils.dp2px(mActivity, 100);

		class CoverHolder extends RecyclerView.ViewHolder {
			ImageView iv_cover;
			TextView tv_cover_checked;
			TextView tv_cover_add;

			CoverHolder(View itemView) {
				super(itemView);
				iv_cover = (ImageView) itemView.findViewById(R.id.iv_cover);
				tv_cover_checked = (TextView) itemView.findViewById(R.id.tv_cover_checked);
				tv_cover_add = (TextView) itemView.findViewById(R.id.tv_cover_add);
			}
		}

		@Override
		public CoverHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CoverHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_notebook_cover_select, parent, false));
		}

		@Override
		public void onBindViewHolder(CoverHolder holder, int position) {
			// The position equal to the list size is the extra add item. Its image and long-click
			// listener are cleared, because a recycled holder could still carry a cover's bitmap
			// and delete listener.
			if (position == mActivity.mDiaryCoverList.size()) {
				holder.iv_cover.setImageBitmap(null);
				holder.tv_cover_checked.setVisibility(View.GONE);
				holder.tv_cover_add.setVisibility(View.VISIBLE);
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickCover();
					}
				});
				holder.itemView.setOnLongClickListener(null);
				return;
			}
			final DiaryCoverModel cover = mActivity.mDiaryCoverList.get(position);
			// The bitmap is decoded again on every bind. A cover with no file shows no image.
			Bitmap bitmap = cover.file == null ? null : BitmapUtils.getSampledBitmap(cover.file.getAbsolutePath(), mWidth, mHeight);
			holder.iv_cover.setImageBitmap(bitmap);
			holder.tv_cover_checked.setVisibility(cover.isSelect ? View.VISIBLE : View.GONE);
			holder.tv_cover_add.setVisibility(View.GONE);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selection is single: the tapped cover becomes the only selected one, and
					// every row is redrawn to move the check mark.
					for (DiaryCoverModel model : mActivity.mDiaryCoverList) {
						model.isSelect = model == cover;
					}
					notifyDataSetChanged();
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					confirmDeleteCover(cover);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			// The count is one more than the covers for the add item, so an empty list still shows
			// the add item.
			return mActivity.mDiaryCoverList.size() + 1;
		}
	}
}
