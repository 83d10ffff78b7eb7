/*
 * Binds one calendar day's entries to a RecyclerView. Each row shows the time, the title and
 * summary through MainNoteListViewAdapter.bindNote, and the first picture through bindPicture.
 * When the open channel is "collect", a favorite row with an empty summary shows its source or
 * address instead. Row clicks report the holder's current adapter position to the OnItemListener.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldario.app.note.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.worker.NoteWorker;

import java.util.ArrayList;

/**
 * Entries of the day picked in the calendar: time, title, summary and first picture. Opened from
 * the collections ("collect") a row shows the article's source in place of an empty summary.
 */
public class CalendarDayDataAdapter extends RecyclerView.Adapter<CalendarDayDataAdapter.DayHolder> {

	public interface OnItemListener {
		void OnItemClick(View v, int position);
	}

	private final Context mContext;
	/**
	 * Starts empty, so getItemCount and binding work before setDataList is called.
	 */
	private ArrayList<BaseDataInfo> mDataList = new ArrayList<BaseDataInfo>();
	private String mOpenChannel = "diary";
	private OnItemListener mItemListener;

	public CalendarDayDataAdapter(Context context) {
		mContext = context;
	}

	/** "diary" or "collect": which list the calendar was opened from. */
	public void setOpenChannel(String channel) {
		// A null channel falls back to "diary", so the collection-only branch in onBindViewHolder
		// is off.
		mOpenChannel = channel == null ? "diary" : channel;
	}

	public void setDataList(ArrayList<BaseDataInfo> list) {
		// The caller's list is kept, not copied. Later changes to it show up only after another
		// notify call.
		mDataList = list == null ? new ArrayList<BaseDataInfo>() : list;
		notifyDataSetChanged();
	}

	public void setItemListener(OnItemListener listener) {
		mItemListener = listener;
	}

	@Override
	public int getItemCount() {
		return mDataList.size();
	}

	@Override
	public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.item_calendar_day_data, parent, false);
		final DayHolder holder = new DayHolder(v);
		// The listener is attached once per holder. It reads the position at click time, so a row
		// that has moved reports where it is now. NO_POSITION means the holder is being removed,
		// and that click is dropped.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int pos = holder.getAdapterPosition();
				if (mItemListener != null && pos != RecyclerView.NO_POSITION) {
					mItemListener.OnItemClick(view, pos);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(DayHolder holder, int position) {
		BaseDataInfo info = mDataList.get(position);
		// Only the hour and minute are shown, since every row belongs to the same day.
		holder.tv_time.setText(CommUtils.formatDate(info.createTime, "HH:mm"));
		// The path may be null. bindNote then chooses the no-data text over the has-picture text,
		// and bindPicture hides the image.
		String path = NoteWorker.getFirstPicPath(info);
		MainNoteListViewAdapter.bindNote(mContext, info, path, holder.tv_title, holder.tv_des);
		// This runs after bindNote, so it overrides the summary text and visibility that bindNote
		// set. It applies only when all three hold: the channel is "collect", the entry is a
		// FavoriteInfo, and its summary comes out empty through CommUtils.getDateTitle with an ""
		// fallback.
		if ("collect".equals(mOpenChannel) && info instanceof FavoriteInfo && CommUtils.getDateTitle(info.dataDescribe, "").isEmpty()) {
			FavoriteInfo fav = (FavoriteInfo) info;
			// A null or empty source falls back to the article's url.
			holder.tv_des.setText(fav.from == null || fav.from.isEmpty() ? fav.url : fav.from);
			holder.tv_des.setVisibility(View.VISIBLE);
		}
		MainNoteListViewAdapter.bindPicture(holder.iv_pic, path);
	}

	/**
	 * The row's views are looked up once, when the holder is created, and reused on every bind.
	 */
	static class DayHolder extends RecyclerView.ViewHolder {
		final TextView tv_time;
		final TextView tv_title;
		final TextView tv_des;
		final ImageView iv_pic;

		DayHolder(View v) {
			super(v);
			tv_time = (TextView) v.findViewById(R.id.tv_day_data_time);
			tv_title = (TextView) v.findViewById(R.id.tv_day_data_title);
			tv_des = (TextView) v.findViewById(R.id.tv_day_data_des);
			iv_pic = (ImageView) v.findViewById(R.id.iv_day_data_pic);
		}
	}
}
