/*
 * Builds the emoji panel that the bottom area shows when the emoji button is toggled, and sends
 * taps on its items into the HTML editor. The constructor takes shared views and managers from a
 * LayoutManager and inflates a container holding three tab views. It then swaps one of two content
 * layouts into that container: a paged ViewPager of string emojis split into grids of lineCount by
 * columnCount, or a single grid of integer emoji items backed by one of two lists. The field
 * cureetPage records the last chosen tab and decides which list that single grid reads on a tap,
 * while page dots under the pager follow the selected page through currentIndex.
 */
package com.weldario.webeditor.manager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.viewpager.widget.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.webeditor.R;
import com.weldario.webeditor.adapter.EmojGridViewAdapter;
import com.weldario.webeditor.adapter.EmojGridViewPlusAdapter;
import com.weldario.webeditor.adapter.ViewPagerAdapter;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.view.DiaryWriteViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：表情布局管理器
 */
public class LayoutEmojiManager {

    private LayoutInflater mInflater;
    private HtmlManager htmlManager;
    private LayoutColorAndSizeManager layoutColorAndSizeManager;

    private LayoutManager layoutManager;
    private DiaryWriteViewer diaryWriteViewer;

    private View layout_emoj;
    private View layout_emoji_normal;
    private View layout_emoji_specific;
    private LinearLayout ll_emoji_layout;
    private Activity mActivity;
    private ImageButton rb_emoj;
    private ImageButton rb_board;

    /**
     * Tab index set by the three tab listeners: 0 for the paged view, 1 and 2 for the two
     * single-grid lists; the single grid's tap handler reads it.
     */
    private int cureetPage = 0;
    //一个页面的行数
    private int lineCount = 4;
    //一行的列数
    private int columnCount = 6;
    //每页的大小
    private int pageSize = lineCount * columnCount;
    //nomal表情分页数据
    private int pageCount;
    private List<View> views;
    private ViewPagerAdapter vpAdapter;
    private ViewPager vp;

    //页下面的点
    private ImageView[] dots;
    //初始化每页表情数据
    private ArrayList<String> emojLists;
    //当前选中的点
    private int currentIndex;

    //特殊表情显示数据
    ArrayList<Integer> emojiListOne;
    ArrayList<Integer> emojiListTwo;
    private EmojGridViewPlusAdapter emojAdapter;

    /**
     * Order matters here: views are inflated before their children are looked up, the normal
     * layout is attached first so the panel opens on the paged tab, emojiListOne is loaded before
     * initEmojImg builds its adapter on it, and the pager pages and dots are built last.
     */
    LayoutEmojiManager(LayoutManager layoutManager){
        this.layoutManager = layoutManager;
        mActivity = layoutManager.mActivity;
        this.mInflater = layoutManager.mInflater;
        this.htmlManager = layoutManager.htmlManager;
        this.diaryWriteViewer = layoutManager.diaryWriteViewer;
        rb_board = layoutManager.rb_board;
        rb_emoj = layoutManager.rb_emoj;

        // Inflated without a parent so each layout can later be attached to ll_emoji_layout or to
        // the shared bottom container.
        layout_emoj = mInflater.inflate(R.layout.layout_emoj,null);
        layout_emoji_normal = mInflater.inflate(R.layout.layout_emoji_normal,null);
        layout_emoji_specific = mInflater.inflate(R.layout.layout_emoji_specific,null);
        ll_emoji_layout = (LinearLayout) layout_emoj.findViewById(R.id.ll_emoji_layout);

        TextView emoj_one = (TextView) layout_emoj.findViewById(R.id.emoj_one);
        emoj_one.setText(EditorUtils.newString(128515));
        ImageView emoj_two = (ImageView) layout_emoj.findViewById(R.id.emoj_two);
        ImageView emoj_three = (ImageView) layout_emoj.findViewById(R.id.emoj_three);

        addEmojiLayout(layout_emoji_normal);
        initEmojDataOne();
        initEmojDataTwo();
        initEmojImg();
        setEmojListener(emoj_one,emoj_two,emoj_three);
        initEmoj();
    }

    /**
     * 给颜色和字体粗细布局注入的的管理器
     */
    public void setLayoutColorAndSizeManager(LayoutColorAndSizeManager layoutColorAndSizeManager){
        this.layoutColorAndSizeManager = layoutColorAndSizeManager;
    }

    /**
     * 表情布局点击事件
     */
    public void setOnEmojiClick(){
        // The emoji button's tag is non-null only while its panel is showing (showLayout sets it,
        // hideLayout clears it), so null means open the panel; otherwise the other panels are
        // reset against the keyboard button, and the keyboard is brought back if the editor had
        // focus, or the bottom area is collapsed.
        if (rb_emoj.getTag() == null) {
            layoutManager.hideOthers(rb_emoj);//隐藏其他布局
            layoutManager.showLayout(rb_emoj, layout_emoj, R.mipmap.btn_emoji_activated);
        } else {
            layoutManager.hideOthersSaveKeyboard(rb_board);
            if (LayoutManager.webIsFocus){
                EditorUtils.showKeyBoard(diaryWriteViewer);
            }else {
                layoutManager.hideBottom();
            }
        }
    }

    private void initEmojDataOne(){
        emojiListOne = EditorUtils.getEmojItemListPlus(EditorConst.MYEMOJ_VALUES_ONE);
    }

    private void initEmojDataTwo(){
        emojiListTwo = EditorUtils.getEmojItemListPlus(EditorConst.MYEMOJ_VALUES_two);
    }

    private void initEmojImg(){
        GridView gridView = (GridView) layout_emoji_specific.findViewById(R.id.gv_emoj);
        // One adapter serves both special lists; the tab listeners swap its data with setEmoji
        // instead of creating new adapters.
        emojAdapter = new EmojGridViewPlusAdapter(mActivity,emojiListOne);
        gridView.setAdapter(emojAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the list picked by cureetPage: tab 1 reads emojiListOne and any
                // other value reads emojiListTwo.
                if (cureetPage == 1){
                    htmlManager.addEmoj(mActivity,emojiListOne.get(position));
                }else {
                    htmlManager.addEmoj(mActivity,emojiListTwo.get(position));
                }
            }
        });
    }

    private void setEmojListener(TextView emoj_one, ImageView emoj_two, ImageView emoj_three){
        emoj_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cureetPage = 0;
                addEmojiLayout(layout_emoji_normal);
            }
        });

        emoj_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cureetPage = 1;
                addEmojiLayout(layout_emoji_specific);
                emojAdapter.setEmoji(emojiListOne);
            }
        });

        emoj_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cureetPage = 2;
                addEmojiLayout(layout_emoji_specific);
                emojAdapter.setEmoji(emojiListTwo);
            }
        });
    }

    /**
     * The container is emptied first so only one content layout is attached at a time; each layout
     * is a single view instance and can have only one parent.
     */
    private void addEmojiLayout(View view){
        ll_emoji_layout.removeAllViews();
        ll_emoji_layout.addView(view);
    }

    private void initEmoj(){
        initViewPagerViews();
        //计算ViewPager一共包含的页数
        initPageCount();
        //初始化每页 下面的小圆点
        initGridDots();
    }

    private void initViewPagerViews() {
        views = new ArrayList<View>();
        vp = (ViewPager)layout_emoji_normal.findViewById(R.id.viewpager);
        // Only page selection is handled, to move the highlighted dot.
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setCurrentDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 初始化页数，及表情初始化
     */
    private void initPageCount(){
        emojLists = EditorUtils.getEmojItemList(EditorConst.MYEMOJ_VALUES);
        // Ceiling division: 50 emojis with pageSize 24 give 50 / 24 = 2 plus one page for the
        // remainder of 2, so 3 pages, while 48 give exactly 2; an empty list gives 0 pages.
        pageCount = (emojLists.size() / pageSize) ;
        if (emojLists.size() % pageSize > 0){
            pageCount++;
        }

        // Pages must be added to views before the adapter is created over that list.
        initPageData();
        vpAdapter = new ViewPagerAdapter(views, mActivity);
        vp.setAdapter(vpAdapter);
    }

    private void initPageData(){
        for (int i = 0; i < pageCount; i++) {
            // Final so each page's listener inserts from its own slice; position in the listener
            // is relative to that page, not to emojLists.
            final List<String> emojlist = getData(i);
            // 将数据保持至gridview中
            GridView view = new GridView(mActivity);
            EmojGridViewAdapter emojGridViewAdapter = new EmojGridViewAdapter(mActivity, emojlist);
            view.setAdapter(emojGridViewAdapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //添加一个表情
                    htmlManager.insertText(emojlist.get(position));
                }
            });
            // Each page is a grid of columnCount columns that stretch to fill the width, with a
            // transparent selector so taps show no highlight.
            view.setNumColumns(columnCount);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(25);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 65, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            views.add(view);
        }
    }

    /**
     * 获取某一页的表情数据
     * @return
     */
    private List<String> getData(int pageIndex) {
        // For page 2 with pageSize 24 the range is 48 to 72, clipped to the list size, so with 50
        // emojis the last page holds items 48 and 49; the slice is copied into a new list for the
        // page to keep.
        int startIndex = pageIndex * pageSize;
        int endIndex = startIndex + pageSize;
        if (endIndex > emojLists.size()) {
            endIndex = emojLists.size();
        }
        List<String> list = new ArrayList<String>();
        list.clear();
        list.addAll(emojLists.subList(startIndex, endIndex));
        return list;
    }

    /**
     * 初始化圆点
     */
    private void initGridDots() {
        LinearLayout ll = (LinearLayout)layout_emoji_normal.findViewById(R.id.ll_point);
        // One dot per page is inflated and appended to ll_point; dots[i] is read back by child
        // index, so ll_point must start empty for the indices to match the pages.
        dots = new ImageView[views.size()];
        for (int i = 0; i < views.size(); i++) {
            ImageView imageView = (ImageView) mInflater.inflate(R.layout.point_imageview,null);
            ll.addView(imageView);

            dots[i] = (ImageView)ll.getChildAt(i);
            dots[i].setEnabled(true);// 都设为灰色
        }
        // Needs at least one page, since the first dot is marked selected without a size check; a
        // disabled dot is the selected look.
        currentIndex = 0;
        dots[currentIndex].setEnabled(false);// 设置为白色，即选中状态
    }
    /**
     * 设置当前圆点的位置
     */
    private void setCurrentDot(int positon) {
        // Out-of-range positions and reselecting the current page are ignored; otherwise the new
        // dot is shown as selected and the previous one reverts.
        if (positon < 0 || positon > views.size() - 1 || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = positon;
    }
}
