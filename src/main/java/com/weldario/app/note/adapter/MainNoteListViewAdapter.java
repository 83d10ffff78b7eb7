/*
 * Draws the main note list as ListView rows on top of SelectableDataListAdapter. getView reuses
 * the tagged holder, binds the text through bindNote and the picture through bindPicture, then
 * shows the selection overlay for selected positions. bindNote and bindPicture are static and
 * package-visible, so CalendarDayDataAdapter fills its rows the same way.
 */
package com.weldario.app.note.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.multiphoto.GlideImageLoader;

/**
 * One-column list of notes: title, summary, date and the first picture. Selection is kept by
 * position in getIsSelected(); a selected row is drawn with an overlay.
 */
public class MainNoteListViewAdapter extends SelectableDataListAdapter {

	public MainNoteListViewAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when nothing can be recycled. Otherwise its holder comes back
		// from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_main_note_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BaseDataInfo info = dataInfos.get(position);
		// The first picture path is read once here and shared by the text and image bindings.
		String path = NoteWorker.getFirstPicPath(info);
		bindNote(mContext, info, path, holder.tv_title, holder.tv_des);
		holder.tv_date.setText(CommUtils.formatDate(info.createTime, "yyyy年M月d日 HH:mm"));
		bindPicture(holder.iv_pic, path);
		// A position missing from the map counts as unselected, so its overlay is hidden.
		holder.fl_selected.setVisibility(Boolean.TRUE.equals(isSelected.get(position)) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/** Title (hidden when empty) and summary; an entry without text says so. */
	static void bindNote(Context context, BaseDataInfo info, String picPath, TextView title, TextView des) {
		// Title and summary are trimmed, so text of only spaces counts as empty.
		String t = info.dataTitle == null ? "" : info.dataTitle.trim();
		String d = info.dataDescribe == null ? "" : info.dataDescribe.trim();
		title.setText(t);
		title.setVisibility(t.isEmpty() ? View.GONE : View.VISIBLE);
		if (d.isEmpty()) {
			// The placeholder appears only when both title and summary are empty. It reads
			// item_have_pic if there is a picture, otherwise item_no_data. A title with no summary
			// leaves d empty, so the summary view is hidden.
			d = t.isEmpty() ? context.getString(picPath != null ? R.string.item_have_pic : R.string.item_no_data) : "";
		}
		des.setText(d);
		des.setVisibility(d.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/** Shows the local picture at path, or hides the view when there is none. */
	static void bindPicture(ImageView iv, String path) {
		// A null path hides the image, so the text can take its space.
		if (path == null) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
			GlideImageLoader.displayImageGif("file://" + path, iv);
		}
	}

	private static class ViewHolder {
		final TextView tv_title;
		final TextView tv_des;
		final TextView tv_date;
		final ImageView iv_pic;
		final View fl_selected;

		ViewHolder(View v) {
			tv_title = (TextView) v.findViewById(R.id.tv_note_list_title);
			tv_des = (TextView) v.findViewById(R.id.tv_note_list_des);
			tv_date = (TextView) v.findViewById(R.id.tv_note_list_date);
			iv_pic = (ImageView) v.findViewById(R.id.iv_note_list_pic);
			fl_selected = v.findViewById(R.id.fl_note_list_selected);
		}
	}
}
