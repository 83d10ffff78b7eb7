package com.weldario.app.note.listener;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Scroll listener for a paged RecyclerView. It reports the first visible position on every scroll,
 * and when the end of the list is reached while load-more is allowed it blocks further loads
 * (isLoadingMore becomes true) and calls onStart then onLoadMore. The owner allows the next load
 * with setLoadingMore(false) once a full page has arrived; setLoadingMore(true) keeps it blocked
 * (no more data, or a multi-select in progress). It starts blocked until the first page allows it.
 */
public abstract class OnRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

	/**
	 * Starts blocked, so nothing loads before the owner allows it.
	 */
	private boolean loadingMore = true;

	public OnRecyclerViewScrollListener() {
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	public void setLoadingMore(boolean loadingMore) {
		this.loadingMore = loadingMore;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		int first = EndLessOnScrollListener.getFirstVisiblePosition(recyclerView);
		if (first != RecyclerView.NO_POSITION) {
			onScoll(first);
		}
		// Only downward scrolling checks here. Scrolling up never starts a load.
		if (dy > 0) {
			checkEnd(recyclerView);
		}
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		super.onScrollStateChanged(recyclerView, newState);
		// Checked again when scrolling stops, whatever the direction, so a list whose end is
		// already on screen can still load.
		if (newState == RecyclerView.SCROLL_STATE_IDLE) {
			checkEnd(recyclerView);
		}
	}

	private void checkEnd(RecyclerView recyclerView) {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// An empty list never triggers a load.
		if (loadingMore || adapter == null || adapter.getItemCount() == 0) {
			return;
		}
		if (EndLessOnScrollListener.getLastVisiblePosition(recyclerView) >= adapter.getItemCount() - 1) {
			// The flag is set before posting, so later scroll events in the same pass cannot post
			// a second load.
			loadingMore = true;
			// Posted, so onStart may add the footer outside of the scroll pass.
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					onStart();
					onLoadMore();
				}
			});
		}
	}

	/** Loading begins: show the load-more footer. */
	public abstract void onStart();

	/** Load the next page. */
	public abstract void onLoadMore();

	/** The list scrolled; position is the first visible adapter position. */
	public abstract void onScoll(int position);
}
