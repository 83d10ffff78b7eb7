/*
 * Makes header and footer rows take a whole row of the grid under either layout manager. Under a
 * GridLayoutManager, a span size lookup installed when the adapter is attached to the list decides
 * the width by position. Under a StaggeredGridLayoutManager, each holder's layout params are
 * marked as it is attached to the window.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * RecyclerViewAdapter for a grid list: the header and footer rows take the whole width of the
 * list, under a StaggeredGridLayoutManager as under a GridLayoutManager.
 */
public abstract class StaggeredGridLayoutAdapter extends RecyclerViewAdapter {

	public StaggeredGridLayoutAdapter(Context context) {
		super(context);
	}

	private static boolean isFullSpan(int viewType) {
		return viewType == Item.TYPE_HEADER || viewType == Item.TYPE_FOOTER;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		if (manager instanceof GridLayoutManager) {
			final GridLayoutManager grid = (GridLayoutManager) manager;
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// With 3 spans, a header or footer gets 3 and any other row gets 1, so each
					// header and footer fills a row of its own.
					return isFullSpan(getItemViewType(position)) ? grid.getSpanCount() : 1;
				}
			});
		}
	}

	@Override
	public void onViewAttachedToWindow(MainRecycleViewAdapter.BaseHolder holder) {
		super.onViewAttachedToWindow(holder);
		ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
		// Params of this type exist only under a StaggeredGridLayoutManager, so other managers
		// skip this step.
		if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
			((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(isFullSpan(holder.getItemViewType()));
		}
	}
}
