package com.weldario.app.unit.view.rvtouchhelper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A view holder told when its item is picked up for dragging and when it is let go.
 */
public interface ItemTouchHelperViewHolder {
	/**
	 * Gets the holder itself when its drag starts; onItemClear follows once it is let go.
	 */
	void onItemSelected(RecyclerView.ViewHolder viewHolder);

	void onItemClear();
}
