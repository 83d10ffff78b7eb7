/*
 * Builds the template picker: a ViewPager whose tabs each hold a single-row GridView of templates,
 * with a tab indicator bound to it. Tabs come from a properties file that maps a template's
 * protocol_name to a group id; when that file is absent, a single tab lists every template. The
 * chosen template is kept in templateName. Picking one that has a thumbnail on disk updates it,
 * clears the highlight in every grid and asks HtmlManager to refresh. setTemplateLayout must run
 * before setTemplateList or setSaveTemplateName, because both rebuild the picker from
 * layout_template.
 */
package com.weldario.webeditor.manager;

import android.app.Activity;
import android.content.Intent;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.R;
import com.weldario.webeditor.adapter.TemplateGridViewAdapter;
import com.weldario.webeditor.adapter.ViewPagerAdapter;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.view.ViewPagerTemplateIndicator;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class LayoutTemplateManager {
    private Activity mActivity;
    private LayoutInflater mInflater;
    private View layout_template;
    private HtmlManager htmlManager;
    private ViewPagerTemplateIndicator ll_template_type;
    private ViewPager template_type_viewpager;
    //模板名称，用户点击模板时，更新改字段
    public String templateName = "TheClassic";
    private ViewPagerAdapter mTemplateAdapter;
    private LayoutManager layoutManager;
    private ArrayList<TemplateInfo> templateList;
    /**
     * Tab titles, one per group. In the properties-file path they share indices with mTabContents
     * and adapterList, so one index addresses a tab's title, page and grid adapter.
     */
    private Vector<String> mDatas = new Vector<>();
    private List<View> mTabContents = new ArrayList<>();
    private ArrayList<TemplateGridViewAdapter> adapterList = new ArrayList<>();
    private Gson gson;

    LayoutTemplateManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        this.mActivity = layoutManager.mActivity;
        this.mInflater = layoutManager.mInflater;
        this.htmlManager = layoutManager.htmlManager;
        gson = new Gson();
    }

    /**
     * A null or empty name keeps the current templateName; the picker is rebuilt on every call.
     */
    public void setTemplateList(ArrayList<TemplateInfo> templateList, String templateName) {
        this.templateList = templateList;
        if (templateName != null && !templateName.isEmpty()) {
            this.templateName = templateName;
        }
        initTemplateFragment();
    }

    public void setTemplateLayout(View layout_template) {
        this.layout_template = layout_template;
    }

    public String getTemplateName() {
        return templateName;
    }

    // 初始化模板选择布局
    private void initTemplateFragment() {
        TextView iv_show_more_template = (TextView) layout_template.findViewById(R.id.iv_show_more_template);

        // Visibility is set only when the picker is built, so the click handler checks the
        // connection again.
        if (!CommUtils.hasInternet()) {
            iv_show_more_template.setVisibility(View.GONE);
        }

        iv_show_more_template.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!CommUtils.hasInternet()) {
                    CommUtils.showToast("当前无网络哦");
                } else {
                    // Setting the package limits the action to this app; all panels are hidden
                    // before the other screen opens.
                    Intent intent = new Intent();
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.weldario.app.template");
                    intent.putExtra("templateName", templateName);
                    intent.putExtra("theme", layoutManager.mSysCurrentTheme);
                    layoutManager.hideAllLayout();
                    mActivity.startActivityForResult(intent, 1120);
                }
            }
        });

        template_type_viewpager = (ViewPager) layout_template.findViewById(R.id.template_type_viewpager);
        ll_template_type = (ViewPagerTemplateIndicator) layout_template.findViewById(R.id.ll_template_indicator);
        initTemplateDatas();

        ll_template_type.setTabItemTitles(mDatas);
        template_type_viewpager.setAdapter(mTemplateAdapter);
        // Titles and adapter must both exist before the indicator is bound to the pager, which
        // starts at tab 0.
        ll_template_type.setViewPager(template_type_viewpager, 0);
    }

    private void initTemplateDatas() {
        // Pages are rebuilt from scratch on each call; each loader clears its own titles and
        // adapters.
        if (mTabContents.size() != 0) {
            mTabContents.clear();
        }

        File file = new File(EditorConst.TEMPLATE_PROPERTY_PATH);
        if (file.exists()) {
            getAllTemplateName();
        } else {
            getAllNativeTemplate();
        }
        mTemplateAdapter = new ViewPagerAdapter(mTabContents, mActivity);
    }

    /**
     * Single-tab case: mDatas holds one title, so the loop runs once and the whole templateList
     * goes into that page with no on-disk check.
     */
    private void getAllNativeTemplate() {
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
        if (adapterList.size() > 0) {
            adapterList.clear();
        }
        mDatas.add("已下载");
        for (int i = 0; i < this.mDatas.size(); ++i) {

            View layout_template_viewpager = mInflater.inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, templateList);
            mTabContents.add(layout_template_viewpager);

        }

    }

    /**
     * 获取所有模板名称
     */
    private void getAllTemplateName() {
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
        if (adapterList.size() > 0) {
            adapterList.clear();
        }

        // If reading fails, the trace is printed and prop stays empty, so no template matches and
        // the pager gets no tabs.
        Properties prop = new Properties();
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(EditorConst.TEMPLATE_PROPERTY_PATH), "UTF-8"));
            prop.load(buffer);
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Stores each matching group id on its template and adds each id once, in first-seen
        // order. E.g. A=g1, B=g2, C=g1 gives the tabs [g1, g2].
        for (TemplateInfo templateInfo : this.templateList) {
            if (prop.containsKey(templateInfo.protocol_name)) {

                String property = prop.getProperty(templateInfo.protocol_name);
                templateInfo.template_id = property;
                if (!mDatas.contains(templateInfo.template_id)) {
                    mDatas.add(templateInfo.template_id);
                }
            }
        }

        // For each tab, keeps only the templates of that group whose info.json exists on disk.
        for (int i = 0; i < this.mDatas.size(); ++i) {
            ArrayList<TemplateInfo> arrayList = new ArrayList<>();
            for (TemplateInfo templateInfo : this.templateList) {
                File file = new File(ResourceManager.TEMPLATE_PATH + File.separator + templateInfo.protocol_name + File.separator + "info.json");
                if (file.exists()) {
                    if (this.mDatas.get(i).equals(templateInfo.template_id)) {
                        arrayList.add(templateInfo);
                    }
                }
            }

            View layout_template_viewpager = mInflater.inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, arrayList);
            for (TemplateInfo templateInfo : arrayList) {
                if (templateInfo.protocol_name.equals(templateName)) {
                    // currtAdapter is static on the indicator; it becomes the index of the tab
                    // holding templateName, and it keeps its earlier value if no tab holds it.
                    ViewPagerTemplateIndicator.currtAdapter = i;
                }
            }
            mTabContents.add(layout_template_viewpager);
        }

        // initTemplateData already marked templateName in every grid, so this clears that mark
        // everywhere except the current tab.
        for (int j = 0; j < adapterList.size(); j++) {
            if (j != ViewPagerTemplateIndicator.currtAdapter) {
                adapterList.get(j).setSelectPosition("");
            }
        }

    }

    /**
     * Lays the grid out as one horizontal row by sizing its width to fit all items and using as
     * many columns as items. With density 2.0, itemWidth is 220 px, so 4 templates give a width of
     * 4 × (220 + 25) = 980 px. The adapter is appended to adapterList.
     */
    private void initTemplateData(View view, final ArrayList<TemplateInfo> list) {
        GridView grid = (GridView) view.findViewById(R.id.grid);
        int templateListSize = list.size();

        final int staffWidth = 110;
        final int spaceWidth = 25;
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int itemWidth = (int) (staffWidth * density);
        int gridviewWidth = templateListSize * (itemWidth + spaceWidth);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键
        grid.setColumnWidth(itemWidth); // 设置列表项宽
        grid.setHorizontalSpacing(20);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setNumColumns(templateListSize); // 设置列数量=列表集合数

        final TemplateGridViewAdapter templateGridViewAdapter = new TemplateGridViewAdapter(mActivity, list, false);
        this.adapterList.add(templateGridViewAdapter);
        grid.setAdapter(templateGridViewAdapter);
        templateGridViewAdapter.setSelectPosition(templateName);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A click is acted on only when CommUtils.isCheckClickTime(1000) returns true, and
                // a template without thumbnail.jpg is ignored. Otherwise the new name is stored
                // before getHTMLAndroid runs, and every grid's highlight is cleared before this
                // grid marks the new name.
                if (CommUtils.isCheckClickTime(1000)) {
                    TemplateInfo templateInfo = list.get(position);
                    String thumbnail_path = ResourceManager.TEMPLATE_PATH + File.separator + templateInfo.protocol_name + File.separator + "thumbnail.jpg";
                    File thumbnailFile = new File(thumbnail_path);
                    if (thumbnailFile.exists()) {
                        templateName = templateInfo.protocol_name;
                        htmlManager.getHTMLAndroid();
                        for (int i = 0; i < adapterList.size(); i++) {
                            adapterList.get(i).setSelectPosition("");
                        }
                        templateGridViewAdapter.setSelectPosition(templateName);
                    }
                }
            }
        });
    }


    /**
     * 根据最近使用设置模板名
     *
     * @param saveTemplateName 最近使用模板名
     */
    public void setSaveTemplateName(String saveTemplateName) {
        // Resets the indicator's static oldCurrtAdapter, then reloads templateList from the
        // template folder. The old list is cleared only when a scan result exists. A null scan or
        // a null templateList leaves the list untouched and only shows a toast. An empty scan
        // result still rebuilds the picker.
        ViewPagerTemplateIndicator.oldCurrtAdapter = 0;

        if (saveTemplateName != null) {
            this.templateName = saveTemplateName;
        }

        ArrayList<TemplateInfo> allNativeTemplateList = getAllNativeTemplateList();
        if (this.templateList != null && this.templateList.size() > 0 && allNativeTemplateList != null) {
            this.templateList.clear();
        }
        if (allNativeTemplateList == null || this.templateList == null) {
            CommUtils.showToast(mActivity.getResources().getString(R.string.template_no_user));
        } else {
            this.templateList.addAll(allNativeTemplateList);
            initTemplateFragment();
        }
    }

    /**
     * 读取SD卡里全部模板
     *
     * @return ArrayList<TemplateInfo>
     */
    public ArrayList<TemplateInfo> getAllNativeTemplateList() {
        // Returns null when the template folder cannot be listed, for example when it is missing;
        // otherwise it returns the parsed templates of its subfolders, which may be an empty list.
        ArrayList<TemplateInfo> nativeTemplateList = null;
        ArrayList<String> sdTemplateNameList = new ArrayList<>();

        File path = new File(ResourceManager.TEMPLATE_PATH);  //File类型可以是文件也可以是文件夹

        File[] files = path.listFiles();//将该文件夹下的所有文件存放在一个File类型数据中

        if (files == null) {
            return null;
        } else {
            for (File f : files) {
                if (f.isDirectory()) {//判断该File对象是否为文件夹
                    String name = f.getName();//得到文件夹的名称
                    sdTemplateNameList.add(name);
                }
            }
            nativeTemplateList = getAllSDTemplate(sdTemplateNameList);
        }
        return nativeTemplateList;
    }

    /**
     * 获取SD卡里已下载的全部模板信息
     *
     * @param sdTemplateNameList SD卡里已下载模板的name list
     * @return ArrayList<TemplateInfo>
     */
    private ArrayList<TemplateInfo> getAllSDTemplate(ArrayList<String> sdTemplateNameList) {
        // Folders without info.json are skipped. A parse exception is printed and that folder
        // skipped, so one bad template does not stop the scan. The order follows listFiles, which
        // is not specified.
        ArrayList<TemplateInfo> nativeTemplateList = new ArrayList<>();
        TemplateInfo templateInfo;
        for (String temName : sdTemplateNameList) {
            File downTemplated = new File(ResourceManager.TEMPLATE_PATH + File.separator + temName + File.separator + "info.json");
            if (downTemplated.exists()) {
                String info = FileUtils.getJsonFromSD(downTemplated);
                try {
                    templateInfo = gson.fromJson(info, TemplateInfo.class);
                    nativeTemplateList.add(templateInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return nativeTemplateList;
    }

}
