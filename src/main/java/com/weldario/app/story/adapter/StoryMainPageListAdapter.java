/*
 * Shows story and note entries in a list, with a selection overlay on each row and item click
 * callbacks. Setting data stores the list, resets each index of the selection map to false, and
 * lets the parent adapter refresh rows. Each bound row gets its date, title and first picture
 * filled in. Its overlay is then shown or hidden from the selection map, which also keeps the list
 * of selected data ids in step. Callers change the map and then call refreshItemChanged so the
 * marked rows rebind.
 */
package com.weldario.app.story.adapter;

import android.app.Activity;
import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.story.R;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.multiphoto.GlideImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoryMainPageListAdapter extends StaggeredGridLayoutAdapter {

    private LayoutInflater mInflater;

    private OnItemClickListener mOnItemClickListener;

    private ArrayList<BaseDataInfo> dataInfos;

    /**
     * Maps a row position to whether its overlay is shown; initDataSelect fills it, and
     * setSelectModel and refreshItemChanged read it.
     */
    public HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

    /**
     * Ids of rows whose overlay was visible when they were last bound; setSelectModel adds each id
     * at most once and removes it when the overlay is hidden.
     */
    public ArrayList<String>  isSelectedDataIds = new ArrayList<String>();

    private Context mContent;

    /**
     * RecycleViewBasicAdapter.getItemViewType returns these ordinals as view types, 0 for note and
     * 1 for story.
     */
    public static enum ITEM_TYPE {
      note,
      story;
    }

    public StoryMainPageListAdapter(Activity context) {
        super(context);
        this.mContent = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * init select
     */
    public void initDataSelect(){
        // With five items this puts keys 0 to 4, each mapped to false.
        for (int i = 0; i<dataInfos.size();i++){
            isSelected.put(i, false);
        }
    }

    /**
     * Only positions marked true are notified, so RecyclerView rebinds just those rows and
     * setSelectModel redraws their overlay.
     */
    public void refreshItemChanged(){
        for (Map.Entry<Integer, Boolean> entry : isSelected.entrySet()) {
            if (entry.getValue()) {
                notifyItemChanged(entry.getKey());
            }
        }

    }

    @Override
    public void setDataInfos(ArrayList<BaseDataInfo> dataInfos, int lastPos) {
        super.setDataInfos(dataInfos,lastPos);
        this.dataInfos = dataInfos;
        // Each new data set clears the marks for every index of the new list.
        initDataSelect();
    }

    @Override
    public void setDataInfos(ArrayList<BaseDataInfo> dataInfos) {
        super.setDataInfos(dataInfos);
        this.dataInfos = dataInfos;
        initDataSelect();
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        boolean onItemLongClick(View view, int position);
    }

    @Override
    public BaseHolder onCreateHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Every row that is neither header nor footer uses the item_story layout whatever viewType
        // is, so note and story rows share one holder type here.
        viewHolder = new StoryHolder(mInflater.inflate(R.layout.item_story, parent, false));
        return (BaseHolder) viewHolder;
    }

    @Override
    protected void onBindHeaderView(View headerView) {

    }

    @Override
    protected void onBindFooterView(View footerView) {

    }

    @Override
    protected void onBindItemView(BaseHolder holder, BaseDataInfo dataInfo) {
        if (holder instanceof StoryHolder) {
            setStoryDateToView((StoryHolder)holder, dataInfo);
        }
        setSelectModel(holder);
        // Listeners are attached only when a listener was set before this bind; rows bound earlier
        // keep none.
        if (mOnItemClickListener != null) {
            setClickListener(holder);
        }
    }

    /**
     * set click listener
     */
    private void setClickListener(final BaseHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not at bind time, so it follows
                // later inserts or moves.
                int pos = holder.getLayoutPosition();
                mOnItemClickListener.onItemClick(holder.itemView, pos);
            }
        });
        //如果设置了长按事件，同样的将onLongClick设置
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getLayoutPosition();
                return mOnItemClickListener.onItemLongClick(holder.itemView, pos);
            }
        });

    }

    /**
     * Set the event to view
     */
    private void setStoryDateToView(StoryHolder holder, BaseDataInfo dataInfo){
        // Formats createTime with the pattern yyyy.M.d, so month and day have no leading zero.
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime,"yyyy.M.d");
        String title = CommUtils.getDateTitle(dataInfo.dataTitle, dataInfo.dataDescribe);
        String url = NoteWorker.getFirstPicPath(dataInfo);
        setLoadImageListener(holder.iv_image,url);
        // An empty title falls back to the item_no_data string resource.
        if(title.isEmpty()){

            holder.tv_title.setText(mContent.getResources().getString(R.string.item_no_data));

        }else{
            holder.tv_title.setText(title);
        }

        holder.tv_date.setText(year_date_time);
    }


    /**
     * Set the selection model
     */
    private void setSelectModel(BaseHolder holder){
        int position = holder.getLayoutPosition();
        // The overlay changes only when the position has an entry in the map; otherwise it keeps
        // whatever visibility the recycled view had.
        if ((isSelected != null) && position < isSelected.size()) {
            holder.bg_fl_item.setVisibility(isSelected.get(position) ? View.VISIBLE : View.GONE);
        }
        // The id is read from the local list at the same layout position, and the overlay's
        // visibility decides whether it joins or leaves isSelectedDataIds.
        String id = dataInfos.get(position).dataId;
        if(holder.bg_fl_item.getVisibility() == View.VISIBLE){
            if(!isSelectedDataIds.contains(id)){
                isSelectedDataIds.add(id);
            }
        }else{
            isSelectedDataIds.remove(id);
        }
    }


    /**
     * Set events to ImageView
     */
    private void setLoadImageListener(final ImageView iv_image,String url) {
        iv_image.setVisibility(View.VISIBLE);
        GlideImageLoader.displayImage(url,iv_image);
    }

    public static class BaseHolder extends RecyclerView.ViewHolder {

        TextView tv_title;

        ImageView iv_image;

        TextView tv_date;

        FrameLayout bg_fl_item;

        /**
         * Child views are looked up once here, so binding does not search the view tree for each
         * row.
         */
        public BaseHolder(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            iv_image = (ImageView) view.findViewById(R.id.iv_image);
            bg_fl_item = (FrameLayout) view.findViewById(R.id.bg_fl_item);
        }
    }

    static class StoryHolder extends BaseHolder {

        public StoryHolder(View view) {
            super(view);
        }
    }
}
