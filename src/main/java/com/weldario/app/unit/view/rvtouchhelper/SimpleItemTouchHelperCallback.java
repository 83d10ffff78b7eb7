/*
 * An ItemTouchHelper callback for long-press reordering. Lists move items vertically; grid and
 * staggered-grid layouts also move them sideways. Each move is passed to the adapter, and swiping
 * is disabled. Holders implementing ItemTouchHelperViewHolder are told when a drag starts and when
 * their view is reset.
 */
package com.weldario.app.unit.view.rvtouchhelper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Long-press drag to reorder (in every direction in grids, up and down in lists), reported to an
 * {@link ItemTouchHelperAdapter}; holders that are {@link ItemTouchHelperViewHolder}s are told
 * when they are picked up and let go. Swiping is off.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
	private final ItemTouchHelperAdapter mAdapter;

	public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
		// A plain LinearLayoutManager gets only up and down.
		if (lm instanceof GridLayoutManager || lm instanceof StaggeredGridLayoutManager) {
			dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
		}
		// Swipe flags are 0, so no item can be swiped.
		return makeMovementFlags(dragFlags, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		// The adapter's answer tells ItemTouchHelper whether the item moved. Both positions are
		// adapter positions at the moment of the move.
		return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		// The idle state marks a release; that is reported through clearView, not here.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
			((ItemTouchHelperViewHolder) viewHolder).onItemSelected(viewHolder);
		}
		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// The superclass resets the item view first, then the holder is told the drag ended.
		super.clearView(recyclerView, viewHolder);
		if (viewHolder instanceof ItemTouchHelperViewHolder) {
			((ItemTouchHelperViewHolder) viewHolder).onItemClear();
		}
	}
}
