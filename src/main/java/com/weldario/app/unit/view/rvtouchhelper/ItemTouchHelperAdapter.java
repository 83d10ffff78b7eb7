package com.weldario.app.unit.view.rvtouchhelper;

/**
 * An adapter whose items can be dragged to a new place or swiped away.
 */
public interface ItemTouchHelperAdapter {
	/** An item was dragged from one position over another; true if it moved. */
	boolean onItemMove(int fromPosition, int toPosition);

	/** The item at the position was swiped away. */
	void onItemDismiss(int position);
}
