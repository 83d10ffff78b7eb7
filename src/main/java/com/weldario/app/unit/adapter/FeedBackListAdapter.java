/*
 * Feeds a list of feedback messages, one row per DataInfo, reusing rows through a ViewHolder kept
 * in each view's tag. Each row shows the content, a formatted time, the sender's name and avatar,
 * and the note's first picture if there is one. Tapping a row opens FeedBackViewActivity with that
 * item and the tag "feedback". When fromFriendList is non-empty, the sender comes from it;
 * otherwise it comes from the message recipient.
 */
package com.weldario.app.unit.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.FeedBackViewActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.entity.ProfileInfo;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.ProfileManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.List;

public class FeedBackListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<DataInfo> mList;

	public FeedBackListAdapter(List<DataInfo> arrayList, Context context) {
		super();
		this.mContext = context;
		this.mList = arrayList;
	}

	/**
	 * Only the reference is replaced; notifyDataSetChanged makes the list call getCount and
	 * getView again.
	 */
	public void setList(List<DataInfo> dataInfoList) {
		this.mList = dataInfoList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for rows.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList == null ? null : mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for new rows; recycled rows reuse the holder from
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_diary_list, null, false);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tv_feedback_content = (TextView) convertView.findViewById(R.id.tv_feedback_content);
			holder.tv_user_name = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.iv_user_icon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
			holder.iv_feedback_pic = (ImageView) convertView.findViewById(R.id.iv_feedback_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DataInfo dataInfo = mList.get(position);
		if (!dataInfo.dataContent.isEmpty()) {
			holder.tv_feedback_content.setText(dataInfo.dataContent);
		}
		// The time is formatted as year, month and day with hour and minute.
		String date = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy年MM月dd日  HH:mm");
		holder.tv_date.setText(date);
		if (dataInfo.fromFriendList != null && dataInfo.fromFriendList.size() > 0) {
			// Each entry restyles the same row, so the last entry decides. For example, [user,
			// feedback address] ends in the app style.
			for (String fromFriend : dataInfo.fromFriendList) {
				if (fromFriend.contains("feedback@diary-app.example")) {
					holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.grass_green));
					holder.tv_user_name.setText("小印");
					holder.iv_user_icon.setImageResource(R.mipmap.ic_launcher);
				} else {
					if (NightModeToggle.getState()) {
						holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.grey_white));
					} else {
						holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.deep_grey_white));
					}
					String nickName = "我";
					UserInfo userInfo = UserManager.getInstance().getUserInfo();
					// Falls back to the default label when there is no user info or the nickname
					// is empty.
					if (userInfo != null && !userInfo.nickname.equals("")) {
						nickName = userInfo.nickname;
					}
					holder.tv_user_name.setText(nickName);
					ProfileInfo profileInfo = ProfileManager.getProfile();
					// The avatar is a local path, turned into a file URI for the image loader.
					GlideImageLoader.displayImage("file://" + profileInfo.headImg, holder.iv_user_icon);
				}
			}
		} else {
			// The test is inverted from the branch above: a recipient that is not the feedback
			// address means the message came from the app side.
			if (!dataInfo.metaDataMessageInfo.toUser.contains("feedback@diary-app.example")) {
				holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.grass_green));
				holder.tv_user_name.setText("小印");
				holder.iv_user_icon.setImageResource(R.mipmap.ic_launcher);
			} else {
				if (NightModeToggle.getState()) {
					holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.grey_white));
				} else {
					holder.tv_feedback_content.setTextColor(mContext.getResources().getColor(R.color.deep_grey_white));
				}
				String nickName = "我";
				UserInfo userInfo = UserManager.getInstance().getUserInfo();
				if (userInfo != null && !userInfo.nickname.equals("")) {
					nickName = userInfo.nickname;
				}
				holder.tv_user_name.setText(nickName);
				ProfileInfo profileInfo = ProfileManager.getProfile();
				GlideImageLoader.displayImage("file://" + profileInfo.headImg, holder.iv_user_icon);
			}
		}
		// With no picture the view is set to GONE, so a recycled row cannot show an older item's
		// image.
		String firstPicPath = NoteWorker.getFirstPicPath(dataInfo.metaDataNewNoteInfo);
		if (firstPicPath != null) {
			holder.iv_feedback_pic.setVisibility(View.VISIBLE);
			GlideImageLoader.displayImage("file://" + firstPicPath, holder.iv_feedback_pic);
		} else {
			holder.iv_feedback_pic.setVisibility(View.GONE);
		}
		// A new listener is set on each bind and captures this row's dataInfo, so a recycled view
		// opens its current item.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FeedBackViewActivity.class);
				intent.putExtra("dataInfo", dataInfo);
				intent.putExtra("tag", "feedback");
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView tv_date;
		TextView tv_feedback_content;
		TextView tv_user_name;
		ImageView iv_user_icon;
		ImageView iv_feedback_pic;
	}
}
