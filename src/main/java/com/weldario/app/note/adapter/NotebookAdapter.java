/*
 * Shows notebooks as cover tiles in a RecyclerView, in either a normal or a nine-style layout,
 * with a placeholder "add notebook" tile kept at the end of the list while browsing. setDataInfo
 * swaps in the list and, on the UI thread, refreshes the lock setting, appends the placeholder and
 * rebinds; onBindViewHolder then draws either the add tile or a notebook's rounded cover, badges
 * and buttons. The static toggleChangeUI flag, shared by every instance, switches between browse
 * mode and edit mode. Selecting a row in browse mode enters edit mode and drops the placeholder;
 * onItemMove then reorders the list and records the new id order for getConvertedList, and
 * onItemClear asks the listener to persist the ranking.
 */
package com.weldario.app.note.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.NotebookActivity;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperAdapter;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperViewHolder;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.BitmapUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.DensityUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.NoteBookInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class NotebookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * These two values serve both as the style passed to setStyle and as the RecyclerView view
     * types, so a style other than 4 always selects the nine layout.
     */
    private static final int ITEM_VIEW_TYPE_NORMAL = 4;
    private static final int ITEM_VIEW_TYPE_NINE = 9;

    /**
     * True is browse mode: edit and delete buttons are hidden and row clicks reach the listener.
     * False is edit mode: the buttons show and row clicks are ignored. Being static, a change here
     * affects every adapter instance.
     */
    private static boolean toggleChangeUI = true;
    private Context mContext;
    private ArrayList<BaseDataInfo> mDataInfoList;
    private OnItemListener mOnItemListener;

    /**
     * Shown only on the tile whose id is checked in onBindViewHolder; a new count appears on the
     * next bind.
     */
    private int mNoteCount = 0;
    /**
     * Scratch bitmaps shared by all binds; the source cover is recycled once the rounded copy has
     * been made.
     */
    private Bitmap mCoverBitmap, mRoundedBitmap;
    /**
     * Data ids in list order after the most recent move, rebuilt by setConvertedList.
     */
    private ArrayList<String> mConvertedDataIdsList = new ArrayList<>();

    /**
     * Target decode size for covers, recomputed by setStyle for the current layout.
     */
    private int mCoverWidth;
    private int mCoverHeight;
    /**
     * Corner radii taken from dimens; onBindViewHolder scales them by the ratio of decoded width
     * to mCoverWidth.
     */
    private float roundPxScale;
    private float roundPyScale;
    /**
     * Set by the first real move; until then getConvertedList returns null.
     */
    private boolean posHasChanged = false;
    /**
     * Lock icons appear only while this is true; setDataInfo refreshes it from NotebookManager.
     */
    private boolean toggleNotebookPassword = false;



    private int mStyle = ITEM_VIEW_TYPE_NORMAL;

    /**
     * setStyle runs before anything else reads mCoverWidth or mCoverHeight, so covers are sized
     * for the chosen layout from the first bind.
     */
    public NotebookAdapter(Context context, int style){
        mContext = context;
        mDataInfoList = new ArrayList<>();
        setStyle(style);
        roundPxScale = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.rule_dp_six));
        roundPyScale = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.rule_dp_ten));
    }

    /**
     * The caller's list is kept by reference, so the placeholder gets appended to that same list.
     * The context must be an Activity, or the cast throws ClassCastException. The placeholder is
     * added only in browse mode, which keeps edit mode free of the add tile.
     */
    public void setDataInfo(ArrayList<BaseDataInfo> data){
        mDataInfoList = data;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toggleNotebookPassword = NotebookManager.isPasswordSet();
                if(toggleChangeUI){
                    initFakeAddItemDataInfo();
                }
                CommLog.e("adapter", "刷新了首页笔记本");
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the cover sizes change here; rows already bound keep their layout until the caller
     * triggers a rebind.
     */
    public void setStyle(int style){
        mStyle = style;
        if(mStyle == ITEM_VIEW_TYPE_NORMAL){
            mCoverWidth = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.notebook_dp_width));
            mCoverHeight = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.notebook_dp_height));
        }else{
            mCoverWidth = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.notebook_dp_width_nine));
            mCoverHeight = DensityUtils.dp2px(mContext, mContext.getResources().getDimension(R.dimen.notebook_dp_height_nine));
        }
    }

    public void setDataCount(int count){
        mNoteCount = count;
    }

    @Override
    public int getItemCount() {
        return mDataInfoList.size() >=0 ? mDataInfoList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mStyle != ITEM_VIEW_TYPE_NORMAL ? ITEM_VIEW_TYPE_NINE : ITEM_VIEW_TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType){
            case ITEM_VIEW_TYPE_NORMAL:
                View initView = LayoutInflater.from(mContext).inflate(R.layout.item_notebook, null);
                holder = new NotebookHolder(initView);
                break;
            case ITEM_VIEW_TYPE_NINE:
                View nineView = LayoutInflater.from(mContext).inflate(R.layout.item_notebook_nine, null);
                holder = new NotebookHolder(nineView);
                break;
        }
        return holder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //回收bitmap
        if(mCoverBitmap != null && !mCoverBitmap.isRecycled()){
            mCoverBitmap.recycle();
            mCoverBitmap = null;
            System.gc();
        }
        if(mRoundedBitmap != null && !mRoundedBitmap.isRecycled()){
            mRoundedBitmap = null;
            System.gc();
        }
        if(holder instanceof NotebookHolder){
            final BaseDataInfo dataInfo = (BaseDataInfo)mDataInfoList.get(position);
            NotebookHolder notebookHolder = (NotebookHolder)holder;
            final NotebookHolder finalNotebookHolder = notebookHolder;
            // This id is the one initFakeAddItemDataInfo gives the placeholder, so this branch
            // draws the add tile.
            if(dataInfo.dataId.equals("10101433174400000")){
                finalNotebookHolder.iv_nine_patch_container.setVisibility(View.GONE);
                finalNotebookHolder.hor_shadow.setVisibility(View.GONE);
                finalNotebookHolder.ll_book_name.setVisibility(View.GONE);

                if(NightModeToggle.getState()){
                    finalNotebookHolder.iv_notebook_cover.setImageResource(R.mipmap.icon_add_notebook_night);
                }else{
                    finalNotebookHolder.iv_notebook_cover.setImageResource(R.mipmap.icon_add_notebook);
                }

                finalNotebookHolder.tv_notebook_name.setText("");
                finalNotebookHolder.tv_edit_float_btn.setVisibility(View.GONE);
                finalNotebookHolder.iv_delete_notebook.setVisibility(View.GONE);
                finalNotebookHolder.iv_all_note_belt.setVisibility(View.GONE);
                finalNotebookHolder.tv_all_note_num_count.setText("");

                finalNotebookHolder.ll_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, NotebookActivity.class);
                        intent.putExtra("isNew", true);
                        intent.putExtra("nType", "");
                        mContext.startActivity(intent);
                    }
                });

            }else{
                // An empty name leaves the TextView unchanged.
                if(((NoteBookInfo)dataInfo).bookname != "" && !((NoteBookInfo)dataInfo).bookname.isEmpty()){
                    finalNotebookHolder.tv_notebook_name.setText(((NoteBookInfo)dataInfo).bookname);
                }
                finalNotebookHolder.iv_nine_patch_container.setVisibility(View.VISIBLE);
                finalNotebookHolder.hor_shadow.setVisibility(View.VISIBLE);
                finalNotebookHolder.ll_book_name.setVisibility(View.VISIBLE);

                NoteBookInfo.MetaDataCoverInfo coverInfo = ((NoteBookInfo)dataInfo).coverInfo;
                // With a cover file, it is decoded at mCoverWidth by mCoverHeight, falling back to
                // cover_default.png when decoding returns null. Without a file, a built-in cover
                // is assigned and saved instead.
                if(coverInfo.fileInfo.filename != "" && !coverInfo.fileInfo.filename.isEmpty()){
                    try {
                        String bookCoverAbsPath = coverInfo.fileInfo.filepath + "/" + coverInfo.fileInfo.filename;
                        mCoverBitmap = BitmapUtils.getSampledBitmap(bookCoverAbsPath, mCoverWidth, mCoverHeight);
                        if(mCoverBitmap == null){
                            mCoverBitmap = BitmapUtils.getSampledBitmap(ResourceManager.NOTEBOOK_COVER_PATH + "/cover_default.png", mCoverWidth, mCoverHeight);
                        }

                        // The ratio keeps the corners in proportion to the decoded size: a bitmap
                        // decoded 300 px wide for a 150 px cover gives scale 2, so both radii
                        // double.
                        float scale = mCoverBitmap.getWidth() * 1.0f / mCoverWidth;
                        float xScale = roundPxScale * scale;
                        float yScale = roundPyScale * scale;
                        mRoundedBitmap = BitmapUtils.getRoundedCornerBitmap(mCoverBitmap, xScale, yScale);
                        finalNotebookHolder.iv_notebook_cover.setImageBitmap(mRoundedBitmap);

                        // Only the rounded copy stays in the ImageView; the sampled source is
                        // freed right away.
                        if(mCoverBitmap != null && !mCoverBitmap.isRecycled()){
                            mCoverBitmap.recycle();
                            mCoverBitmap = null;
                            System.gc();
                        }

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    // An empty resourceId is stored as "0", selecting the first entry of
                    // NOTEBOOK_COVER_LIST; a value that isn't a number makes Integer.valueOf throw
                    // NumberFormatException.
                    if(coverInfo.resourceId.isEmpty()){
                        coverInfo.resourceId = "0";
                    }
                    String fileName = ResourceManager.NOTEBOOK_COVER_LIST[Integer.valueOf(coverInfo.resourceId)];
                    //获取笔记本默认封面文件对象
                    String bookCoverAbsPath = ResourceManager.NOTEBOOK_COVER_PATH + "/" + fileName;
                    FileInfo fileInfo = new FileInfo(bookCoverAbsPath);

                    ((NoteBookInfo)dataInfo).coverInfo.fileInfo = fileInfo;
                    NotebookManager.updateNotebook((NoteBookInfo)dataInfo);
                }

                //是否是 所有笔记
                if(dataInfo.dataId.equals("1010_1470585600000")){
                    finalNotebookHolder.iv_all_note_belt.setVisibility(View.VISIBLE);
                    finalNotebookHolder.tv_all_note_num_count.setVisibility(View.VISIBLE);
                    finalNotebookHolder.tv_all_note_num_count.setText(""+mNoteCount);
                }else{
                    finalNotebookHolder.iv_all_note_belt.setVisibility(View.INVISIBLE);
                    finalNotebookHolder.tv_all_note_num_count.setVisibility(View.INVISIBLE);
                }

                // In edit mode the delete button stays hidden for this "all notes" id and for any
                // notebook with isMain equal to 1.
                if(toggleChangeUI){
                    finalNotebookHolder.tv_edit_float_btn.setVisibility(View.GONE);
                    finalNotebookHolder.iv_delete_notebook.setVisibility(View.GONE);
                }else{
                    finalNotebookHolder.tv_edit_float_btn.setVisibility(View.VISIBLE);
                    finalNotebookHolder.iv_delete_notebook.setVisibility(View.VISIBLE);
                    if(dataInfo.dataId.equals("1010_1470585600000")
                            || ((NoteBookInfo)dataInfo).isMain == 1){
                        finalNotebookHolder.iv_delete_notebook.setVisibility(View.GONE);
                    }
                }

                finalNotebookHolder.ll_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!toggleChangeUI){
                            //do nothing;
                            return;
                        }else{
                            if(mOnItemListener != null){
                                // getLayoutPosition is read at click time, so a row moved after
                                // binding reports where it is now.
                                mOnItemListener.OnItemClick(v, finalNotebookHolder.getLayoutPosition());
                            }
                        }
                    }
                });

                finalNotebookHolder.iv_delete_notebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnItemListener != null){
                            mOnItemListener.OnItemDelete(v, finalNotebookHolder.getLayoutPosition());
                        }
                    }
                });

                finalNotebookHolder.tv_edit_float_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnItemListener != null){
                            // The edit callback receives the object bound here rather than a
                            // position.
                            mOnItemListener.OnItemEdit(v, dataInfo);
                        }
                    }
                });
            }

            if(toggleNotebookPassword){
                if(((NoteBookInfo)dataInfo).isLocked){
                    finalNotebookHolder.iv_notebook_lock.setVisibility(View.VISIBLE);
                }else{
                    finalNotebookHolder.iv_notebook_lock.setVisibility(View.GONE);
                }
            }else {
                finalNotebookHolder.iv_notebook_lock.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds references to one tile's views. onItemSelected moves the whole adapter into edit mode,
     * and onItemClear passes the end of the interaction on to the listener.
     */
    class NotebookHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        ImageView iv_notebook_cover;
        ImageView iv_all_note_belt;
        ImageView iv_delete_notebook;
        ImageView iv_nine_patch_container;
        ImageView iv_notebook_lock;
        ImageView hor_shadow;
        TextView tv_all_note_num_count;
        TextView tv_notebook_name;
        TextView tv_edit_float_btn;
        LinearLayout ll_root;
        LinearLayout ll_book_name;

        public NotebookHolder(View itemView) {
            super(itemView);
            tv_notebook_name = (TextView) itemView.findViewById(R.id.tv_notebook_name);
            iv_notebook_cover = (ImageView) itemView.findViewById(R.id.iv_notebook_cover);
            ll_root = (LinearLayout) itemView.findViewById(R.id.ll_root);
            iv_all_note_belt = (ImageView) itemView.findViewById(R.id.iv_all_note_belt);
            tv_all_note_num_count = (TextView) itemView.findViewById(R.id.tv_all_note_num_count);
            tv_edit_float_btn = (TextView) itemView.findViewById(R.id.tv_edit_float_btn);
            iv_delete_notebook = (ImageView) itemView.findViewById(R.id.iv_delete_notebook);
            iv_nine_patch_container = (ImageView) itemView.findViewById(R.id.iv_nine_patch_container);
            iv_notebook_lock = (ImageView) itemView.findViewById(R.id.iv_notebook_lock);
            ll_book_name = (LinearLayout) itemView.findViewById(R.id.ll_book_name);
            hor_shadow = (ImageView) itemView.findViewById(R.id.hor_shadow);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {
            // Only acts in browse mode; once edit mode is on, selecting another row changes
            // nothing here.
            if(toggleChangeUI){
                int pos = viewHolder.getAdapterPosition();
                // The placeholder cannot start edit mode; a toast is shown and all rows are
                // rebound.
                if(mDataInfoList.get(pos).dataId.equals("10101433174400000")){
                    ToastUtil.makeText(mContext, "“添加笔记本”不可以长按拖拽");
                    notifyDataSetChanged();
                }else{

                    // The flag is cleared before the notifyItemChanged calls, so the rebound rows
                    // show edit controls. The selected row is updated in place through this holder
                    // instead of being rebound.
                    toggleChangeUI = false;
                    pos = viewHolder.getAdapterPosition();
                    for(int i=0; i<mDataInfoList.size(); i++){
                        if(pos != i){
                            notifyItemChanged(i);
                        }else{
                            BaseDataInfo dataInfo = (BaseDataInfo)mDataInfoList.get(pos);
                            iv_delete_notebook.setVisibility(View.VISIBLE);
                            //如果是系统预设笔记本，不能删除
                            if(dataInfo.dataId.equals("1010_1470585600000")
                                    || ((NoteBookInfo)dataInfo).isMain == 1){
                                iv_delete_notebook.setVisibility(View.GONE);
                            }
                            tv_edit_float_btn.setVisibility(View.VISIBLE);
                            ll_root.setClickable(false);
                        }
                    }

                    if(mOnItemListener != null){
                        //通知主界面切换UI
                        mOnItemListener.NotifyMainChangeUI(true);
                    }
                    //去掉添加显示 add button
                    notifyItemRemoved(mDataInfoList.size()-1);
                    mDataInfoList.remove(mDataInfoList.size()-1);
                }
            }
        }

        @Override
        public void onItemClear() {
            if(mOnItemListener != null){
                // Reached at the end of every touch interaction, whether or not any move happened.
                mOnItemListener.UpdateListRank();
            }
        }
    }

    public void setOnItemListener(OnItemListener onItemListener){
        this.mOnItemListener = onItemListener;
    }

    /**
     * This writes the static field, so it changes the mode for every instance. Setting it to true
     * does not bring the add tile back until the next setDataInfo.
     */
    public void setToggleChangeUI(boolean toggle){
        this.toggleChangeUI = toggle;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // An equal from and to only notifies and leaves posHasChanged and the id list untouched.
        if (fromPosition == toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        } else {
            // Adjacent swaps carry the item step by step to its target: moving from 1 to 3 in
            // [A,B,C,D] swaps 1 with 2, giving [A,C,B,D], then 2 with 3, giving [A,C,D,B]; the
            // items in between each shift one place toward the start.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mDataInfoList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mDataInfoList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            posHasChanged = true;
            // The id snapshot is rebuilt after each move, so it always matches the latest order.
            setConvertedList(mDataInfoList);
        }
        // Returns true for every move, including the equal-position case.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Callbacks to the hosting screen; the positions passed are layout positions read at click
     * time.
     */
    public interface  OnItemListener{
        void OnItemClick(View view, int pos);
        void OnItemDelete(View view, int pos);
        void OnItemEdit(View view, BaseDataInfo baseDataInfo);
        void UpdateListRank();
        void NotifyMainChangeUI(boolean isOn);
    }

    /**
     * Returns null until a move has happened. After that it returns the internal list itself,
     * which later moves overwrite.
     */
    public ArrayList<String> getConvertedList(){
        if(posHasChanged){
            return mConvertedDataIdsList;
        }else{
            return null;
        }
    }

    /**
     * Cleared first, so the result holds exactly one id per entry in the current order.
     */
    private void setConvertedList(ArrayList<BaseDataInfo> data){
        mConvertedDataIdsList.clear();
        Iterator<BaseDataInfo> itl = data.iterator();
        while(itl.hasNext()) {
            BaseDataInfo dataInfo = itl.next();
            mConvertedDataIdsList.add(dataInfo.dataId);
        }
    }


    /**
     * 添加笔记本，伪造笔记本信息data
     */
    public void initFakeAddItemDataInfo(){
        for(BaseDataInfo info : mDataInfoList){
            if(info.dataId == "10101433174400000"){
                return;
            }
        }
        NoteBookInfo addInfo = new NoteBookInfo();
        addInfo.dataId = "10101433174400000";
        mDataInfoList.add(addInfo);
    }

}
