/*
 * Binds the papers given to setAdapterData, kept in the adapter's own copy of the list. Each cell
 * shows a name, falling back to the protocol name, and a thumbnail loaded through
 * GlideImageLoader. Delete clicks are passed to the listener set by setOnItemListener.
 */
package com.weldario.app.unit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldario.app.unit.R;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.ArrayList;

/**
 * Grid of the downloaded letter papers (note templates); each cell has a delete button that is
 * reported to the ItemListener with the cell's position.
 */
public class PaperAdapter extends RecyclerView.Adapter<PaperAdapter.PaperHolder> {

	public interface ItemListener {
		void OnItemDelete(View view, int pos);
	}

	private final LayoutInflater mInflater;
	private final ArrayList<TemplateInfo> mList = new ArrayList<TemplateInfo>();
	private ItemListener mListener;

	public PaperAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void setAdapterData(ArrayList<TemplateInfo> list) {
		// The rows are copied into the adapter's own list. A null argument just empties the grid.
		mList.clear();
		if (list != null) {
			mList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void setOnItemListener(ItemListener listener) {
		mListener = listener;
	}

	@Override
	public PaperHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PaperHolder(mInflater.inflate(R.layout.item_paper, parent, false));
	}

	@Override
	public void onBindViewHolder(final PaperHolder holder, int position) {
		TemplateInfo info = mList.get(position);
		String name = info.template_name;
		// When template_name is null or empty, protocol_name is shown instead.
		holder.tv_name.setText(name == null || name.isEmpty() ? info.protocol_name : name);
		if (info.thumbnail_url != null && !info.thumbnail_url.isEmpty()) {
			GlideImageLoader.displayImage(info.thumbnail_url, holder.iv_thumb);
		} else {
			// The image is cleared so that a recycled cell never keeps the previous paper's
			// thumbnail.
			holder.iv_thumb.setImageDrawable(null);
		}
		holder.tv_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the click happens, not when the cell is bound, so it
				// stays right after items move. NO_POSITION means the cell has already left the
				// adapter, so the click is dropped.
				int pos = holder.getAdapterPosition();
				if (mListener != null && pos != RecyclerView.NO_POSITION) {
					mListener.OnItemDelete(v, pos);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	static class PaperHolder extends RecyclerView.ViewHolder {
		final ImageView iv_thumb;
		final TextView tv_name;
		final TextView tv_delete;

		PaperHolder(View itemView) {
			super(itemView);
			iv_thumb = (ImageView) itemView.findViewById(R.id.iv_paper_thumb);
			tv_name = (TextView) itemView.findViewById(R.id.tv_paper_name);
			tv_delete = (TextView) itemView.findViewById(R.id.tv_paper_delete);
		}
	}
}
