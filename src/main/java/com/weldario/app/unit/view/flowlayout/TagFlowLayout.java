package com.weldario.app.unit.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A {@link FlowLayout} of tags taken from a {@link TagAdapter}; tapping a tag reports it to the
 * listener. Setting the adapter again rebuilds every tag from the adapter's current data.
 */
public class TagFlowLayout extends FlowLayout {
	private OnTagClickListener mListener;

	public interface OnTagClickListener {
		boolean onTagClick(View view, int position, FlowLayout parent);
	}

	public TagFlowLayout(Context context) {
		this(context, null);
	}

	public TagFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mListener = listener;
	}

	public void setAdapter(TagAdapter<?> adapter) {
		// Tags from a previous adapter are removed first.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The position is fixed when the tags are built.
			final int position = i;
			View tag = view(adapter, i);
			tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// The listener's return value is not used.
						mListener.onTagClick(v, position, TagFlowLayout.this);
					}
				}
			});
			addView(tag);
		}
	}

	/**
	 * Binds T so the item passed to getView has the adapter's own type.
	 */
	private <T> View view(TagAdapter<T> adapter, int position) {
		return adapter.getView(this, position, adapter.getItem(position));
	}
}
