/*
 * Lists the themes found on disk in a two-column grid. getThemeList scans
 * ResourceManager.THEME_PATH, treating each subfolder as a category and each subfolder of a
 * category as one theme. onViewCreated sends the resulting map through sendMainHandlerMessage with
 * code 201601. processMainHandleMessage then merges all categories into one list for the adapter.
 * The layout manager and adapter are built in onCreate so that initView can attach them once the
 * inflated view exists.
 */
package com.weldario.app.unit.fragment;

import android.os.Bundle;
import android.os.Message;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.weldario.app.unit.R;
import com.weldario.app.unit.adapter.ThemeAdapter;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeFragment extends BaseFragment {
    private RecyclerView container;
    private RecyclerView.LayoutManager mLayoutManager;
    private ThemeAdapter mThemeAdapter;

    private LinearLayout page_no_data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two items per row; each theme fills one cell.
        mLayoutManager = new GridLayoutManager(getActivity(), 2);
        mThemeAdapter = new ThemeAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_theme_manage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        System.out.println("ThemeFragment");
        initView(view);
        initData();
    }

    private void initView(View parent) {
        container = (RecyclerView) parent.findViewById(R.id.container);
        // The list's own size does not depend on how many themes the adapter holds.
        container.setHasFixedSize(true);
        container.setLayoutManager(mLayoutManager);
        container.setAdapter(mThemeAdapter);

        page_no_data = (LinearLayout) parent.findViewById(R.id.page_no_data);
    }

    private void initData() {
        HashMap<String, ArrayList<ThemeInfo>> data = getThemeList();
        // getThemeList never returns null, so this only guards against an empty map. When there
        // are no category folders, no message is sent and the adapter keeps the data it started
        // with.
        if (data != null && data.size() > 0) {
            sendMainHandlerMessage(201601, data);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            case 201601:
                ArrayList<ThemeInfo> themes = new ArrayList<ThemeInfo>();
                // Categories are merged in HashMap iteration order, not folder order. For example,
                // category "a" with 2 themes and "b" with 1 give 3 grid items in whichever order
                // the map yields.
                for (ArrayList<ThemeInfo> category : ((HashMap<String, ArrayList<ThemeInfo>>) msg.obj).values()) {
                    themes.addAll(category);
                }
                mThemeAdapter.setAdapterData(themes);
                // An empty result happens when category folders exist but none of them holds a
                // theme subfolder.
                setPageNoDataState(themes.isEmpty());
                break;
            default:
                break;
        }
    }

    /**
     * This method only makes the placeholder visible. A false argument leaves its visibility as
     * the layout set it.
     */
    private void setPageNoDataState(boolean b) {
        if (b) {
            page_no_data.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onSelected() {

    }

    /**
     * Maps each category folder name to that category's themes. A category with no theme folders
     * maps to an empty list.
     */
    private static HashMap<String, ArrayList<ThemeInfo>> getThemeList() {
        HashMap<String, ArrayList<ThemeInfo>> data = new HashMap<String, ArrayList<ThemeInfo>>();
        String path = ResourceManager.THEME_PATH;
        ArrayList<File> categoryList = getThemeCategoryList(path);
        if (categoryList.size() > 0) {
            for (File category : categoryList) {
                data.put(category.getName(), getThemeInfo(category.getAbsolutePath()));
            }
        }
        return data;
    }

    /**
     * Only direct subdirectories are kept; plain files are skipped. A missing or non-directory
     * root gives an empty list, as does listFiles returning null on an I/O error.
     */
    public static ArrayList<File> getThemeCategoryList(String path) {
        ArrayList<File> categoryList = new ArrayList<>();
        File themeRoot = new File(path);
        if (themeRoot.exists() && themeRoot.isDirectory()) {
            File[] category = themeRoot.listFiles();
            if (category != null && category.length > 0) {
                for (File file : category) {
                    if (file.exists() && file.isDirectory()) {
                        categoryList.add(file);
                    }
                }
            }
        }
        return categoryList;
    }

    /**
     * A theme's name is its folder name. Its thumbnail path is always built as thumbnail.jpg
     * inside that folder, without checking that the file exists.
     */
    public static ArrayList<ThemeInfo> getThemeInfo(String categoryAbsPath) {
        ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();
        File themeCategory = new File(categoryAbsPath);
        if (themeCategory.exists() && themeCategory.isDirectory()) {
            File[] themes = themeCategory.listFiles();
            if (themes != null && themes.length > 0) {
                for (File file : themes) {
                    if (file.exists() && file.isDirectory()) {
                        ThemeInfo info = new ThemeInfo();
                        info.theme_name = file.getName();
                        info.thumbnail_url = file.getAbsolutePath() + File.separator + "thumbnail.jpg";
                        themeInfos.add(info);
                    }
                }
            }
        }
        return themeInfos;
    }

}
