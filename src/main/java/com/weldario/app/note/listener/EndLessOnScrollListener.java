package com.weldario.app.note.listener;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Scroll listener for a paged RecyclerView. It reports the scroll direction, and calls onLoadMore
 * once when the last item comes into view while scrolling towards the end. It calls it again only
 * after the adapter has grown (a page arrived); a shrink (a reload from the first page) re-arms it.
 */
public abstract class EndLessOnScrollListener extends RecyclerView.OnScrollListener {

	private int previousTotal = 0;
	private boolean loading = false;

	public EndLessOnScrollListener() {
	}

	@Override
	public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		// A dy of 0 reports neither direction.
		if (dy < 0) {
			onScrollUp();
		} else if (dy > 0) {
			onScrollDown();
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = adapter.getItemCount();
		// The list got shorter, so it was reloaded from its start and loading starts again from
		// the beginning.
		if (total < previousTotal) {
			previousTotal = total;
			loading = false;
		} else if (loading && total > previousTotal) {
			previousTotal = total;
			loading = false;
		}
		// A load starts only while scrolling down, in a non-empty list, with the last item
		// visible. With a total of 20, last visible position 19 triggers it.
		if (!loading && dy > 0 && total > 0 && getLastVisiblePosition(recyclerView) >= total - 1) {
			loading = true;
			// The total at request time is kept, so only growth beyond it ends the pending load.
			previousTotal = total;
			// Posted, so the caller may change the adapter outside of the scroll pass.
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					onLoadMore();
				}
			});
		}
	}

	/**
	 * Returns NO_POSITION for any other layout manager. Since empty lists are excluded, that never
	 * triggers a load.
	 */
	static int getLastVisiblePosition(RecyclerView recyclerView) {
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) lm).findLastVisibleItemPosition();
		}
		if (lm instanceof StaggeredGridLayoutManager) {
			int last = RecyclerView.NO_POSITION;
			// Each span reports its own last visible item. The largest of them is the list's last.
			for (int p : ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)) {
				last = Math.max(last, p);
			}
			return last;
		}
		return RecyclerView.NO_POSITION;
	}

	static int getFirstVisiblePosition(RecyclerView recyclerView) {
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		if (lm instanceof LinearLayoutManager) {
			return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
		}
		if (lm instanceof StaggeredGridLayoutManager) {
			int first = RecyclerView.NO_POSITION;
			for (int p : ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null)) {
				// Spans with no visible item report NO_POSITION and are skipped.
				if (p != RecyclerView.NO_POSITION && (first == RecyclerView.NO_POSITION || p < first)) {
					first = p;
				}
			}
			return first;
		}
		return RecyclerView.NO_POSITION;
	}

	/** The last item came into view; load the next page. */
	public abstract void onLoadMore();

	/** The list moved towards its start. */
	public abstract void onScrollUp();

	/** The list moved towards its end. */
	public abstract void onScrollDown();
}
