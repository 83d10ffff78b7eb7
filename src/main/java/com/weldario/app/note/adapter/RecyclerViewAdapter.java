/*
 * Lays out a RecyclerView with an optional header row at position 0, then the data items, then an
 * optional footer row after the last item, so every list index moves down by one while a header is
 * shown. Subclasses create the item holders and bind the items, and the header and footer views.
 * The view type of each item comes from the ntype string of a JsonDataInfo. The setters for the
 * header and footer flip a flag and then report the inserted or removed row. A null list makes the
 * adapter show no rows at all.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapter extends RecyclerView.Adapter<MainRecycleViewAdapter.BaseHolder> {


	/**
	 * 数据列表
	 */
	protected List<BaseDataInfo> list = null;
	/**
	 * Layout resource inflated for the header row; it is read only while hasHeader is true.
	 */
	protected int                headerViewRes;
	protected int                footerViewRes;
	/**
	 * When non-null, this view is used for the footer ahead of footerViewRes.
	 */
	protected View               footerView;
	protected boolean hasHeader = false;
	protected boolean hasFooter = false;


	public List<BaseDataInfo> getList() {
		return list;
	}

	/**
	 * Swaps the list without telling RecyclerView, so the caller must notify afterwards or use
	 * setDataInfos.
	 */
	public void setList(List<BaseDataInfo> list) {
		this.list = list;
	}

	public RecyclerViewAdapter(Context contxt) {

	}

	public boolean isHeader(int position) {
		return hasHeader() && position == 0;
	}

	/**
	 * The footer follows the last item: with 5 items it is at position 6 when a header is shown,
	 * and at 5 otherwise.
	 */
	public boolean isFooter(int position) {
		if (hasHeader()) {
			if (hasFooter() && position == list.size() + 1) {
				return true;
			}
		} else {
			if (hasFooter() && position == list.size()) {
				return true;
			}
		}
		return false;
	}

	public int getHeaderView() {
		return headerViewRes;
	}

	public int getFooterView() {
		return footerViewRes;
	}
	public View getFooterView2() {
		return footerView;
	}
	/**
	 * A resource id of 0 removes the header. Adding a header reports an insert at 0, and replacing
	 * one rebinds every row. Removing reports a removal at 0 only when a header was shown.
	 */
	public void setHeaderView(int resId) {
		if (resId != 0) {
			if (!hasHeader()) {
				headerViewRes = resId;
				hasHeader = true;
				notifyItemInserted(0);
			} else {
				headerViewRes = resId;
				notifyDataSetChanged();
			}
		} else {
			if (hasHeader()) {
				hasHeader = false;
				notifyItemRemoved(0);
			}
		}

	}

	/**
	 * The flag is set before the insert is reported, so getItemCount already counts the new row.
	 * The insert index is list.size() plus one when a header is shown.
	 */
	public void setFooterView(int resId) {
		if (resId != 0) {
			if (!hasFooter()) {
				footerViewRes = resId;
				hasFooter = true;
				if (list == null) {
					// Nothing is shown while the list is null, so there is no row to insert.
				} else if (hasHeader()) {
					notifyItemInserted(list.size() + 1);
				} else {
					notifyItemInserted(list.size());
				}
			} else {
				footerViewRes = resId;
				notifyDataSetChanged();
			}
		} else {
			if (hasFooter()) {
				hasFooter = false;
				if (hasHeader()) {
					notifyItemRemoved(list.size() + 1);
				} else {
					notifyItemRemoved(list.size());
				}
			}
		}
	}
	/**
	 * A null view removes the footer. Replacing an existing footer view only swaps the field, with
	 * no notify, so a footer holder that already exists keeps its old view.
	 */
	public void setFooterView2(View view) {
		if (view != null) {
			if (!hasFooter()) {
				footerView = view;
				hasFooter = true;
				if (hasHeader()) {
					notifyItemInserted(list.size() + 1);
				} else {
					notifyItemInserted(list.size());
				}
			} else {
				footerView = view;
			}
		} else {
			if (hasFooter()) {
				hasFooter = false;
				if (hasHeader()) {
					notifyItemRemoved(list.size() + 1);
				} else {
					notifyItemRemoved(list.size());
				}
			}
		}
	}

	public boolean hasHeader() {
		return hasHeader;
	}

	public boolean hasFooter() {
		return hasFooter;
	}

	/**
	 * This notifies n rows from index list.size() - n. With 20 items and n = 5 it starts at 15. The
	 * start adds one when a header is shown.
	 */
	public void setDataInfos(ArrayList<BaseDataInfo> list, int n) {
		this.list = list;
		notifyItemRangeChanged(list.size() - n + (hasHeader() ? 1 : 0), n);
	}

	/**
	 * Replaces the list and rebinds every row.
	 */
	public void setDataInfos(ArrayList<BaseDataInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * View types for the two extra rows; getItemViewType returns them for the header and footer
	 * positions.
	 */
	public interface Item {
		int TYPE_HEADER = 10;
		int TYPE_FOOTER = 11;
	}

	@Override
	public MainRecycleViewAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		MainRecycleViewAdapter.BaseHolder holder = null;
		// The flag is checked together with the type, so a header type whose header was since
		// removed falls through to onCreateHolder.
		if (hasHeader() && viewType == Item.TYPE_HEADER) {
			View layout = LayoutInflater.from(parent.getContext()).inflate(getHeaderView(), parent, false);
			holder = new HeaderViewHolder(layout);
		} else if (hasFooter() && viewType == Item.TYPE_FOOTER) {

			// The footer holder is built from the View given to setFooterView2, or else from the
			// resource id given to setFooterView.
			View layout = getFooterView2();
			if (layout == null) {
				layout = LayoutInflater.from(parent.getContext()).inflate(getFooterView(), parent, false);
			}
			holder = new FooterViewHolder(layout);
		} else {
			holder = onCreateHolder(parent, viewType);
		}
		return holder;
	}

	public abstract MainRecycleViewAdapter.BaseHolder onCreateHolder(ViewGroup parent, int viewType);


	@Override
	public void onBindViewHolder(MainRecycleViewAdapter.BaseHolder holder, int position) {
		// The type is worked out again from the position, giving the same result that chose this
		// holder in onCreateViewHolder.
		int viewType = getItemViewType(position);
		switch (viewType) {
			case Item.TYPE_HEADER:
				HeaderViewHolder holder0 = (HeaderViewHolder) holder;
				View HeaderView = holder0.itemView;
				onBindHeaderView(HeaderView);
				break;
			case Item.TYPE_FOOTER:
				FooterViewHolder holder1 = (FooterViewHolder) holder;
				View FooterView = holder1.itemView;
				onBindFooterView(FooterView);
				break;
			default:
				// Item rows turn the adapter position into a list index through getItemByPosition.
				BaseDataInfo item = getItemByPosition(position);
				onBindItemView(holder, item);
				break;
		}
	}

	/**
	 * Runs on every bind of the footer row, with that row's itemView.
	 */
	protected abstract void onBindFooterView(View view);

	protected abstract void onBindHeaderView(View view);

	protected BaseDataInfo getItemByPosition(int position) {
		// With a header, position 3 reads list index 2; without one, it reads index 3.
		return hasHeader() ? list.get(position - 1) : list.get(position);
	}

	@Override
	public int getItemCount() {
		// The header and footer are counted only while a list is set.
		int count = 0;
		if (list != null) {
			count += hasHeader() ? 1 : 0;
			count += hasFooter() ? 1 : 0;
			count += list.size();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// A null list leaves the type at 0.
		int viewType = 0;
		if (list != null) {
			int count = list.size();
			if (hasHeader()) {
				if (position == 0) {
					return Item.TYPE_HEADER;
				}
				if (position == 1 + count) {
					return Item.TYPE_FOOTER;
				} else {
					// The ntype is matched against five names in turn. An item that is not a
					// JsonDataInfo, or whose ntype matches none of the names, gets the note type.
					BaseDataInfo dataInfo = list.get(position - 1);
					if(!(dataInfo instanceof JsonDataInfo)){
						return MainRecycleViewAdapter.ITEM_TYPE.note.ordinal() ;
					}
					JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
					if (jsonDataInfo.ntype.equals("TodoTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.todo.ordinal();
					}
					if (jsonDataInfo.ntype.equals("CardTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.card.ordinal();
					}
					if (jsonDataInfo.ntype.equals("CountDownTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.count.ordinal();
					}
					if (jsonDataInfo.ntype.equals("DiaryTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.diary.ordinal();
					}
					if (jsonDataInfo.ntype.equals("PictureStoryTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.story.ordinal();
					} else {
						return MainRecycleViewAdapter.ITEM_TYPE.note.ordinal();
					}
				}
			} else {
				// Without a header, the footer is at position count and each item is at its own
				// list index.
				if (position == count) {
					return Item.TYPE_FOOTER;
				} else {
					BaseDataInfo dataInfo = list.get(position);
					if(!(dataInfo instanceof JsonDataInfo)){
						return MainRecycleViewAdapter.ITEM_TYPE.note.ordinal() ;
					}
					JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
					if (jsonDataInfo.ntype.equals("TodoTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.todo.ordinal();
					}
					if (jsonDataInfo.ntype.equals("CardTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.card.ordinal();
					}
					if (jsonDataInfo.ntype.equals("CountDownTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.count.ordinal();
					}
					if (jsonDataInfo.ntype.equals("DiaryTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.diary.ordinal();
					}
					if (jsonDataInfo.ntype.equals("PictureStoryTheme")) {
						return MainRecycleViewAdapter.ITEM_TYPE.story.ordinal();
					} else {
						return MainRecycleViewAdapter.ITEM_TYPE.note.ordinal();
					}
				}
			}
		}
		return viewType;
	}

	protected abstract void onBindItemView(MainRecycleViewAdapter.BaseHolder holder, BaseDataInfo info);

	public Object getDataInfo(int position) {
		// The position is used directly as the list index, with no header offset: with a header
		// shown, position 1 returns index 1.
		return list == null ? null : list.get(position);
	}

	/**
	 * Header and footer holders only wrap their view. Their content is bound through
	 * onBindHeaderView and onBindFooterView.
	 */
	static class HeaderViewHolder extends MainRecycleViewAdapter.BaseHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class FooterViewHolder extends MainRecycleViewAdapter.BaseHolder {
		public FooterViewHolder(View itemView) {
			super(itemView);
		}
	}
}
