/*
 * Provides a keyword search screen that runs the search in the background and shows the results as
 * pages in a ScrollerViewPager with a tab indicator above it. Search callbacks post GET_SEARCH_OK
 * or REFLUSH_SEARCH_OK to the main handler. processMainHandleMessage then rebuilds the pages
 * through initData, moves to the first page that has results and binds the indicator to the pager.
 * onResume runs the query again with the current text when any of three static flags is set, and
 * clears each flag it acts on. NotebookManager.isPasswordSet decides whether password-protected
 * content is searched and whether a tips view is shown. onCreate also tries to load a controller
 * by reflection.
 */
package com.weldario.app.note.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.note.fragment.SearchFragment;
import com.weldario.app.note.view.springindicator.viewpager.ScrollerViewPager;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.view.indicator.SearchTabViewPagerIndicator;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.NotebookManager;
import com.weldario.webeditor.utils.EditorUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SearchActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private static final String TAG = "SearchActivity";
    /**
     * Message codes: GET_SEARCH_OK answers a search started by the user and also closes the
     * progress dialog, while REFLUSH_SEARCH_OK answers the silent refresh from onResume.
     */
    private static final int GET_SEARCH_OK = 10011;
    private static final int REFLUSH_SEARCH_OK = 10012;

    private ImageView iv_clear;
    public EditText et_search;
    private TextView tv_search;
    public SearchTabViewPagerIndicator search_indicator;
    public ScrollerViewPager search_pager;
    public LinearLayout encrypted_tips_container;
    public RelativeLayout rl_content_bg;
    private View mViewEncryption;
    private ProgressDialog mTaskDialog;

    /**
     * Pager data rebuilt by initData: one fragment and one result count per map entry, but three
     * tab titles per entry; getPageTitle reads mDatas and sizes at the same pager position.
     */
    private Vector<Fragment> mTabContents = new Vector<Fragment>();
    private Vector<String> mDatas = new Vector<String>();
    private ArrayList<Integer> sizes = new ArrayList<Integer>();
    /**
     * Holds the last fragment created in initData.
     */
    private SearchFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);
        initView();
        initListener();
        // The 200 ms wait runs on a worker thread so the UI thread is not blocked, and the
        // keyboard is then shown back on the UI thread.
        AsyncTaskUtils.execute(new Runnable() {
            public void run() {
                SystemClock.sleep(200);
                runOnUiThread(new Runnable() {
                    public void run() {
                        CommUtils.showKeyboard(et_search);
                    }

                });

            }

        });

        // The class name is built from the package name, so package "a.b" loads
        // "a.b.controller.SearchController", which needs a public constructor taking
        // SearchActivity; any failure is only printed and baseController is left unassigned.
        String packageName = getPackageName();
        if (!packageName.equals("")) {
            try {
                Class<?> clazz = Class.forName(packageName
                        + ".controller.SearchController");

                Constructor<?> constructor = clazz
                        .getConstructor(SearchActivity.class);

                Object instance = constructor.newInstance(this);
                baseController = (BaseController) instance;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        et_search = (EditText) findViewById(R.id.et_search);
        tv_search = (TextView) findViewById(R.id.tv_search);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBack();
            }
        });
        search_indicator = (SearchTabViewPagerIndicator) findViewById(R.id.search_indicator);
        search_pager = (ScrollerViewPager) findViewById(R.id.search_pager);
        rl_content_bg = (RelativeLayout) findViewById(R.id.rl_content_bg);
        encrypted_tips_container = (LinearLayout) findViewById(R.id.encrypted_tips_container);
    }

    private void initListener() {
        et_search.setOnEditorActionListener(new MyOnEditorActionListener());
        et_search.addTextChangedListener(new MyTextWatcher());
        tv_search.setOnClickListener(this);
        iv_clear.setOnClickListener(this);
    }

    private void showLoadSearchDialog() {
        mTaskDialog = new ProgressDialog(this);
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage("\u6b63\u5728\u641c\u7d22\u4e2d...");
        mTaskDialog.show();
    }

    private void dismissLoadSearchDialog() {
        if (null != mTaskDialog) {
            if (mTaskDialog.isShowing()) {
                mTaskDialog.dismiss();
            }
        }
    }

    /**
     * The close icon in the encrypted tips view has the same id R.id.iv_clear and this activity as
     * its listener, so tapping it also empties the search field and removes the tips.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_search) {
            searchNote(et_search.getText().toString()
                    .trim());
        } else if (id == R.id.iv_clear) {
            et_search.setText("");
        }
        if (v.getId() == R.id.iv_clear) {
            encrypted_tips_container.removeAllViews();

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag triggers its own getData and is then reset, so if two flags are set the query
        // runs twice.
        if (YinjiApplication.should_load_note_again) {
            getData();
            YinjiApplication.should_load_note_again = false;
        }
        if (YinjiApplication.should_load_collect_again) {
            getData();
            YinjiApplication.should_load_collect_again = false;
        }

        if (CollectMarkListActivity.shoud_load_agin_mark_list) {
            getData();
            CollectMarkListActivity.shoud_load_agin_mark_list = false;
        }

    }


    /**
     * The key is already trimmed, so input made only of spaces gets the toast and no search
     * starts.
     */
    private void searchNote(String key) {
        EditorUtils.hideKeyBoard(et_search);
        if (key.length() == 0) {
            CommUtils.showToast("\u641c\u7d22\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            new AsyncTask<String, Void, ArrayList<BaseDataInfo>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoadSearchDialog();
                }

                @Override
                protected ArrayList<BaseDataInfo> doInBackground(String... params) {
                    CommLog.e(TAG, "搜索:" + params[0]);
                    SystemClock.sleep(100);
                    // withSecret is true only when no password is set, so password-protected
                    // content is left out of results once a password exists.
                    Boolean withSecret = !NotebookManager.isPasswordSet();
                    // The work is asynchronous, so doInBackground returns null at once. The result
                    // reaches the UI only through GET_SEARCH_OK. When the search fails, no message
                    // is sent and only the progress dialog is dismissed.
                    DataManager.asyncGetDataByKeyword(withSecret, params[0], new ICallBack() {
                        @Override
                        public void onSuccess(Object... results) {
                            HashMap<String, ArrayList> map = (HashMap<String, ArrayList>) results[0];
                            sendMainHandlerMessage(GET_SEARCH_OK, map);
                        }

                        @Override
                        public void onFailed(Object... results) {
                            // The dialog is a UI object, so it is dismissed through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissLoadSearchDialog();
                                }
                            });
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<BaseDataInfo> list) {
                    super.onPostExecute(list);

                }
            }.execute(key);
        }
    }

    /**
     * Rebuilds the pager from scratch on every result. An empty map shows a toast, darkens the
     * indicator and leaves zero pages; a non-empty map whitens the indicator and may show the
     * encrypted tips. Pages follow the map's iteration order.
     */
    private void initData(HashMap<String, ArrayList> map) {
        if (mTabContents.size() != 0) {
            mTabContents.clear();
        }
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
        if (sizes.size() > 0) {
            sizes.clear();
        }
        Iterator<Map.Entry<String, ArrayList>> entries = map.entrySet().iterator();
        if (map.isEmpty()) {
            CommUtils.showToast("\u6ca1\u6709\u641c\u7d22\u5230\u76f8\u5173\u7b14\u8bb0");
            search_indicator.setBackgroundColor(getResources().getColor(
                    R.color.light_black));
        } else {
            search_indicator.setBackgroundColor(getResources().getColor(
                    R.color.white));
            checkEncryptNotice();

        }


        while (entries.hasNext()) {
            Map.Entry<String, ArrayList> entry = entries.next();
            String key = entry.getKey();
            ArrayList<BaseDataInfo> list = (ArrayList<BaseDataInfo>) entry.getValue();
            // Every entry adds the same three titles. With 3 entries, mDatas holds 9 titles and
            // sizes holds 3 counts; page 1's title is mDatas[1] plus "(" + sizes[1] + ")", for
            // example "...(4)" when the second list has 4 items.
            mDatas.add("\u7b14\u8bb0");
            mDatas.add("\u6536\u85cf");
            mDatas.add("\u6807\u6ce8");
            fragment = SearchFragment.newInstance(key, list);
            mTabContents.add(fragment);
            sizes.add(list.size());

        }

        // A new adapter is built each time, and setAdapter replaces the pages from the previous
        // search.
        FragmentStatePagerAdapter mAdapter = new FragmentStatePagerAdapter(
                getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mTabContents.size();
            }

            @Override
            public Fragment getItem(int pos) {
                return mTabContents.get(pos);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mDatas.get(position) + "(" + sizes.get(position) + ")";
            }

            public void destroyItem(ViewGroup container, int position,
                                    Object object) {

                super.destroyItem(container, position, object);
            }
        };
        search_pager.setAdapter(mAdapter);


    }

    private void sort() {
        Collections.reverse(mDatas);
        Collections.reverse(sizes);
        Collections.reverse(mTabContents);
    }


    /**
     * Repeats the search with the current field text and no dialog or empty-text check, and it
     * ignores failure, so the previous results stay visible.
     */
    private void getData() {
        Boolean withSecret = !NotebookManager.isPasswordSet();
        DataManager.asyncGetDataByKeyword(withSecret, et_search.getText().toString()
                .trim(), new ICallBack() {


            @Override
            public void onSuccess(Object... results) {
                HashMap<String, ArrayList> map = (HashMap<String, ArrayList>) results[0];
                sendMainHandlerMessage(REFLUSH_SEARCH_OK, map);
            }

            @Override
            public void onFailed(Object... results) {

            }
        });
    }

    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case GET_SEARCH_OK:
                initData((HashMap<String, ArrayList>) msg.obj);
                selectHaveDataPage();
                search_indicator.setViewPager(search_pager);
                dismissLoadSearchDialog();
                break;
            case REFLUSH_SEARCH_OK:
                initData((HashMap<String, ArrayList>) msg.obj);
                selectHaveDataPage();
                search_indicator.setViewPager(search_pager);
                break;
        }
    }

    /**
     * Moves to the first page that has results among the first three. Sizes [0,0,5] select page 2
     * and [0,3,...] select page 1; when page 0 has results, the pager is left as it is.
     */
    private void selectHaveDataPage() {
        if (sizes.size() > 1 && sizes.get(0) == 0 && sizes.get(1) == 0
                && sizes.get(2) > 0) {
            search_indicator.setPosition(2);
            search_pager.setCurrentItem(2);
        } else if (sizes.size() > 1 && sizes.get(0) == 0 && sizes.get(1) > 0) {
            search_indicator.setPosition(1);
            search_pager.setCurrentItem(1);
        }
    }

    /**
     * Back key goes through onBack so it gets the same fade transition as the back icon.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBack();
                handled = true;
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * overridePendingTransition is called right after finish so the closing uses the fade
     * animations.
     */
    public void onBack() {
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    /**
     * Runs only when a password is set, and replaces any earlier tips view so repeated searches
     * show a single copy.
     */
    private void checkEncryptNotice() {
        Boolean hasSecret = NotebookManager.isPasswordSet();
        if (hasSecret) {
            mViewEncryption = View.inflate(this, R.layout.view_encrypted_content_tips, null);
            ImageView iv_clear = (ImageView) mViewEncryption.findViewById(R.id.iv_clear);
            iv_clear.setOnClickListener(this);
            encrypted_tips_container.removeAllViews();
            encrypted_tips_container.addView(mViewEncryption);

        }

    }


    /**
     * The keyboard's search action runs the same trimmed search as tv_search and returns true to
     * consume the event; other actions return false.
     */
    private class MyOnEditorActionListener implements TextView.OnEditorActionListener {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean ret = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchNote(v.getText()
                        .toString().trim());
                ret = true;
            }
            return ret;
        }
    }

    private class MyTextWatcher implements TextWatcher {

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        /**
         * The clear icon is visible only while the field holds text.
         */
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                iv_clear.setVisibility(View.VISIBLE);
            } else {
                iv_clear.setVisibility(View.GONE);
            }
        }
    }
}
