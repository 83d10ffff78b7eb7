/*
 * Shows note records of six kinds in a RecyclerView staggered grid, each kind with its own layout
 * and holder class. onCreateHolder turns a view-type ordinal into an inflated holder.
 * onBindItemView picks a per-kind filler by holder class, then applies the selection overlay and
 * the click handlers. Selection state is shared through isSelected (adapter position to flag) and
 * isSelectedDataIds (data ids). initDataSelect rebuilds both whenever setDataInfos is called, and
 * setSelectModel keeps the ids in step during each bind. A list must be set before any bind,
 * because binding indexes dataInfos by position.
 */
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Header and footer binding are left empty, so only item views get content from this subclass.
 */
public class MainRecycleViewAdapter extends StaggeredGridLayoutAdapter {
    /**
     * Optional; when it is null at bind time, no click or long-click handlers are attached to the
     * item view.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * The Activity passed to the constructor, used to look up strings and drawables.
     */
    private Context mContent;
    private LayoutInflater mInflater;
    /**
     * Same list object handed to the base adapter; setSelectModel reads dataId from it by layout
     * position.
     */
    private ArrayList<BaseDataInfo> dataInfos;
    /**
     * One entry per position from 0 to size-1, all false after initDataSelect. It is public so
     * callers can flip entries and then call refreshItemChanged.
     */
    public HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
    /**
     * Holds the dataId of each item whose overlay was visible at its last bind; the contains check
     * keeps each id in it once.
     */
    public ArrayList<String> isSelectedDataIds = new ArrayList<String>();

    public enum ITEM_TYPE {
        note, diary, card, todo, count, story
    }

    public MainRecycleViewAdapter(Activity context) {
        super(context);
        this.mContent = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 加载记事选择列表
     */
    public void initDataSelect() {
        // Both collections are cleared before refilling so positions and ids from an earlier list
        // cannot survive; for a 3-item list the map ends as {0:false, 1:false, 2:false}.
        isSelected.clear();
        isSelectedDataIds.clear();
        for (int i = 0; i < dataInfos.size(); i++) {
            isSelected.put(i, false);
        }
    }

    /**
     * 选择状况发生改变
     */
    public void refreshItemChanged() {
        // Only positions whose flag is true are notified, so rows whose flag is false are not
        // redrawn by this call.
        for (Map.Entry<Integer, Boolean> entry : isSelected.entrySet()) {
            if (entry.getValue()) {
                notifyItemChanged(entry.getKey());
            }
        }
    }

    /**
     * Both overloads give the list to the base adapter first, keep a reference, then reset
     * selection, so each new list starts with nothing selected.
     */
    public void setDataInfos(ArrayList<BaseDataInfo> datas, int flag) {
        super.setDataInfos(datas, flag);
        dataInfos = datas;
        initDataSelect();
    }

    public void setDataInfos(ArrayList<BaseDataInfo> datas) {
        super.setDataInfos(datas);
        dataInfos = datas;
        initDataSelect();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Compares viewType against each enum ordinal in turn; a value matching none of the six
     * returns null.
     */
    @Override
    public BaseHolder onCreateHolder(ViewGroup parent, int viewType) {
        BaseHolder viewHolder = null;
        if (viewType == ITEM_TYPE.note.ordinal()) {
            viewHolder = new NoteHolder(mInflater.inflate(
                    R.layout.item_recycle_note, parent, false));
        } else if (viewType == ITEM_TYPE.todo.ordinal()) {
            viewHolder = new ToDoHolder(mInflater.inflate(
                    R.layout.item_recycle_todo, parent, false));
        } else if (viewType == ITEM_TYPE.card.ordinal()) {
            viewHolder = new CardHolder(mInflater.inflate(
                    R.layout.item_recycle_card, parent, false));
        } else if (viewType == ITEM_TYPE.diary.ordinal()) {
            viewHolder = new DiaryHolder(mInflater.inflate(
                    R.layout.item_recycle_diary, parent, false));
        } else if (viewType == ITEM_TYPE.count.ordinal()) {
            viewHolder = new CountHolder(mInflater.inflate(
                    R.layout.item_recycle_count, parent, false));
        } else if (viewType == ITEM_TYPE.story.ordinal()) {
            viewHolder = new StoryHolder(mInflater.inflate(
                    R.layout.item_recycle_story, parent, false));
        }
        return viewHolder;
    }

    @Override
    protected void onBindHeaderView(View headerView) {

    }

    @Override
    protected void onBindFooterView(View footerView) {

    }

    @Override
    protected void onBindItemView(BaseHolder holder, BaseDataInfo dataInfo) {
        // Order matters only for readability since the holder classes are siblings. Anything that
        // is none of the five named classes is cast to NoteHolder, the only other class
        // onCreateHolder builds.
        if (holder instanceof ToDoHolder)
            setToDoDateToView((ToDoHolder) holder, dataInfo);
        else if (holder instanceof CountHolder)
            setCountDateToView((CountHolder) holder, dataInfo);
        else if (holder instanceof StoryHolder)
            setStoryDateToView((StoryHolder) holder, dataInfo);
        else if (holder instanceof DiaryHolder)
            setDiaryDateToView((DiaryHolder) holder, dataInfo);
        else if (holder instanceof CardHolder)
            setCardDateToView((CardHolder) holder, dataInfo);
        else
            setDateToView((NoteHolder) holder, dataInfo);

        // Runs after the content fillers, so the overlay and the id list reflect isSelected for
        // the position being bound.
        setSelectModel(holder);

        if (mOnItemClickListener != null) {
            setClickListener(holder);
        }
    }

    /**
     * 绑定点击和长按事件
     *
     * @param holder
     */
    private void setClickListener(final BaseHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read when the click happens, not captured at bind, so it follows
                // moves made since binding.
                int pos = holder.getLayoutPosition();
                mOnItemClickListener.onItemClick(holder.itemView, pos);
            }
        });
        holder.itemView
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = holder.getLayoutPosition();
                        // The listener's return value is passed back as the long-click result,
                        // deciding whether the event is consumed.
                        return mOnItemClickListener.onItemLongClick(holder.itemView, pos);
                    }
                });
    }

    /**
     * 普通类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    private void setDateToView(NoteHolder holder, BaseDataInfo dataInfo) {
        // Date is shown as year, month and day with Chinese unit characters and no leading zeros.
        String year_date_time = CommUtils
                .paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        // A null path means the note has no picture. With a picture, the image is sized and shown,
        // the text is capped at 2 lines and the spacer view is hidden. Without one, the text gets
        // 8 lines, the image is hidden and the spacer is shown.
        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            float[] arr = {0.747f, 1.1f};
            setLoadImageListener(holder.iv_image, url, arr, 15);
            holder.tv_des.setMaxLines(2);
            holder.mView.setVisibility(View.GONE);
        } else {
            holder.tv_des.setMaxLines(8);
            holder.iv_image.setVisibility(View.GONE);
            holder.mView.setVisibility(View.VISIBLE);
        }
        holder.tv_date.setText(year_date_time);

        // An empty description shows blank text when there is a picture, and the no-data string
        // with a leading space when there is none.
        if (dataInfo.dataDescribe.isEmpty()) {
            if (url != null)
                holder.tv_des.setText("");
            else
                holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
        } else
            holder.tv_des.setText(dataInfo.dataDescribe);
        // An empty title hides the title view, and the text is still set so a recycled view never
        // keeps an old title.
        if (dataInfo.dataTitle.isEmpty())
            holder.tv_title.setVisibility(View.GONE);
        else
            holder.tv_title.setVisibility(View.VISIBLE);
        holder.tv_title.setText(dataInfo.dataTitle);
    }

    /**
     * 倒数日类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    private void setCountDateToView(CountHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils
                .paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            // Equal width and height factors of 1.480 go to getFirstPicHeight with a 15 px offset;
            // without a picture the image view is hidden.
            float[] arr = {1.480f, 1.480f};
            setLoadImageListener(holder.iv_image, url, arr, 15);
        } else {
            holder.iv_image.setVisibility(View.GONE);
        }
        holder.tv_create_date.setText("创建于:" + year_date_time);
        // Count fields come only from JsonDataInfo. Each key is optional, and a missing key leaves
        // whatever text the recycled holder had. Values are cast to String, so another type throws
        // ClassCastException.
        if (dataInfo instanceof JsonDataInfo) {
            String content;
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("countDownTitle")) {
                content = (String) map.get("countDownTitle");
                holder.tv_title.setText(content);
            }
            if (map.containsKey("countDownDay")) {
                content = (String) map.get("countDownDay");
                // Appending an empty string makes a null value display as the text null.
                holder.tv_day.setText(content + "");
            }
            if (map.containsKey("countDownDate")) {
                content = (String) map.get("countDownDate");
                holder.tv_date.setText("目标日:" + content);
            }
        }
    }

    /**
     * 日记类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setDiaryDateToView(DiaryHolder holder, BaseDataInfo dataInfo) {
        // The "yyyy-M-d" pattern yields exactly three dash-separated parts, read below as year,
        // month and day by index.
        String year_date_time = CommUtils.paserTimeToYMD(dataInfo.createTime, "yyyy-M-d");
        String week = CommUtils.getWeekOfDate(dataInfo.createTime);
        String year = year_date_time.split("-")[0];
        String month = year_date_time.split("-")[1];
        String day = year_date_time.split("-")[2];
        holder.tv_date.setText(year + "年" + month + "月");
        holder.tv_day.setText(day);
        holder.tv_week.setText(week);
        ViewGroup.LayoutParams lp = holder.iv_diary_bg.getLayoutParams();
        // The background width is half the screen width minus 15 dp, and its height is 1.42 times
        // that. For example, a 1080 px screen at 3x density gives w = 540 - 45 = 495 and h =
        // 702.9, stored as 702.
        float w = ScreenUtils.getScreenWidth(CommUtils.getContext()) / 2 - ScreenUtils.dip2px(CommUtils.getContext(), 15);
        float h = w * 1.42f;
        lp.height = (int) h;
        holder.iv_diary_bg.setLayoutParams(lp);
        String url = NoteWorker.getFirstPicPath(dataInfo);

        if (dataInfo instanceof JsonDataInfo) {
            String content;
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            // Theme files live in a folder built from THEME_PATH, the note's ntype and its
            // templateName, each separated by the platform separator.
            String basePath = ResourceManager.THEME_PATH + File.separator + jsonDataInfo.ntype + File.separator + jsonDataInfo.templateName + File.separator;
            String bgPath = basePath + "rendering.png";
            if (new File(bgPath).exists()) {
                setItemBgImage(holder.iv_diary_bg, bgPath);
            } else {
                // Resource 0 clears the image so a recycled holder does not keep another diary's
                // background.
                holder.iv_diary_bg.setImageResource(0);
            }

            // info.json may set titlecolor for the date, day, week and description. An empty value
            // falls back to a fixed dark grey. Any read or parse failure is printed and leaves the
            // colours as they were.
            try {
                File json = new File(basePath + "info.json");
                if (json.exists()) {
                    String info = FileUtils.getJsonFromSD(json);
                    JSONObject data = new JSONObject(info);
                    if (data.has("titlecolor")) {
                        String titlecolor = data.getString("titlecolor");
                        int color;
                        if (null != titlecolor && !titlecolor.isEmpty()) {
                            color = Color.parseColor(titlecolor);
                        } else {
                            color = Color.parseColor("#2a3033");
                        }
                        holder.tv_des.setTextColor(color);
                        holder.tv_day.setTextColor(color);
                        holder.tv_week.setTextColor(color);
                        holder.tv_date.setTextColor(color);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // DiaryContent has &nbsp; entities turned into spaces and is trimmed. The four
            // picture/content cases then choose between the have-picture marker, the content, both
            // on two lines, or the no-data string.
            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("DiaryContent")) {
                content = (String) map.get("DiaryContent");
                content = content.replace("&nbsp;", " ").trim();
                if (content.isEmpty()) {
                    if (url != null)
                        holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_have_pic));
                    else
                        holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
                } else {
                    if (url != null)
                        holder.tv_des.setText(mContent.getResources().getString(R.string.item_have_pic) + "\n" + content);
                    else
                        holder.tv_des.setText(content);
                }
            } else {
                if (url != null)
                    holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_have_pic));
                else
                    holder.tv_des.setText(" " + mContent.getResources().getString(R.string.item_no_data));
            }
        }
    }

    public void setItemBgImage(ImageView iv_image, String url) {
        GlideImageLoader.displayImageGif("file://" + url, iv_image);
    }

    /**
     * 名片类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    private void setCardDateToView(CardHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils
                .paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        holder.tv_date.setText(year_date_time);

        String url = NoteWorker.getFirstPicPath(dataInfo);
        if (url != null) {
            // Square factors with a 35 px offset size the card picture; without one the image is
            // hidden.
            float[] arr = {1.0f, 1.0f};
            setLoadImageListener(holder.iv_image, url, arr, 35);
        } else {
            holder.iv_image.setVisibility(View.GONE);
        }

        // An empty description shows the no-data string without the leading space used elsewhere.
        if (dataInfo.dataDescribe.isEmpty()) {
            holder.tv_des.setText(mContent.getResources().getString(R.string.item_no_data));
        } else {
            holder.tv_des.setText(dataInfo.dataDescribe);
        }
    }

    /**
     * 故事类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    private void setStoryDateToView(StoryHolder holder, BaseDataInfo dataInfo) {
        String year_date_time = CommUtils
                .paserTimeToYMD(dataInfo.createTime, "yyyy.M.d");
        // The displayed title comes from getDateTitle applied to both the title and the
        // description; an empty result shows the no-data string.
        String title = CommUtils
                .getDateTitle(dataInfo.dataTitle, dataInfo.dataDescribe);
        String url = NoteWorker.getFirstPicPath(dataInfo);
        float[] arr = {0.620f, 0.620f};
        // Unlike the other fillers, this one sizes and loads the image without checking the path
        // for null.
        setLoadImageListener(holder.iv_image, url, arr, 15);

        if (title.isEmpty())
            holder.tv_title.setText(mContent.getResources().getString(R.string.item_no_data));
        else
            holder.tv_title.setText(title);
        holder.tv_date.setText(year_date_time);
    }

    /**
     * 待办类型 设置控件内容
     *
     * @param holder
     * @param dataInfo
     */
    private void setToDoDateToView(ToDoHolder holder, BaseDataInfo dataInfo) {
        if (dataInfo instanceof JsonDataInfo) {
            ArrayList<HashMap> obj = null;
            JsonDataInfo jsonDataInfo = (JsonDataInfo) dataInfo;
            HashMap<String, Object> map = jsonDataInfo.jsonDescription;
            if (map.containsKey("TodoContent")) {
                obj = (ArrayList<HashMap>) map.get("TodoContent");
            }
            if (obj == null) {
                obj = new ArrayList<HashMap>();
            }
            // Only the first four entries fill rows. With six entries, rows one to four are filled
            // and entries five and six are not shown.
            for (int i = 0; i < obj.size(); i++) {
                HashMap<String, String> hashMap = obj.get(i);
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
            // Visibility follows the entry count so recycled holders hide rows left over from a
            // longer list; any count of 4 or more shows all four rows.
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
        String year_date_time = CommUtils
                .paserTimeToYMD(dataInfo.createTime, "yyyy年M月d日");
        holder.tv_date.setText(year_date_time);
    }

    /**
     * 待办事件列表更改
     *
     * @param hashMap
     */
    private void setTodoList(HashMap<String, String> hashMap, TextView textView) {
        // item_done equal to "1" gives the done style, and any other value the open style. A map
        // with no item_done throws NullPointerException here.
        if (hashMap.get("item_done").equals("1")) {
            setToDoListYes(textView);
        } else {
            setToDoListNo(textView);
        }
        textView.setText(hashMap.get("item_text"));
    }

    private void setToDoListYes(TextView textView) {
        //一条直线横线在中间
        textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        textView.setTextColor(Color.parseColor("#9CD771"));

        Drawable drawable = mContent.getResources().getDrawable(R.mipmap.mark_main_todo_item_press);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size first or the icon would not appear.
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
     * 设置选择模式
     *
     * @param holder
     */
    private void setSelectModel(BaseHolder holder) {
        // When the position is outside the map, overlay visibility is left as the recycled view
        // had it, and the id list below still follows that visibility.
        int position = holder.getLayoutPosition();
        if (null != isSelected && position < isSelected.size()) {
            holder.bg_fl_item.setVisibility(isSelected.get(position) ? View.VISIBLE : View.GONE);
        }
        String id = dataInfos.get(position).dataId;
        // The id list mirrors the overlay: the id is added once when the overlay is visible and
        // removed when it is not.
        if (holder.bg_fl_item.getVisibility() == View.VISIBLE) {
            if (!isSelectedDataIds.contains(id)) {
                isSelectedDataIds.add(id);
            }
        } else {
            isSelectedDataIds.remove(id);
        }
    }

    /**
     * 设置图片大小
     *
     * @param iv_image
     * @param url
     * @param arr
     * @param dx
     */
    private void setLoadImageListener(ImageView iv_image, String url,
                                      float[] arr, int dx) {
        // Visibility is restored first because other fillers may have hidden this view in a
        // recycled holder. Only the height is set, computed by getFirstPicHeight from the two
        // factors and the pixel offset.
        iv_image.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = iv_image.getLayoutParams();
        lp.height = (int) NoteWorker.getFirstPicHeight(url, arr[0], arr[1], dx);
        iv_image.setLayoutParams(lp);
        setItemBgImage(iv_image, url);
    }

    /**
     * Adds the description text and a spacer view that is shown only when a note has no picture.
     */
    static class NoteHolder extends BaseHolder {
        TextView tv_des;
        View mView;

        public NoteHolder(View view) {
            super(view);
            tv_des = (TextView) view.findViewById(R.id.tv_des);
            mView = view.findViewById(R.id.view);
        }
    }

    /**
     * 待办
     */
    static class ToDoHolder extends BaseHolder {
        TextView tv_todo_one;
        TextView tv_todo_two;
        TextView tv_todo_three;
        TextView tv_todo_four;
        TextView tv_no_data;

        public ToDoHolder(View view) {
            super(view);
            tv_todo_one = (TextView) view.findViewById(R.id.tv_todo_one);
            tv_todo_two = (TextView) view.findViewById(R.id.tv_todo_two);
            tv_todo_three = (TextView) view.findViewById(R.id.tv_todo_three);
            tv_todo_four = (TextView) view.findViewById(R.id.tv_todo_four);
            tv_no_data = (TextView) view.findViewById(R.id.tv_no_data);
        }
    }

    /**
     * 倒计日
     */
    static class CountHolder extends BaseHolder {
        TextView tv_day;
        TextView tv_create_date;

        public CountHolder(View view) {
            super(view);
            tv_day = (TextView) view.findViewById(R.id.tv_day);
            tv_create_date = (TextView) view.findViewById(R.id.tv_create_date);
        }
    }

    /**
     * 名片
     */
    static class CardHolder extends BaseHolder {
        TextView tv_des;
        XCRoundRectImageView iv_image;

        public CardHolder(View view) {
            super(view);
            tv_des = (TextView) view.findViewById(R.id.tv_des);
            iv_image = (XCRoundRectImageView) view.findViewById(R.id.iv_image);
        }
    }

    /**
     * 日记
     */
    class DiaryHolder extends BaseHolder {
        TextView tv_day;
        TextView tv_week;
        TextView tv_des;
        ImageView iv_diary_bg;

        public DiaryHolder(View view) {
            super(view);
            tv_day = (TextView) view.findViewById(R.id.tv_day);
            tv_week = (TextView) view.findViewById(R.id.tv_week);
            tv_des = (TextView) view.findViewById(R.id.tv_des);
            iv_diary_bg = (ImageView) view.findViewById(R.id.iv_diary_bg);
        }
    }

    /**
     * 故事
     */
    static class StoryHolder extends BaseHolder {
        public StoryHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up the views every layout may share. findViewById returns null for any id a layout
     * lacks, so fillers only touch the fields their layout provides.
     */
    public static class BaseHolder extends RecyclerView.ViewHolder {
        TextView tv_date;
        TextView tv_title;
        ImageView iv_image;
        FrameLayout bg_fl_item;

        public BaseHolder(View view) {
            super(view);
            tv_date = (TextView) view.findViewById(R.id.tv_date);
            tv_title = (TextView) view.findViewById(R.id.tv_title);
            iv_image = (ImageView) view.findViewById(R.id.iv_image);
            bg_fl_item = (FrameLayout) view.findViewById(R.id.bg_fl_item);
        }
    }

    /**
     * 点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }
}
