/*
 * Shows tags grouped by the first letter of their pinyin, with a side letter bar for jumping
 * through the list. On each resume initData asks TagManager for the tags of the category chosen by
 * the activity's mFrom, and the result comes back as a REF_SUCCESS message.
 * processMainHandleMessage then shows either the error page or the content and calls parseDataTag.
 * That method builds TagModels, sorts them, groups them into treeMapData through sortData,
 * flattens the map into parallel key and value lists through parseTreeMap, and hands them to the
 * adapter. The letter bar and the scroll listener both translate between positions in those lists
 * and indexes in LETTERS.
 */
package com.weldario.app.note.controller;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectActivity;
import com.weldario.app.note.activity.InfoTagActivity;
import com.weldario.app.note.activity.NoteListActivity;
import com.weldario.app.note.adapter.InfoTagAdapter;
import com.weldario.app.note.compoment.InfoTagTextWatcher;
import com.weldario.app.unit.entity.TagModel;
import com.weldario.app.unit.view.QuickIndexBar;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataTagInfo;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.mark.model.manager.TagManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

public class InfoTagController extends BaseController {
    /**
     * A letter's index here is the index passed to quick_index_bar.setCurrentIndex, so the order
     * must match the bar's letters.
     */
    private static final String [] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                                             "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * These codes serve both as main-handler message ids and as view states for changeViewByState.
     */
    private static final int REF_ERROR = -1;
    private static final int REFRESHING = 10000;
    private static final int REF_SUCCESS = 10001;

    private static final int TEMP_TEST = 122323;

    private InfoTagActivity mActivity;
    private InfoTagAdapter mAdapter;

    private static final String [] STR = {"apple", "archer", "@", "#$%", "@&*^sfd", "如果", "问到",
                                     "《数码宝贝》", "里颜值", "最高的", "お気に入りの", "是谁，估",
                                     "计有90%", "会想到", "天使兽，", "他的究", "极体那",
                                     "六翼天使", "デジタル宝物", "漫迷们留下", "了深刻的",
                                     "印象。", "不过事", "ニコール，", "他的颜",
                                     "值虽高，", "但并不是最高。", "今天，", "我们",
                                     "就来", "盘点一", "下", "《数码宝贝》",
                                     "中那些拥", "有超高颜值的数码兽。"};

    /**
     * Parallel lists rebuilt by parseTreeMap: entry i of treeMapKeyList is the letter whose tags
     * are entry i of treeMapValueList, so position i in the list belongs to that letter.
     */
    private ArrayList<String> treeMapKeyList = new ArrayList<>();
    private ArrayList<ArrayList<TagModel>> treeMapValueList = new ArrayList<>();
    private TreeMap<String, ArrayList<TagModel>> treeMapData;
    /**
     * Holds the "#" group of tags whose pinyin starts with a non-letter, kept apart from the
     * letter lists.
     */
    private ArrayList<TagModel> specialTag = new ArrayList<>();

    private ArrayList<DataTagInfo> mDataTagList;
    private ArrayList<TagModel> mTagModels;

    public InfoTagController(BaseActivity act) {
        super(act);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads the tags on every resume, so the list follows changes made on other screens.
        initData();
    }

    @Override
    protected void initView() {
        // mActivity is set here and used by every later listener and handler, so this must run
        // before them.
        mActivity = (InfoTagActivity) currAct;
        mDataTagList = new ArrayList<>();
        mTagModels = new ArrayList<>();
        treeMapData = new TreeMap<>();
    }

    @Override
    protected void initEventListener(){
        mActivity.quick_index_bar.setOnLetterChangeListener(new QuickIndexBar.OnLetterChangeListener(){

            @Override
            public void onLetterChange(String letter){
                // Rebuilds the letter keys from the current map on each tap, in TreeMap order,
                // comparing each key against the "#" literal to leave the special group out.
                Set<String> keys = treeMapData.keySet();
                ArrayList<String> treeMapKeyList = new ArrayList<>();
                for (String key : keys){
                    if (key != "#") {
                        treeMapKeyList.add(key);
                    }
                }

                // The list position to select is the letter's index among the letter keys. For
                // example, with keys A, C and #, tapping C selects position 1.
                for (int i = 0; i < treeMapKeyList.size(); i ++){
                    if (TextUtils.equals(letter, treeMapKeyList.get(i))){
                        mActivity.list_view_container.setSelection(i);
                        break;
                    }
                }

                // The "#" group sits after all letter groups, so with keys A, C and # it is
                // selected at position 2.
                if (letter.equals("#")){
                    mActivity.list_view_container.setSelection(treeMapKeyList.size());
                }
            }

            @Override
            public void onIsShowText(Boolean b) {

            }
        });

        mActivity.list_view_container.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent){
                // Returning false leaves every touch to the list's own scrolling.
                return false;
            }
        });

        mActivity.list_view_container.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean touchScroll = false;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    //滑动的状态发生改变
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // The flag is set only by a finger drag and cleared at idle, so a fling
                        // after a drag still updates the bar. Jumps made by setSelection from the
                        // bar leave it false and do not feed back into the bar.
                        touchScroll = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        touchScroll = false;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView adapter, int firstVisiableItem, int lastVisiableItem,
                                 int totalCount) {

                // Reads the field treeMapKeyList, not the local list in onLetterChange. Positions
                // past the letter keys, such as the "#" group, leave the bar unchanged.
                if (treeMapKeyList != null && firstVisiableItem < treeMapKeyList.size() && touchScroll) {
                    String letter = treeMapKeyList.get(firstVisiableItem);
                    for (int i = 0; i < LETTERS.length; i++) {
                        if (LETTERS[i].equals(letter)) {
                            mActivity.quick_index_bar.setCurrentIndex(i);
                        }
                    }
                }
            }
        });

        mActivity.btn_add_tag.setOnClickListener(this);
        mActivity.et_add_tag.addTextChangedListener(new InfoTagTextWatcher());

    }

    private void parseDataTag(ArrayList<DataTagInfo> dataTagInfoList){

        // Rebuilt from scratch on every result, so no tags from an earlier load remain.
        mTagModels.clear();

        for (DataTagInfo info: dataTagInfoList){
            TagModel tm = new TagModel(info.tag_count, info.tag_name, info.data_id);

            mTagModels.add(tm);
        }

        Collections.sort(mTagModels);

        sortData(mTagModels);

        parseTreeMap();

        // The adapter is created once; later results only replace its data and refresh it.
        if (mAdapter == null){
            mAdapter = new InfoTagAdapter(mActivity, specialTag);
            mAdapter.setData(treeMapData, treeMapKeyList, treeMapValueList);
            mActivity.list_view_container.setAdapter(mAdapter);
        }else {
            mAdapter.setData(treeMapData, treeMapKeyList, treeMapValueList);
            mAdapter.notifyDataSetChanged();
        }

        // Called on every parse, so each call installs a new click listener in place of the last.
        handleAdapterEvent();

        judgeNoContainsLetter(treeMapData);
    }

    @Override
    protected void initData() {

        ArrayList<String> categories = new ArrayList<>();
        // Any other mFrom value, including null, leaves the category list empty.
        if (mActivity.mFrom != null && mActivity.mFrom.equals("diary")) {
            categories.add("1001");
        }else if (mActivity.mFrom != null && mActivity.mFrom.equals("collect")){
            categories.add("1006");
        }

        // Secret tags are requested only when no notebook password is set.
        Boolean withSecret = !NotebookManager.isPasswordSet();
        TagManager.asyncGetAllSearchGroupTag(categories, withSecret, new ICallBack(){

            @Override
            public void onSuccess(Object... msg) {
                // Passes the first callback argument to the main handler so it is handled in
                // processMainHandleMessage. On failure nothing is sent, so the screen keeps its
                // previous state.
                sendMainHandlerMessage(REF_SUCCESS, msg[0]);
            }

            @Override
            public void onFailed(Object... msg) {

            }
        });

    }

    /**
     * 把数据按字母逐一放在不同的key中
     */
    private void sortData(ArrayList<TagModel> list){

        // Tags are grouped into runs of equal first pinyin character. A run is stored when the
        // next character differs, so if the same letter showed up in two separate runs, the later
        // list would replace the earlier one under that key.
        treeMapData.clear();

        ArrayList<TagModel> data = new ArrayList<>();
        ArrayList<TagModel> dataSpecial = new ArrayList<>();
        // "AA" cannot equal any single character, so the first letter tag always starts a new
        // group. parseLegalFirstTime stops the empty starting list from being stored under "AA".
        String lastTimesLetter = "AA";
        boolean parseLegalFirstTime = true;

        for (TagModel tagModel : list) {

            // Tags with null or empty pinyin are left out of every group.
            if (tagModel.tagPinyin == null || tagModel.tagPinyin.isEmpty()) {
                continue;
            }

            String firstLetterStr = tagModel.tagPinyin.substring(0, 1);
            char firstLetter = firstLetterStr.charAt(0);

            if (isLetter(firstLetter)) {
                if (!lastTimesLetter.equals(String.valueOf(firstLetter))) {
                    if (parseLegalFirstTime) {
                        parseLegalFirstTime = false;
                    }else {
                        treeMapData.put(lastTimesLetter, data);  //进行存储正常字母的标签
                    }

                    data = new ArrayList();
                }

                data.add(tagModel);
                lastTimesLetter = String.valueOf(firstLetter);
            }else if(isNotLetter(firstLetter)) {   //不是字母的放置到#下
                dataSpecial.add(tagModel);
            }
        }

        // Stores the last open group. If no tag starts with a letter, this puts an empty list
        // under "AA". Example: pinyin Apple, Archer, Book and 9x give A with two tags, B with one,
        // and # with 9x.
        treeMapData.put(lastTimesLetter, data);

        if (dataSpecial.size() > 0){
            // The "#" key exists only when at least one tag starts with a non-letter.
            treeMapData.put("#", dataSpecial);
        }
    }


    /**
     * 根据状态切换错误页和内容区的显示
     */
    private void changeViewByState(int state){
        // States other than the three codes leave both views as they are.
        switch (state) {
            case REF_ERROR:
                mActivity.ll_error_page.setVisibility(View.VISIBLE);
                mActivity.ll_content_container.setVisibility(View.INVISIBLE);
                break;
            case REFRESHING:
                mActivity.ll_error_page.setVisibility(View.INVISIBLE);
                mActivity.ll_content_container.setVisibility(View.VISIBLE);
                break;
            case REF_SUCCESS:
                mActivity.ll_error_page.setVisibility(View.INVISIBLE);
                mActivity.ll_content_container.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.btn_add_tag){
            String tagName = mActivity.et_add_tag.getText().toString().trim();

            // The text is trimmed, so input made only of spaces also shows the empty-tag toast.
            if (tagName == null || tagName.equals("")){
                CommUtils.showToast(mActivity.getResources().getString(R.string.note_tag_null));
            }
        }
    }

    @Override
    public void processMainHandleMessage(Message msg){
        super.processMainHandleMessage(msg);

        switch (msg.what){
            case REF_SUCCESS:
                // A null or empty result shows the error page and skips parsing, so the adapter
                // keeps whatever it showed before.
                mDataTagList = (ArrayList<DataTagInfo>)msg.obj;
                if (mDataTagList == null || mDataTagList.size() < 1){
                    changeViewByState(REF_ERROR);
                    return;
                }
                changeViewByState(REF_SUCCESS);

                parseDataTag(mDataTagList);

                break;
            case TEMP_TEST:
                parseDataTag(mDataTagList);
                break;
        }
    }

    /**
     * Only ASCII letters count, so accented or other non-Latin first characters go to the "#"
     * group.
     */
    private boolean isNotLetter(char c){
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')){
            return false;
        }else {
            return true;
        }
    }

    private boolean isLetter(char c){
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')){
            return true;
        }else {
            return false;
        }
    }

    private void handleAdapterEvent(){

        mAdapter.setOnOperateInfoTagListener(new InfoTagAdapter.OperateInfoTagListener() {
            @Override
            public void onInfoTagClick(View v, String dataId){
                TextView tv = (TextView)(v.findViewById(R.id.tv_item_tag_name));
                String date = tv.getText().toString();
                // Takes the label text before the first "(", so "work(3)" gives "work". A label
                // with no "(" makes indexOf return -1 and substring throw.
                String tag = date.substring(0, date.indexOf("("));

                // Any mFrom other than "diary", including null, opens CollectActivity.
                if ("diary".equals(mActivity.mFrom)) {
                    Intent intent = new Intent(mActivity, NoteListActivity.class);
                    intent.putExtra("tag", tag);
                    mActivity.startActivity(intent);
                }else {  //collect
                    Intent intent = new Intent(mActivity, CollectActivity.class);
                    intent.putExtra("tag", tag);
                    mActivity.startActivity(intent);
                }
            }

            @Override
            public void onInfoTagLongClick(View v, String dataId){
            }
        });
    }

    private void parseTreeMap(){
        treeMapKeyList.clear();
        treeMapValueList.clear();

        Set<String> keys = treeMapData.keySet();

        // TreeMap orders string keys by character code, so "#" comes before the uppercase letters.
        // Skipping it keeps the letter positions starting at zero.
        for (String key : keys){

            if (key == "#"){
                specialTag = treeMapData.get(key);
            }else {
                treeMapKeyList.add(key);
                treeMapValueList.add(treeMapData.get(key));
            }
        }
    }

    /**
     * 检查以字母为key的TreeMap的key中间的差异
     * 判断范围为 A B C D E F G H I J K L M N O P Q R S T U V W X Y Z
     */
    private void judgeNoContainsLetter(TreeMap<String, ArrayList<TagModel>> treeMap){

        ArrayList<String> notContainsList = new ArrayList<>();
        ArrayList<String> letterList = new ArrayList<>();

        Set<String> keys = treeMap.keySet();
        for (String key : keys){
            letterList.add(key);
        }

        // Example: with keys A, C and #, the 24 letters other than A and C are passed to the bar
        // as untouchable.
        for (int i = 0; i < LETTERS.length; i ++){
            if (letterList.contains(LETTERS[i])){
                continue;
            }else {
                notContainsList.add(LETTERS[i]);
            }
        }

        // When every letter is present the bar is not called at all, so it keeps the set of
        // letters it last received.
        if (notContainsList == null || notContainsList.size() == 0){
            return;
        }

        mActivity.quick_index_bar.setUnTouchLetter(notContainsList);
    }
}
