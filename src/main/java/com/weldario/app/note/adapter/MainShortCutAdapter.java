package com.weldario.app.note.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.unit.view.XCRoundRectImageView;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperAdapter;
import com.weldario.app.unit.view.rvtouchhelper.ItemTouchHelperViewHolder;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.ScreenUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.worker.NoteWorker;
import com.weldario.multiphoto.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public class MainShortCutAdapter extends RecyclerView.Adapter<MainShortCutAdapter.BaseHolder> implements ItemTouchHelperAdapter {

    /**
     * The caller's list itself, not a copy: setDataInfos stores the reference, so the swaps in
     * onItemMove reorder the caller's list too.
     */
    private ArrayList<BaseDataInfo> dataInfos;
    private OnItemLitener mOnItemListener;
    private Context mContent;
    private LayoutInflater mInflater;
    /**
     * Edit mode flag. It turns true on the first drag selection in BaseHolder.onItemSelected, and
     * nothing in this class sets it back to false. While true, bound items show their delete icon
     * and ignore item clicks.
     */
    public boolean isDragModel = false;

    /**
     * The ordinals are the view type ids passed between getItemViewType and onCreateViewHolder, so
     * reordering these constants changes which layout each id inflates. note has ordinal 0, which
     * is also the fallback type.
     */
    public enum ITEM_TYPE {
        note, diary, card, todo, count, story
    }

    public MainShortCutAdapter(Activity context) {
        this.mContent = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * The dataId of each record, in current display order. It is rebuilt whenever the list is
     * replaced or an item is actually moved.
     */
    public ArrayList<String> mConvertedDataIdsList = new ArrayList<String>();

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //交换数据项的位置
        if (fromPosition == toPosition) {
            // A move onto the same position changes no data, so the id list is not rebuilt in this
            // branch.
            notifyItemMoved(fromPosition, toPosition);
        } else {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(dataInfos, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(dataInfos, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            //保存list中的数据的dataid
            setConvertedList(dataInfos);
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Clears and refills the list rather than replacing it, so anyone holding
     * mConvertedDataIdsList sees the new order.
     */
    private void setConvertedList(ArrayList<BaseDataInfo> dataList) {
        mConvertedDataIdsList.clear();
        for (BaseDataInfo dataInfo : dataList) {
            mConvertedDataIdsList.add(dataInfo.dataId);
        }
    }

    /**
     * Refreshes the id list before the full redraw, so the ids match the new data.
     */
    public void setDataInfos(ArrayList<BaseDataInfo> list) {
        this.dataInfos = list;
        setConvertedList(dataInfos);
        notifyDataSetChanged();
    }

    public void setOnItemClickLitener(OnItemLitener mOnItemLitener) {
        this.mOnItemListener = mOnItemLitener;
    }

    @Override
    public int getItemViewType(int position) {
        int itemType = 0;
        if (dataInfos != null && dataInfos.size() != 0) {
            BaseDataInfo baseDataInfo = dataInfos.get(position);
            if (baseDataInfo instanceof JsonDataInfo) {
                JsonDataInfo jsonDataInfo = (JsonDataInfo) baseDataInfo;
                itemType = jsonDataInfo.ntype.equals("TodoTheme") ? ITEM_TYPE.todo.ordinal() :
                        jsonDataInfo.ntype.equals("CardTheme") ? ITEM_TYPE.card.ordinal() :
                                jsonDataInfo.ntype.equals("CountDownTheme") ? ITEM_TYPE.count.ordinal() :
                                        jsonDataInfo.ntype.equals("DiaryTheme") ? ITEM_TYPE.diary.ordinal() :
                                                jsonDataInfo.ntype.equals("PictureStoryTheme") ? ITEM_TYPE.story.ordinal() :
                                                        ITEM_TYPE.note.ordinal();
            } else {
                itemType = ITEM_TYPE.note.ordinal();
            }
        }
        return itemType;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder viewHolder = null;
        if (viewType == ITEM_TYPE.note.ordinal()) {
            viewHolder = new NoteHolder(mInflater.inflate(R.layout.item_recycle_note, parent, false));
        } else if (viewType == ITEM_TYPE.todo.ordinal()) {
            viewHolder = new ToDoHolder(mInflater.inflate(R.layout.item_recycle_todo, parent, false));
        } else if (viewType == ITEM_TYPE.card.ordinal()) {
            viewHolder = new CardHolder(mInflater.inflate(R.layout.item_recycle_card, parent, false));
        } else if (viewType == ITEM_TYPE.diary.ordinal()) {
            viewHolder = new DiaryHolder(mInflater.inflate(R.layout.item_recycle_diary, parent, false));
        } else if (viewType == ITEM_TYPE.count.ordinal()) {
            viewHolder = new CountHolder(mInflater.inflate(R.layout.item_recycle_count, parent, false));
        } else if (viewType == ITEM_TYPE.story.ordinal()) {
            viewHolder = new StoryHolder(mInflater.inflate(R.layout.item_recycle_story, parent, false));
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseHolder holder, final int position) {
        BaseDataInfo dataInfo = dataInfos.get(position);
        if (holder instanceof ToDoHolder) {
            setToDoDateToView((ToDoHolder) holder, dataInfo);
        } else if (holder instanceof CountHolder) {
            setCountDateToView((CountHolder) holder, dataInfo);
        } else if (holder instanceof StoryHolder) {
            setStoryDateToView((StoryHolder) holder, dataInfo);
        } else if (holder instanceof DiaryHolder) {
            setDiaryDateToView((DiaryHolder) holder, dataInfo);
        } else if (holder instanceof CardHolder) {
            setCardDateToView((CardHolder) holder, dataInfo);
        } else {
            setDateToView((NoteHolder) holder, dataInfo);
        }

        //拖拽(编辑)模式下显示删除图标
        if (this.isDragModel) {
            holder.iv_delete_short_cut.setVisibility(View.VISIBLE);
        } else {
            holder.iv_delete_short_cut.setVisibility(View.GONE);
        }

        // Click listeners are attached only if a listener was registered before this bind.
        if (mOnItemListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isDragModel) {
                        // The position is read at click time, not taken from the bind-time
                        // position, because drags can move the item after it was bound.
                        int pos = holder.getLayoutPosition();
                        mOnItemListener.onItemClick(holder.itemView, pos);
                    }
                }
            });
            // Unlike item clicks, delete clicks are not blocked outside edit mode. The icon is
            // simply hidden there.
            holder.iv_delete_short_cut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getLayoutPosition();
                    mOnItemListener.onItemDelete(holder.itemView, pos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataInfos == null ? 0 : dataInfos.size();
    }

    /**
     * Binds a plain note. With a picture, the image is sized and shown, the description is capped
     * at two lines and mView is hidden. Without one, the image is hidden, mView is shown and the
     * description may use eight lines. Each branch sets every view it touches so recycled holders
     * are reset.
     */
    private void setDateToView(NoteHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            float[] arr = new float[]{0.747f, 1.1f};
            setLoadImageListener(holder.iv_image, url, arr, 15);
            holder.tv_des.setMaxLines(2);
            holder.mView.setVisibility(View.GONE);
        } else {
            holder.tv_des.setMaxLines(8);
            holder.iv_image.setVisibility(View.GONE);
            holder.mView.setVisibility(View.VISIBLE);
        }
        holder.tv_date.setText(year_date_time);
        // With an empty description, a note that has a picture shows no text, and one without a
        // picture shows the no-data string with a leading space.
        if (dataInfo.dataDescribe.isEmpty()) {
            if (url != null) {
                holder.tv_des.setText("");
            } else {
                holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
            }
        } else {
            holder.tv_des.setText(dataInfo.dataDescribe);
        }

        // The title text is still set when it is empty. Only its visibility depends on emptiness.
        if (dataInfo.dataTitle.isEmpty()) {
            holder.tv_title.setVisibility(View.GONE);
        } else {
            holder.tv_title.setVisibility(View.VISIBLE);
        }
        holder.tv_title.setText(dataInfo.dataTitle);
    }

    /**
     * Binds a countdown card. The title, day count and target date come from jsonDescription by
     * key, and each key is read only if present. Values are cast to String, so a non-String value
     * there throws ClassCastException.
     */
    private void setCountDateToView(CountHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            // Same width and height factors, with offset 15, passed to the height calculation in
            // setLoadImageListener.
            float[] arr = new float[]{1.48f, 1.48f};
            setLoadImageListener(holder.iv_image, url, arr, 15);
        } else {
            holder.iv_image.setVisibility(View.GONE);
        }

        // Label meaning "created at" before the formatted creation date.
        holder.tv_create_date.setText("创建于:" + year_date_time);
        if (dataInfo instanceof JsonDataInfo) {
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("countDownTitle")) {
                String content = (String) map.get("countDownTitle");
                holder.tv_title.setText(content);
            }

            if (map.containsKey("countDownDay")) {
                String content = (String) map.get("countDownDay");
                holder.tv_day.setText("" + content);
            }

            if (map.containsKey("countDownDate")) {
                String content = (String) map.get("countDownDate");
                // Label meaning "target date" before the stored date string.
                holder.tv_date.setText("目标日:" + content);
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setDiaryDateToView(DiaryHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy-M-d");
        String week = CommUtils.getWeekOfDate(dataInfo.createTime);
        String year = year_date_time.split("-")[0];
        String month = year_date_time.split("-")[1];
        String day = year_date_time.split("-")[2];
        holder.tv_date.setText(year + "年" + month + "月");
        holder.tv_day.setText(day);
        holder.tv_week.setText(week);

        ViewGroup.LayoutParams lp = holder.iv_diary_bg.getLayoutParams();
        // Card width is half the screen minus 15dp. For a 1080px screen at density 3, w = 540 - 45
        // = 495, and the height becomes (int)(495 * 1.42) = 702.
        float w = (float) ScreenUtils.getScreenWidth(CommUtils.getContext()) / 2 -
                (float) ScreenUtils.dip2px(CommUtils.getContext(), 15f);
        lp.height = (int) (w * 1.420f);
        holder.iv_diary_bg.setLayoutParams(lp);

        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (dataInfo instanceof JsonDataInfo) {
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            // Theme folder layout: THEME_PATH/ntype/templateName/, holding rendering.png and
            // info.json.
            String themePath = ResourceManager.THEME_PATH + File.separator + jsonDataInfo.ntype + File.separator + jsonDataInfo.templateName + File.separator;
            String imagePath = themePath + "rendering.png";
            File file = new File(imagePath);
            if (file.exists()) {
                setItemBgImage(holder.iv_diary_bg, imagePath);
            } else {
                // Resource id 0 clears the image, so a recycled holder does not keep another
                // diary's background.
                holder.iv_diary_bg.setImageResource(0);
            }

            try {
                //字体颜色等其他资源文件
                File infoJsonFile = new File(themePath + "info.json");
                if (infoJsonFile.exists()) {
                    // An info.json without "titlecolor" leaves the text colours as they were. Any
                    // read, JSON or colour-parse failure is caught and printed, and binding
                    // continues.
                    String infojson = FileUtils.getJsonFromSD(infoJsonFile);
                    JSONObject obj = new JSONObject(infojson);
                    if (obj.has("titlecolor")) {
                        String color = obj.getString("titlecolor");
                        int textColor = Color.parseColor("#2a3033");
                        // An empty titlecolor falls back to the fixed default colour. A malformed
                        // one makes parseColor throw into the catch block.
                        if (color != null && !color.isEmpty()) {
                            textColor = Color.parseColor(color);
                        }
                        holder.tv_des.setTextColor(textColor);
                        holder.tv_day.setTextColor(textColor);
                        holder.tv_week.setTextColor(textColor);
                        holder.tv_date.setTextColor(textColor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("DiaryContent")) {
                String content = (String) map.get("DiaryContent");
                // &nbsp; entities are turned into spaces before trimming, so content made only of
                // them counts as empty.
                content = content.replace("&nbsp;", " ").trim();
                // Four outcomes: with no text, the have-picture or no-data string is shown with a
                // leading space; with text, it is shown alone, or below the have-picture string on
                // its own line.
                if (content.isEmpty()) {
                    if (url != null) {
                        holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_have_pic));
                    } else {
                        holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
                    }
                } else {
                    if (url != null) {
                        holder.tv_des.setText(mContent.getResources().getString(R.string.item_have_pic) + "\n" + content);
                    } else {
                        holder.tv_des.setText(content);
                    }
                }
            } else {
                // A diary with no DiaryContent key gets the same placeholders as one with empty
                // content.
                if (url != null) {
                    holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_have_pic));
                } else {
                    holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
                }
            }


        }
    }

    public void setItemBgImage(ImageView iv_image, String url) {
        GlideImageLoader.displayImageGif("file://" + url, iv_image);
    }

    /**
     * Binds a card item: date, optional square image with offset 35, and the description or the
     * no-data string.
     */
    private void setCardDateToView(CardHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        holder.tv_date.setText(year_date_time);
        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            float[] arr = new float[]{1.0f, 1.0f};
            // holder is typed as CardHolder, so this uses CardHolder's own iv_image field, which
            // hides the base field. Both are found by the same id, so they refer to the same view.
            setLoadImageListener(holder.iv_image, url, arr, 35);
        } else {
            holder.iv_image.setVisibility(View.GONE);
        }

        if (dataInfo.dataDescribe.isEmpty()) {
            holder.tv_des.setText(mContent.getResources().getString(R.string.item_no_data));
        } else {
            holder.tv_des.setText(dataInfo.dataDescribe);
        }
    }

    private void setStoryDateToView(StoryHolder holder, BaseDataInfo dataInfo) {
        // Story dates use a dotted year.month.day pattern, and the title comes from
        // CommUtils.getDateTitle applied to the title and description.
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy.M.d");
        String title = CommUtils.getDateTitle(dataInfo.dataTitle, dataInfo.dataDescribe);

        String url = NoteWorker.getFirstPicPath(dataInfo);
        float[] arr = new float[]{0.62f, 0.62f};
        setLoadImageListener(holder.iv_image, url, arr, 15);

        if (title.isEmpty()) {
            holder.tv_title.setText(mContent.getResources().getString(R.string.item_no_data));
        } else {
            holder.tv_title.setText(title);
        }
        holder.tv_date.setText(year_date_time);
    }

    private void setToDoDateToView(ToDoHolder holder, BaseDataInfo dataInfo) {
        if (dataInfo instanceof JsonDataInfo) {
            ArrayList<HashMap> obj = null;
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("TodoContent")) {
                obj = (ArrayList<HashMap>) map.get("TodoContent");
            }
            if (obj == null) {
                obj = new ArrayList<>();
            }
            // Only the first four entries are bound. A list of six fills rows one to four and,
            // through the default case, shows all four.
            for (int i = 0; i < obj.size(); i++) {
                HashMap<String, String> hashMap = (HashMap<String, String>) obj.get(i);
                if (i == 0) {
                    setTodoList(hashMap, holder.tv_todo_one);
                } else if (i == 1) {
                    setTodoList(hashMap, holder.tv_todo_two);
                } else if (i == 2) {
                    setTodoList(hashMap, holder.tv_todo_three);
                } else if (i == 3) {
                    setTodoList(hashMap, holder.tv_todo_four);
                }
            }
            // Sets visibility from the entry count: rows up to the count are shown, and the rest
            // are hidden so a recycled holder does not show stale rows.
            switch (obj.size()) {
                case 0:
                    holder.tv_todo_one.setVisibility(View.GONE);
                    holder.tv_todo_two.setVisibility(View.GONE);
                    holder.tv_todo_three.setVisibility(View.GONE);
                    holder.tv_todo_four.setVisibility(View.GONE);
                    holder.tv_no_data.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.tv_todo_one.setVisibility(View.VISIBLE);
                    holder.tv_todo_two.setVisibility(View.GONE);
                    holder.tv_todo_three.setVisibility(View.GONE);
                    holder.tv_todo_four.setVisibility(View.GONE);
                    holder.tv_no_data.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.tv_todo_one.setVisibility(View.VISIBLE);
                    holder.tv_todo_two.setVisibility(View.VISIBLE);
                    holder.tv_todo_three.setVisibility(View.GONE);
                    holder.tv_todo_four.setVisibility(View.GONE);
                    holder.tv_no_data.setVisibility(View.GONE);
                    break;
                case 3:
                    holder.tv_todo_one.setVisibility(View.VISIBLE);
                    holder.tv_todo_two.setVisibility(View.VISIBLE);
                    holder.tv_todo_three.setVisibility(View.VISIBLE);
                    holder.tv_todo_four.setVisibility(View.GONE);
                    holder.tv_no_data.setVisibility(View.GONE);
                    break;
                default:
                    holder.tv_todo_one.setVisibility(View.VISIBLE);
                    holder.tv_todo_two.setVisibility(View.VISIBLE);
                    holder.tv_todo_three.setVisibility(View.VISIBLE);
                    holder.tv_todo_four.setVisibility(View.VISIBLE);
                    holder.tv_no_data.setVisibility(View.GONE);
                    break;
            }
            if (map.containsKey("TodoTitle")) {
                String title = (String) map.get("TodoTitle");
                holder.tv_title.setText(title);
            }
        }
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        holder.tv_date.setText(year_date_time);
    }

    /**
     * An entry counts as done only when item_done is exactly "1". Any other value gets the open
     * style.
     */
    private void setTodoList(HashMap<String, String> hashMap, TextView textView) {
        if (hashMap.get("item_done").equals("1")) {
            setToDoListYes(textView);
        } else {
            setToDoListNo(textView);
        }
        textView.setText(hashMap.get("item_text"));
    }

    private void setToDoListYes(TextView textView) {
        // setFlags replaces the paint's flags with just strike-through, and setToDoListNo sets
        // them back to 0, so a recycled row switches cleanly between the two styles.
        textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        textView.setTextColor(Color.parseColor("#9CD771"));
        Drawable drawable = mContent.getResources().getDrawable(R.mipmap.mark_main_todo_item_press);
        // setCompoundDrawables uses the drawable's bounds, so they must be set first or the icon
        // is drawn with empty bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    private void setToDoListNo(TextView textView) {
        textView.getPaint().setFlags(0);
        textView.setTextColor(Color.parseColor("#6D6C6C"));
        Drawable drawable = mContent.getResources().getDrawable(R.mipmap.mark_main_todo_item);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Makes the image visible again, since other binds may have hidden it on this recycled view.
     * It then sets the view's height from NoteWorker.getFirstPicHeight using the two factors and
     * the offset dx, and starts the load.
     */
    private void setLoadImageListener(final ImageView iv_image, String url, float[] arr, int dx) {
        iv_image.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = iv_image.getLayoutParams();
        lp.height = (int) NoteWorker.getFirstPicHeight(url, arr[0], arr[1], dx);
        iv_image.setLayoutParams(lp);
        setItemBgImage(iv_image, url);
    }

    /**
     * Views that all six layouts may share, found by id. A layout without one of these ids leaves
     * that field null, as findViewById returns null for ids it cannot find.
     */
    public class BaseHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView tv_date;
        TextView tv_title;
        ImageView iv_image;
        ImageView iv_delete_short_cut;
        FrameLayout bg_fl_item;

        public BaseHolder(View view) {
            super(view);
            this.tv_date = (TextView) view.findViewById(R.id.tv_date);
            this.tv_title = (TextView) view.findViewById(R.id.tv_title);
            this.iv_image = (ImageView) view.findViewById(R.id.iv_image);
            this.iv_delete_short_cut = (ImageView) view.findViewById(R.id.iv_delete_short_cut);
            this.bg_fl_item = (FrameLayout) view.findViewById(R.id.bg_fl_item);
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder holder) {
            if (!isDragModel) {
                isDragModel = true;
                int pos = holder.getAdapterPosition();
                iv_delete_short_cut.setVisibility(View.VISIBLE);
                for (int i = 0; i < dataInfos.size(); i++) {
                    if (pos != i) {
                        notifyItemChanged(i);
                    }
                }
                if (mOnItemListener != null) {
                    mOnItemListener.notifyMainChangeUI(isDragModel);
                }
            }
        }

        @Override
        public void onItemClear() {
            if (mOnItemListener != null) {
                mOnItemListener.UpdateListRank();
            }
        }
    }

    class NoteHolder extends BaseHolder {
        TextView tv_des;
        View mView;

        public NoteHolder(View view) {
            super(view);
            this.tv_des = (TextView) view.findViewById(R.id.tv_des);
            this.mView = view.findViewById(R.id.view);
        }
    }

    class ToDoHolder extends BaseHolder {
        TextView tv_todo_one;
        TextView tv_todo_two;
        TextView tv_todo_three;
        TextView tv_todo_four;
        TextView tv_no_data;

        public ToDoHolder(View view) {
            super(view);
            this.tv_todo_one = (TextView) view.findViewById(R.id.tv_todo_one);
            this.tv_todo_two = (TextView) view.findViewById(R.id.tv_todo_two);
            this.tv_todo_three = (TextView) view.findViewById(R.id.tv_todo_three);
            this.tv_todo_four = (TextView) view.findViewById(R.id.tv_todo_four);
            this.tv_no_data = (TextView) view.findViewById(R.id.tv_no_data);
        }
    }


    /**
     * Story layouts use only the base views.
     */
    class StoryHolder extends BaseHolder {

        public StoryHolder(View view) {
            super(view);
        }
    }

    class DiaryHolder extends BaseHolder {
        TextView tv_day;
        TextView tv_week;
        TextView tv_des;
        ImageView iv_diary_bg;

        public DiaryHolder(View view) {
            super(view);
            this.tv_day = (TextView) view.findViewById(R.id.tv_day);
            this.tv_week = (TextView) view.findViewById(R.id.tv_week);
            this.tv_des = (TextView) view.findViewById(R.id.tv_des);
            this.iv_diary_bg = (ImageView) view.findViewById(R.id.iv_diary_bg);
        }
    }

    /**
     * Redeclares iv_image with the rounded image type, so code that uses CardHolder directly gets
     * the subclass view without a cast.
     */
    class CardHolder extends BaseHolder {

        TextView tv_des;
        XCRoundRectImageView iv_image;

        public CardHolder(View view) {
            super(view);
            this.tv_des = (TextView) view.findViewById(R.id.tv_des);
            this.iv_image = (XCRoundRectImageView) view.findViewById(R.id.iv_image);
        }
    }

    class CountHolder extends BaseHolder {
        TextView tv_day;
        TextView tv_create_date;

        public CountHolder(View view) {
            super(view);
            this.tv_day = (TextView) view.findViewById(R.id.tv_day);
            this.tv_create_date = (TextView) view.findViewById(R.id.tv_create_date);
        }
    }

    /**
     * Callbacks to the screen: item tap, delete tap, edit-mode change (always passed true here),
     * and a request to save the order after a drag.
     */
    public interface OnItemLitener {
        public void onItemClick(View view, int pos);

        public void onItemDelete(View view, int pos);

        public void notifyMainChangeUI(boolean flag);

        public void UpdateListRank();
    }
}
