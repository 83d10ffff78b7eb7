/*
 * Stand-in for the StickyGridHeadersSimpleAdapter interface of the StickyGridHeaders library
 * (com.tonicartos), which is not served. A grid adapter whose items are grouped under headers:
 * neighbouring items with the same header id share one header view.
 */
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	/** The id of the header group that the item at position belongs to. */
	long getHeaderId(int position);

	/** The header view for the group of the item at position. */
	View getHeaderView(int position, View convertView, ViewGroup parent);
}
