/*
 * Lists pushed messages in a RecyclerView, with an optional footer view after the last message.
 * getItemViewType separates message rows from the footer position. onCreateViewHolder wraps the
 * footer view as it is, or inflates a message row and attaches its click listener.
 * onBindViewHolder fills only message rows: the description, plus a "more" hint when the message
 * has a url.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldario.app.note.R;
import com.weldario.mark.model.entity.PushInfo;

import java.util.ArrayList;

/**
 * Pushed messages, one row each, followed by the given footer view (the load-more row). A message
 * that opens a page shows a "查看" hint; a click reports the message's position in the list.
 */
public class PushInformationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The footer is always the last position, right after the messages.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = 1;

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	private final Context mContext;
	private final View mFooterView;
	private ArrayList<PushInfo> mData = new ArrayList<PushInfo>();
	private OnItemClickListener mListener;

	/**
	 * A null footer view means no footer row is added.
	 */
	public PushInformationAdapter(Context context, View footerView) {
		mContext = context;
		mFooterView = footerView;
	}

	public void setData(ArrayList<PushInfo> data) {
		mData = data == null ? new ArrayList<PushInfo>() : data;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getItemCount() {
		// One extra position is added for the footer, when there is one.
		return mData.size() + (mFooterView != null ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		return position < mData.size() ? TYPE_ITEM : TYPE_FOOTER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_FOOTER) {
			// RecyclerView.ViewHolder is abstract, so the supplied footer view is wrapped in an
			// empty anonymous subclass.
			return new RecyclerView.ViewHolder(mFooterView) {
			};
		}
		View v = LayoutInflater.from(mContext).inflate(R.layout.item_push_information, parent, false);
		final PushHolder holder = new PushHolder(v);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = holder.getAdapterPosition();
				// The size check keeps a click from reporting a position past the messages.
				if (mListener != null && pos != RecyclerView.NO_POSITION && pos < mData.size()) {
					mListener.onItemClick(view, pos);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The footer holder has nothing to bind.
		if (!(holder instanceof PushHolder)) {
			return;
		}
		PushInfo info = mData.get(position);
		PushHolder h = (PushHolder) holder;
		h.tv_des.setText(info.push_msg_des);
		// The "more" hint shows only when the message carries a url. A null or empty url hides it.
		h.tv_more.setVisibility(TextUtils.isEmpty(info.push_msg_url) ? View.GONE : View.VISIBLE);
	}

	static class PushHolder extends RecyclerView.ViewHolder {
		final TextView tv_des;
		final TextView tv_more;

		PushHolder(View v) {
			super(v);
			tv_des = (TextView) v.findViewById(R.id.tv_push_info_des);
			tv_more = (TextView) v.findViewById(R.id.tv_push_info_more);
		}
	}
}
