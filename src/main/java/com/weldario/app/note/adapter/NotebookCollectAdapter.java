/*
 * Drives the RecyclerView grid of collection notebooks and its drag-to-reorder edit mode. Data
 * arrives through setDataInfo, which swaps the list on the main thread. The style picks the view
 * type and so the cell layout. onBindViewHolder fills the name, the cover (from getCoverPath), the
 * default collection's badge and count, and the edit and delete buttons. Through the touch helper,
 * onItemSelected switches edit mode on, onItemMove reorders the shared list and sets
 * movedSinceDrag, and onItemClear reports UpdateListRank if a move happened. A tap while editing
 * calls setEditing(false), which rebinds every cell and tells the listener.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldario.app.note.R;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperAdapter;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperViewHolder;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Grid of the collection notebooks, in the same cells as the diary notebooks (style 4: two
 * columns, 9: three). The default collection shows its entry count. Dragging a notebook starts
 * the edit mode (edit and delete buttons on every cell, NotifyMainChangeUI(true)); a drop that
 * moved it reports UpdateListRank; a tap in edit mode ends it (NotifyMainChangeUI(false)).
 * setDataInfo and setDataCount may be called off the main thread.
 */
public class NotebookCollectAdapter extends RecyclerView.Adapter<NotebookCollectAdapter.CollectBookHolder>
		implements ItemTouchHelperAdapter {

	/**
	 * The two style values also serve as the view types returned by getItemViewType.
	 */
	private static final int STYLE_NORMAL = 4;
	private static final int STYLE_NINE = 9;
	/** The default collection, which can't be deleted and shows its entry count. */
	private static final String DEFAULT_COLLECT_ID = "1010_1470585600008";

	public interface OnItemListener {
		void OnItemClick(View v, int position);

		void NotifyMainChangeUI(boolean isOn);

		void OnItemDelete(View v, int position);

		void OnItemEdit(View v, BaseDataInfo dataInfo);

		void UpdateListRank();
	}

	private final Context mContext;
	/**
	 * Posts list swaps to the UI thread, so setDataInfo can be called from a worker thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ArrayList<BaseDataInfo> mDataInfoList = new ArrayList<BaseDataInfo>();
	private OnItemListener mOnItemListener;
	private int mStyle;
	/**
	 * Only the default collection's cell shows this count. setDataCount does not notify, so the
	 * value appears at the next bind.
	 */
	private int mNoteCount = 0;
	private boolean isEditing = false;
	/**
	 * Set by any real move during the current drag and cleared when the next drag starts. It
	 * decides whether onItemClear reports UpdateListRank.
	 */
	private boolean movedSinceDrag = false;

	public NotebookCollectAdapter(Context context, int style) {
		mContext = context;
		// Any value other than 9 becomes the two-column style.
		mStyle = style == STYLE_NINE ? STYLE_NINE : STYLE_NORMAL;
	}

	/** 4: two-column cells, 9: three-column cells. */
	public void setStyle(int style) {
		// A style change changes every item's view type, so all cells are inflated again with the
		// other layout.
		mStyle = style == STYLE_NINE ? STYLE_NINE : STYLE_NORMAL;
		notifyDataSetChanged();
	}

	/** Entry count of the default collection. */
	public void setDataCount(int count) {
		mNoteCount = count;
	}

	/** The list is kept, not copied: moves reorder the caller's list too. */
	public void setDataInfo(final ArrayList<BaseDataInfo> list) {
		// The swap and notify run later on the main thread, not before this method returns.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mDataInfoList = list == null ? new ArrayList<BaseDataInfo>() : list;
				notifyDataSetChanged();
			}
		});
	}

	/** Ids of the notebooks in their current order. */
	public ArrayList<String> getConvertedList() {
		ArrayList<String> ids = new ArrayList<String>();
		for (BaseDataInfo info : mDataInfoList) {
			ids.add(info.dataId);
		}
		return ids;
	}

	public void setOnItemListener(OnItemListener listener) {
		mOnItemListener = listener;
	}

	@Override
	public int getItemCount() {
		return mDataInfoList.size();
	}

	@Override
	public int getItemViewType(int position) {
		return mStyle;
	}

	@Override
	public CollectBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = viewType == STYLE_NINE ? R.layout.item_notebook_nine : R.layout.item_notebook;
		return new CollectBookHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(final CollectBookHolder holder, int position) {
		final BaseDataInfo dataInfo = mDataInfoList.get(position);
		NoteBookInfo book = dataInfo instanceof NoteBookInfo ? (NoteBookInfo) dataInfo : null;
		// A NoteBookInfo with a non-empty bookname shows that name. Any other entry shows its
		// dataTitle.
		holder.tv_notebook_name.setText(book != null && !book.bookname.isEmpty() ? book.bookname : dataInfo.dataTitle);
		// Clearing the image first stops a recycled cell from showing the previous notebook's
		// cover while loading, or when there is no cover.
		holder.iv_notebook_cover.setImageDrawable(null);
		String cover = getCoverPath(book);
		if (cover != null) {
			GlideImageLoader.displayImageGif("file://" + cover, holder.iv_notebook_cover);
		}

		boolean isDefault = DEFAULT_COLLECT_ID.equals(dataInfo.dataId);
		// INVISIBLE keeps the badge's space, so the default cell lays out the same as the others.
		setVisible(holder.iv_all_note_belt, isDefault ? View.VISIBLE : View.INVISIBLE);
		setVisible(holder.tv_all_note_num_count, isDefault ? View.VISIBLE : View.INVISIBLE);
		// The count view is typed as View, so text is set only when the layout provides a
		// TextView.
		if (holder.tv_all_note_num_count instanceof TextView) {
			((TextView) holder.tv_all_note_num_count).setText(String.valueOf(mNoteCount));
		}
		setVisible(holder.iv_notebook_lock, View.GONE);
		setVisible(holder.tv_edit_float_btn, isEditing ? View.VISIBLE : View.GONE);
		// The default collection and a notebook with isMain 1 never get a delete button. An entry
		// that is not a NoteBookInfo can be deleted unless it is the default.
		boolean deletable = !isDefault && (book == null || book.isMain != 1);
		setVisible(holder.iv_delete_notebook, isEditing && deletable ? View.VISIBLE : View.GONE);

		// While editing, a tap on any cell only leaves edit mode. It does not open the notebook.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditing) {
					setEditing(false);
				} else if (mOnItemListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					mOnItemListener.OnItemClick(v, holder.getAdapterPosition());
				}
			}
		});
		// findViewById gives null when a layout lacks a view, so every optional button is checked
		// before use.
		if (holder.iv_delete_notebook != null) {
			holder.iv_delete_notebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
						mOnItemListener.OnItemDelete(v, holder.getAdapterPosition());
					}
				}
			});
		}
		if (holder.tv_edit_float_btn != null) {
			holder.tv_edit_float_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemListener != null) {
						// Passes the entry captured at bind time, not the one at the holder's
						// current position.
						mOnItemListener.OnItemEdit(v, dataInfo);
					}
				}
			});
		}
	}

	private static void setVisible(View v, int visibility) {
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/** The notebook's own cover file, else its built-in cover. */
	private static String getCoverPath(NoteBookInfo book) {
		// A notebook's own cover file wins when it has a non-empty file name.
		if (book != null && book.coverInfo.fileInfo != null && !book.coverInfo.fileInfo.filename.isEmpty()) {
			return book.coverInfo.fileInfo.filepath + "/" + book.coverInfo.fileInfo.filename;
		}
		// With no built-in cover folder there is no path, so the cell shows no image.
		if (ResourceManager.NOTEBOOK_COVER_PATH == null) {
			return null;
		}
		int index = 0;
		try {
			// resourceId holds the index of a built-in cover. An empty or non-numeric value falls
			// back to cover 0.
			index = book == null || book.coverInfo.resourceId.isEmpty() ? 0 : Integer.parseInt(book.coverInfo.resourceId);
		} catch (NumberFormatException e) {
			index = 0;
		}
		// An index outside the cover list also falls back to 0. For example, "7" with five covers
		// gives the first cover.
		if (index < 0 || index >= ResourceManager.NOTEBOOK_COVER_LIST.length) {
			index = 0;
		}
		return ResourceManager.NOTEBOOK_COVER_PATH + "/" + ResourceManager.NOTEBOOK_COVER_LIST[index];
	}

	private void setEditing(boolean editing) {
		// Repeated calls with the same state do nothing, so the listener hears only real changes.
		if (isEditing == editing) {
			return;
		}
		isEditing = editing;
		notifyDataSetChanged();
		if (mOnItemListener != null) {
			mOnItemListener.NotifyMainChangeUI(editing);
		}
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// A drop on its own spot is not a move, so movedSinceDrag stays as it is.
		if (fromPosition == toPosition) {
			return false;
		}
		// Neighbouring swaps carry the item step by step. From 1 to 3, swap(1,2) then swap(2,3)
		// puts it at 3 and shifts the former items 2 and 3 to 1 and 2.
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				Collections.swap(mDataInfoList, i, i + 1);
			}
		} else {
			for (int i = fromPosition; i > toPosition; i--) {
				Collections.swap(mDataInfoList, i, i - 1);
			}
		}
		// Only the move is announced, which animates it without rebinding the dragged cell.
		notifyItemMoved(fromPosition, toPosition);
		// Because the list is the caller's own list, its order already matches the grid when
		// UpdateListRank fires.
		movedSinceDrag = true;
		return true;
	}

	@Override
	public void onItemDismiss(int position) {
	}

	/**
	 * The holder is an inner class, so the drag callbacks can read and change the adapter's edit
	 * state and list.
	 */
	class CollectBookHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
		final ImageView iv_notebook_cover;
		final TextView tv_notebook_name;
		final View iv_all_note_belt;
		final View tv_all_note_num_count;
		final View tv_edit_float_btn;
		final View iv_delete_notebook;
		final View iv_notebook_lock;

		CollectBookHolder(View v) {
			super(v);
			iv_notebook_cover = (ImageView) v.findViewById(R.id.iv_notebook_cover);
			tv_notebook_name = (TextView) v.findViewById(R.id.tv_notebook_name);
			iv_all_note_belt = v.findViewById(R.id.iv_all_note_belt);
			tv_all_note_num_count = v.findViewById(R.id.tv_all_note_num_count);
			tv_edit_float_btn = v.findViewById(R.id.tv_edit_float_btn);
			iv_delete_notebook = v.findViewById(R.id.iv_delete_notebook);
			iv_notebook_lock = v.findViewById(R.id.iv_notebook_lock);
		}

		@Override
		public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
			// Each drag starts with no moves recorded.
			movedSinceDrag = false;
			if (!isEditing) {
				isEditing = true;
				// The dragged cell is updated in place; rebinding it would end the drag.
				int dragged = viewHolder.getAdapterPosition();
				// The other cells are rebound so they show their edit buttons. The dragged cell
				// waits for onItemClear.
				for (int i = 0; i < mDataInfoList.size(); i++) {
					if (i != dragged) {
						notifyItemChanged(i);
					}
				}
				if (mOnItemListener != null) {
					mOnItemListener.NotifyMainChangeUI(true);
				}
			}
		}

		@Override
		public void onItemClear() {
			// The new order is reported only if the drag actually moved something.
			if (movedSinceDrag && mOnItemListener != null) {
				mOnItemListener.UpdateListRank();
			}
			movedSinceDrag = false;
			// Rebinds the dropped cell, so it shows the edit-mode buttons like the others.
			itemView.post(new Runnable() {
				@Override
				public void run() {
					// The position is read when the posted task runs, since the drop may have
					// changed it.
					int pos = getAdapterPosition();
					if (pos != RecyclerView.NO_POSITION) {
						notifyItemChanged(pos);
					}
				}
			});
		}
	}
}
