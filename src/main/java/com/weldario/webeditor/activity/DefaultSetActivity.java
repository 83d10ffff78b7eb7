/*
 * Shows a settings screen where the user picks the default font, size, color and template for new
 * notes, with a live preview in a web view. Saved settings are read on creation into fontSize,
 * fontColor, typeFaceName and templateName, and the pickers and template tabs change those fields.
 * Each template load parses the template's index.html with Jsoup, injects styles and scripts, and
 * loads it into the viewer. Once the page finishes loading, resetHtml applies the current look
 * again. A bottom panel swaps between the font picker and the template pager, and saveSetting
 * writes the four fields back through SettingManager.
 */
package com.weldario.webeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.SettingInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.SettingManager;
import com.weldario.webeditor.R;
import com.weldario.webeditor.adapter.ColorGridViewAdapter;
import com.weldario.webeditor.adapter.FontGridViewAdapter;
import com.weldario.webeditor.adapter.SizeGridViewAdapter;
import com.weldario.webeditor.adapter.TemplateGridViewAdapter;
import com.weldario.webeditor.adapter.ViewPagerAdapter;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.manager.HtmlManager;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.weldario.webeditor.view.MyDialog;
import com.weldario.webeditor.view.ViewPagerTemplateIndicator;
import com.weldario.webeditor.view.WaveView;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 设置页面
 */
public class DefaultSetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * webview控件
     */
    private DiaryWriteViewer diary_view_setting;

    /**
     * 图片按钮控件
     */
    private ImageButton ib_size_and_color, ib_template_select;

    /**
     * 底部容器对象
     */
    private LinearLayout view_bottom;

    /**
     * 底部滑动大小控件容器
     */
    private View layout_size_and_color;

    /**
     * 底部字体容器
     */
    private View layout_font_size_and_color;

    /**
     * 模板容器
     */
    private View layout_template;

    /**
     * 字体适配器
     */
    private FontGridViewAdapter fontGridViewAdapter;

    /**
     * Parsed template document. It is replaced on each successful parse in initloadUrl and then
     * edited in place before it is loaded.
     */
    private Document loadDoc;

    /**
     * Current font face name. It must match a font-family declared in fontTypeface and a file name
     * under ResourceManager.FONT_PATH. "def" means the built-in default font.
     */
    public String typeFaceName = "def";
    /**
     * Template folder name used when the saved settings hold no template name.
     */
    public String templateName = "TheClassic";
    //字体大小
    private int fontSize = 0;
    //字体颜色
    private String fontColor = "";

    //更多模板，数据组
    private Vector<String> mDatas = new Vector<String>();

    //模板分页视图
    private List<View> mTabContents = new ArrayList<View>();

    /**
     * Used by getAllSDTemplate to parse each template's info.json into a TemplateInfo.
     */
    private Gson gson;

    // 模板ViewPager适配器
    private ViewPagerAdapter mTemplateAdapter;

    //设置实体
    private SettingInfo settingInfo;

    /**
     * Applies size, color and font changes to the preview page. It is created in onCreate only
     * after initView has found the viewer.
     */
    private HtmlManager htmlManager;

    //本地模板列表
    private ArrayList<TemplateInfo> templateList;

    //模板Grid适配器列表
    private ArrayList<TemplateGridViewAdapter> adapterList=new ArrayList<TemplateGridViewAdapter>();

    /**
     * Inflates the bottom panels and one page per template tab. It is set first in onCreate
     * because initView already needs it.
     */
    private LayoutInflater mInflater;
    /**
     * Script added at the end of the preview body by initloadUrl.
     */
    private String whiteJsScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/editor_look.js\"></script>\n";
    /**
     * Added to the top of the preview body. The inline script passes the local image paths to page
     * scripts as global variables.
     */
    private String jqueryScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js\"></script>\n" +
            "<script>var img_btn_delete = \"file://" + ResourceManager.WEB_DELETE_PATH + "\";" +
            "var img_btn_cut = \"file://" + ResourceManager.WEB_CUT_PATH + "\";" +
            "var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";</script>\n";

    //css
    private String jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_CSS_PATH + "\">\n";

    //预览状态字体样式
    private String fontTypeface = "<style type=\"text/css\">\n" + "@font-face {" + "font-family: \"def\";" + "src:url(\"file://" + ResourceManager.FONT_PATH + "/def.ttf\") format('truetype');"+"}\n"+
            "@font-face {" + "font-family: \"young\";" + "src:url(\"file://" + ResourceManager.FONT_PATH + "/young.ttf\") format('truetype');"+"}\n"
            +  "@font-face {" + "font-family: \"kai\";" + "src:url(\"file://" + ResourceManager.FONT_PATH + "/kai.ttf\") format('truetype');"+"}\n"
            + "@font-face {" + "font-family: \"xingkai\";" + "src:url(\"file://" + ResourceManager.FONT_PATH + "/xingkai.ttf\") format('truetype');"+"}\n"

            + "</style>\n";

    //模板路径
    private String baseTemplatePath;
    /**
     * Path of the chosen template's index.html. It is not changed when loadWriteTemplate falls
     * back to another folder.
     */
    private String templatePath;
    /**
     * Rebuilt on each loadWriteTemplate call with the current time in milliseconds, so every load
     * carries a new timestamp value.
     */
    private String footerNewTemplateVersionScript;

    /**
     * Tab strip for the template pager. It also holds the static index fields currtAdapter and
     * oldCurrtAdapter that the selection code reads.
     */
    private ViewPagerTemplateIndicator ll_template_type;
    private ViewPager template_type_viewpager;
    /**
     * Theme resource id passed in the intent. Zero means the manifest theme is kept, and the id is
     * passed on to the template store screen.
     */
    private int mCurrTheme;

    /**
     * Order matters here. Settings are read before initBottom because the wheels take their start
     * positions from them, and the page listener is set before initEdit starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to run before setContentView, otherwise the inflated views would not pick
        // up the passed theme.
        mCurrTheme = getIntent().getIntExtra("theme",0);
        if(mCurrTheme !=0 )
            this.setTheme(mCurrTheme);
        setContentView(R.layout.act_default_setting);
        mInflater = LayoutInflater.from(this);
        gson = new Gson();
        settingInfo = SettingManager.getInstance().getAllSetting();
        fontSize = settingInfo.fontSize;
        fontColor = settingInfo.fontColor;
        typeFaceName = settingInfo.fontFamily;
        initView();
        htmlManager = new HtmlManager(diary_view_setting);
        initBottom();
        initListener();
        initEdit();
        // A null list means the template folder could not be listed. In that case templateList
        // stays null and no template tabs are built.
        ArrayList<TemplateInfo> list = getAllNativeTemplateList();
        if(list != null){
            setTemplateList(list);
        } else {
            CommUtils.showToast(getResources().getString(R.string.template_no_user));
        }
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
    }

    /**
     * Uses the saved template name when it is non-empty, otherwise the TheClassic default.
     */
    private void initEdit() {
        if(settingInfo.templateName != null && !settingInfo.templateName.isEmpty())
            templateName = settingInfo.templateName;
        loadWriteTemplate(templateName); //加载默认
    }

    /**
     * The three bottom panels are inflated without a parent. They are attached to view_bottom only
     * when showLayout is called.
     */
    private void initView() {
        diary_view_setting = (DiaryWriteViewer) findViewById(R.id.diary_view_setting);
        findViewById(R.id.tv_back).setOnClickListener(this);
        findViewById(R.id.tv_setting_save).setOnClickListener(this);
        ib_size_and_color = (ImageButton) findViewById(R.id.ib_size_and_color);
        ib_template_select = (ImageButton) findViewById(R.id.ib_template_select);
        view_bottom = (LinearLayout) findViewById(R.id.view_bottom);
        layout_size_and_color = mInflater.inflate(R.layout.layout_size_color, null);
        layout_font_size_and_color = mInflater.inflate(R.layout.layout_font_size_and_color, null);
        layout_template = mInflater.inflate(R.layout.layout_edit_template_set_def, null);
    }

    /**
     * Sets up the font, size and color pickers and opens the bottom area with the font panel
     * already showing.
     */
    private void initBottom() {
        // 隐藏排版功能
        layout_size_and_color.findViewById(R.id.rl_set_align).setVisibility(View.GONE);
        // 字体设置
        ArrayList<String> arrayList = new ArrayList<String>();
        // These names must match the @font-face names in fontTypeface and the .ttf file names
        // looked up on click.
        arrayList.add("def");
        arrayList.add("young");
        arrayList.add("kai");
        arrayList.add("xingkai");
        initFontData(layout_font_size_and_color, arrayList);
        // 大小
        initSizeData();
        // 颜色
        initColorData();
        showLayout(ib_size_and_color, layout_font_size_and_color, R.mipmap.btn_format_activation);
    }

    /**
     * A new page drops any earlier styling, so onPageFinished calls resetHtml to apply the chosen
     * look again.
     */
    private void initListener() {
        ib_size_and_color.setOnClickListener(this);
        ib_template_select.setOnClickListener(this);
        diary_view_setting.setOnTouchListener(new MyOnTouch());
        diary_view_setting.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                resetHtml();
            }

        });
    }

    /**
     * Sets up the font grid. Picking a font applies it at once when its file is present, otherwise
     * it offers a download.
     */
    private void initFontData(View view, final ArrayList<String> list) {
        GridView grid = (GridView) view.findViewById(R.id.grid_font);
        fontGridViewAdapter = new FontGridViewAdapter(this, list);
        grid.setAdapter(fontGridViewAdapter);
        //设置监听

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String fontName = list.get(position);
                String path = ResourceManager.FONT_PATH + File.separator + fontName + ".ttf";
                File file = new File(path);
                // While a download runs, every pick is refused, so only one download is in flight
                // at a time.
                if(isDowning)
                    Toast.makeText(DefaultSetActivity.this,"当前正在下载,请稍后...", Toast.LENGTH_SHORT).show();
                else {
                    // "def" needs no file. Any other font counts as available only if its .ttf
                    // exists and is not empty.
                    if ((file.exists() && file.length() > 0) || fontName.equals("def")) {
                        fontGridViewAdapter.setSelectPosition(fontName);
                        htmlManager.setLookFontTypeface(fontName);
                        typeFaceName = fontName;
                    } else {
                        // The highlight moves to the new font before the dialog opens. Cancelling
                        // or having no network moves it back to typeFaceName.
                        fontGridViewAdapter.setSelectPosition(fontName);
                        showDownloadFontDialog(view, fontName);
                    }
                }
            }
        });
    }

    /**
     * Asks whether to download a missing font. The WaveView inside the clicked grid item is shown
     * while the download runs and hidden again when it finishes.
     */
    private void showDownloadFontDialog(final View view, final String fontName){
        final WaveView wave_view_font = (WaveView) view.findViewById(R.id.wave_view_font);
        final MyDialog myDialog = new MyDialog(DefaultSetActivity.this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.showDialog(R.layout.dialog_test,0,0);
        final TextView no = (TextView) myDialog.findViewById(R.id.on);
        TextView yes = (TextView) myDialog.findViewById(R.id.yes);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontGridViewAdapter.setSelectPosition(typeFaceName);
                myDialog.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommUtils.hasInternet()) {
                    //没有网络
                    Toast.makeText(DefaultSetActivity.this, "当前无网络", Toast.LENGTH_SHORT).show();
                    fontGridViewAdapter.setSelectPosition(typeFaceName);
                    myDialog.dismiss();
                }else {
                    // isDowning is set before the download starts and cleared only in the
                    // completion callback, which blocks further font clicks until then.
                    isDowning = true;
                    wave_view_font.setVisibility(View.VISIBLE);
                    DownLoadFont downLoadFont = new DownLoadFont(DefaultSetActivity.this,fontName,wave_view_font);
                    downLoadFont.downloadFont(new OnDownloadCompleteListener() {
                        @Override
                        public void onDownloadComplete() {
                            isDowning = false;
                            wave_view_font.setVisibility(View.GONE);
                            fontGridViewAdapter.setSelectPosition(fontName);
                            htmlManager.setLookFontTypeface(fontName);
                            typeFaceName = fontName;

                        }
                    });
                    // The dialog closes at once. The download keeps going, and its callback
                    // applies the font when it is done.
                    myDialog.dismiss();
                }
            }
        });
    }

    /**
     * Sets up the size wheel. Its start position comes from the saved fontSize, and each pick maps
     * to a level from 1 to 7.
     */
    private void initSizeData() {
        Gallery wheel_font_size = (Gallery) layout_font_size_and_color.findViewById(R.id.gl_wheel_size);
        final ArrayList<Integer> sizeList = EditorUtils.getValuesFormSize();
        final SizeGridViewAdapter sizeGridViewAdapter = new SizeGridViewAdapter(this, sizeList);
        wheel_font_size.setAdapter(sizeGridViewAdapter);
        wheel_font_size.setSpacing(0);

        // sizeSelectPosition starts at 2100, because field initializers run before onCreate. A
        // saved size of 3 gives 2102, and no saved size (0) gives 2103.
        if (fontSize > 0) {
            sizeSelectPosition = sizeSelectPosition +(fontSize-1);
        } else {
            sizeSelectPosition = sizeSelectPosition+3;
        }

        wheel_font_size.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sizeGridViewAdapter.setCilckedPosition(position);
                // The wheel position can be far larger than the list, so the modulo maps it back
                // to a list index. For example, with seven entries position 2102 gives index 2102
                // % 7 = 2.
                int size_position = sizeList.get(position % sizeList.size());
                // The level is the 1-based index of the value in EditorConst.SIZE_VALUES. A value
                // that matches none of the first seven leaves h at 0, and resetHtml then skips the
                // size.
                int h = 0;
                if (size_position == EditorConst.SIZE_VALUES[0]) {
                    h = 1;
                } else if (size_position == EditorConst.SIZE_VALUES[1]) {
                    h = 2;
                } else if (size_position == EditorConst.SIZE_VALUES[2]) {
                    h = 3;
                } else if (size_position == EditorConst.SIZE_VALUES[3]) {
                    h = 4;
                } else if (size_position == EditorConst.SIZE_VALUES[4]) {
                    h = 5;
                } else if (size_position == EditorConst.SIZE_VALUES[5]) {
                    h = 6;
                } else if (size_position == EditorConst.SIZE_VALUES[6]) {
                    h = 7;
                }
                htmlManager.setLookSize(h);
                fontSize = h;
            }
        });
        // Item clicks only fire when an item is tapped, not while the wheel is flinging past
        // items.
        wheel_font_size.setCallbackDuringFling(false);
        wheel_font_size.setSelection(sizeSelectPosition);
        sizeGridViewAdapter.setCilckedPosition(sizeSelectPosition);
    }

    /**
     * Sets up the color wheel, starting on the saved color when it is a "#" hex string and
     * otherwise at offset 10 from 1400.
     */
    private void initColorData() {
        Gallery wheel_font_color = (Gallery) layout_font_size_and_color.findViewById(R.id.gl_wheel_color);
        final ArrayList<Integer> colorList = EditorUtils.getValuesFormColor();
        final ColorGridViewAdapter colorGridViewAdapter = new ColorGridViewAdapter(this, colorList);
        wheel_font_color.setAdapter(colorGridViewAdapter);
        wheel_font_color.setSpacing(0);

        if (fontColor != null && !fontColor.isEmpty()
                && fontColor.startsWith("#")) {
            // The offset is the list index whose color resource gives the same "#rrggbb" string as
            // fontColor.
            int index = getColorIndex(colorList);
            colorSelectPosition = colorSelectPosition+(index);
        } else {
            colorSelectPosition = colorSelectPosition+10;
        }
        wheel_font_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorGridViewAdapter.setCilckedPosition(position);
                int color_position = colorList.get(position % colorList.size());
                // The list holds color resource ids, so each one is looked up to get the ARGB
                // value before it is turned into a string.
                int color = getResources().getColor(color_position);
                setInitColor(color);
            }
        });
        wheel_font_color.setCallbackDuringFling(false);
        wheel_font_color.setSelection(colorSelectPosition);
        colorGridViewAdapter.setCilckedPosition(colorSelectPosition);
    }

    /**
     * Compares the saved string with each resource color formatted by getInitColor, which is how
     * "#00acc1" and a resource of 0xFF00ACC1 match.
     */
    private int getColorIndex(ArrayList<Integer> colorList) {
        for (int i = 0; i < colorList.size(); i++) {
            int index = colorList.get(i);
            int color = getResources().getColor(index);
            if (fontColor.equals(getInitColor(color))) {
                return i;
            }
        }
        // If nothing matches it returns 0, the same index as a match on the first color.
        return 0;
    }

    /**
     * Turns an opaque ARGB color into "#rrggbb". Adding 0x1000000 carries the 0xFF alpha byte out
     * of the int. For example, 0xFF336699 becomes 0x00336699, which gives "336699". toHexString
     * drops leading zeros, so 0xFF00ACC1 gives "acc1" and pure black gives "0". The length check
     * pads them to "00acc1" and "000000".
     */
    private String getInitColor(int color) {
        String c = Integer
                .toHexString(16777216 + color);
        if (c.length() < 6) {
            c = "000000".substring(c.length()) + c;
        }
        c = "#" + c;
        return c;
    }

    /**
     * Converts the color with getInitColor, then stores the result as the current font color and
     * applies it to the preview.
     */
    private void setInitColor(int color) {
        String c = getInitColor(color);
        fontColor = c;
        htmlManager.setLookColor(c);
    }

    /**
     * Replaces the template list and rebuilds the template tabs and pages from it.
     */
    public void setTemplateList(ArrayList<TemplateInfo> list) {
        templateList = list;
        initTemplateFragment();
    }

    /**
     * Reloads the preview with the current templateName.
     */
    public void getHTMLAndroid() {
        loadWriteTemplate(templateName);
    }

    /**
     * Runs after every page load. It applies a size only when above 0, a color only when it starts
     * with "#", and a font only when it is not the default "def".
     */
    private void resetHtml() {
        if (fontSize > 0)
            htmlManager.setLookSize(fontSize);
        if (fontColor != null && !fontColor.isEmpty()
                && fontColor.startsWith("#")) {
            htmlManager.setLookColor(fontColor);
        }
        if (typeFaceName != null && !typeFaceName.isEmpty()
                && !typeFaceName.equals("def")) {
            htmlManager.setLookFontTypeface(typeFaceName );
            fontGridViewAdapter.setSelectPosition(typeFaceName);
        }
    }

    /**
     * Builds the template panel: the link to more templates, then the tab titles and pages from
     * initTemplateDatas, then attaching the pager to the indicator at tab 0.
     */
    private void initTemplateFragment() {
        TextView more = (TextView) layout_template.findViewById(R.id.iv_show_more_template);
        // The link is hidden when there is no network while the panel is built. The click handler
        // checks the network again in case the link was shown.
        if (!CommUtils.hasInternet()) {
            more.setVisibility(View.GONE);
        }
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //do more
                if(!CommUtils.hasInternet()){
                    CommUtils.showToast("当前无网络哦");
                } else {
                    Intent intent = new Intent();
                    // Setting the package limits the implicit intent to screens in this app.
                    intent.setPackage(DefaultSetActivity.this.getPackageName());
                    intent.setAction("com.weldario.app.template");
                    intent.putExtra("templateName",templateName);
                    if(mCurrTheme != 0)
                        intent.putExtra("theme",mCurrTheme);
                    // Request code 1120 is matched in onActivityResult, which reloads the
                    // templates after the store screen closes.
                    startActivityForResult(intent, 1120);
                }
            }
        });

        template_type_viewpager = (ViewPager) layout_template.findViewById(R.id.template_type_viewpager);
        ll_template_type = (ViewPagerTemplateIndicator) layout_template.findViewById(R.id.ll_template_indicator);
        // Must run before the titles and adapter are set, because it fills mDatas and mTabContents
        // and creates mTemplateAdapter.
        initTemplateDatas();
        ll_template_type.setTabItemTitles(mDatas);
        template_type_viewpager.setAdapter(mTemplateAdapter);
        ll_template_type.setViewPager(template_type_viewpager, 0);
    }

    private void initTemplateDatas() {

        // Pages are cleared first so a rebuild after onActivityResult does not add tabs next to
        // the old ones.
        if (mTabContents.size() != 0) {
            mTabContents.clear();
        }
        // When the category properties file exists, templates are grouped into one tab per
        // category. Otherwise all of them go into a single tab.
        File file = new File(EditorConst.TEMPLATE_PROPERTY_PATH);
        if(file.exists()){
            getAllTemplateName();
        } else {
            getAllNativeTemplate();
        }

        // A new adapter is made on each rebuild over the refilled page list.
        mTemplateAdapter = new ViewPagerAdapter(mTabContents, this);
    }

    /**
     * 获取所有没更新过属性文件的本地模板
     */
    private void getAllNativeTemplate() {
        // Clears the titles and the per-page adapters so adapterList indexes keep lining up with
        // tab indexes.
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
        if(adapterList.size() >0){
            adapterList.clear();
        }
        // A single fixed tab title, so the loop below inflates exactly one page that holds the
        // whole templateList.
        mDatas.add("已下载");

        for (int i = 0; i < mDatas.size(); i++) {
            View layout_template_viewpager = mInflater.inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, templateList);
            mTabContents.add(layout_template_viewpager);
        }
    }

    /**
     * 获取所有模板名字
     */
    private void getAllTemplateName() {
        // Tab titles and adapters are cleared together because initTemplateData adds one adapter
        // per page. Index i in adapterList is then the adapter of tab i.
        if (mDatas.size() > 0) {
            mDatas.clear();
        }
        if(adapterList.size() >0){
            adapterList.clear();
        }

        // If reading the file fails, prop stays empty, no group names are found and no tab pages
        // are built.
        Properties prop = new Properties();
        try {
            BufferedReader buffer=new BufferedReader(new InputStreamReader(new FileInputStream(EditorConst.TEMPLATE_PROPERTY_PATH),"UTF-8"));
            prop.load(buffer);
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 得到模板名字,添加至数据源
        for (TemplateInfo templateInfo : templateList) {
            // The properties map a template's folder name to a category name, which is stored in
            // template_id. Templates without a key keep the template_id parsed from their
            // info.json.
            if (prop.containsKey(templateInfo.protocol_name)) {
                String name = prop.getProperty(templateInfo.protocol_name);
                templateInfo.template_id = name;
                // mDatas keeps unique category names in the order they are first seen, and that
                // order is the tab order.
                if (!mDatas.contains(templateInfo.template_id)) {
                    mDatas.add(templateInfo.template_id);
                }
            }
        }

        // 装载模板
        for (int i = 0; i < mDatas.size(); i++) {
            // Collects the templates of category i. A template goes in only if its info.json still
            // exists and its template_id equals the category name.
            ArrayList<TemplateInfo> arrayList=new ArrayList<TemplateInfo>();
            for (TemplateInfo templateInfo : templateList) {
                File file = new File(ResourceManager.TEMPLATE_PATH + File.separator
                        + templateInfo.protocol_name + File.separator + "info.json");
                if(file.exists()){
                    if (mDatas.get(i).equals(templateInfo.template_id)) {
                        arrayList.add(templateInfo);
                    }
                }
            }
            // One page per category, and each initTemplateData call adds its adapter, so the
            // adapter sits at index i.
            View layout_template_viewpager = mInflater.inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, arrayList);
            for (TemplateInfo templateInfo : arrayList) {
                if(templateInfo.protocol_name.equals(templateName)){
                    // Stores which tab holds the current template so the selection can be cleared
                    // on every other tab below.
                    ViewPagerTemplateIndicator.currtAdapter = i;
                }
            }
            mTabContents.add(layout_template_viewpager);
        }
        // Only the tab that holds the current template keeps a highlighted item.
        for (int j = 0; j < adapterList.size(); j++) {
            if(j != ViewPagerTemplateIndicator.currtAdapter){
                adapterList.get(j).setSelectPosition("");
            }
        }

    }

    /**
     * Lays the grid out as a single horizontal row and selects the current template in it. Clicks
     * switch the preview to another template.
     */
    private void initTemplateData(View view, final ArrayList<TemplateInfo> list) {
        final TemplateGridViewAdapter templateGridViewAdapter;
        GridView grid = (GridView) view.findViewById(R.id.grid);
        //item 大小 + 间隔大小
        int size = list.size();
        // Each cover is 100 dp wide. At density 2.0, itemWidth is 200 px, so three templates give
        // a grid 3 × (200 + 25) = 675 px wide.
        int m_item_cover_width = 100;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int itemWidth = (int) (m_item_cover_width * density);
        int gridviewWidth = (size * (itemWidth + 25));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setColumnWidth(itemWidth);
        grid.setHorizontalSpacing(25);
        grid.setStretchMode(GridView.NO_STRETCH);
        // One column per template keeps every item in one row. An empty list gives a width of 0
        // and no columns.
        grid.setNumColumns(size);

        templateGridViewAdapter = new TemplateGridViewAdapter(
                DefaultSetActivity.this, list,false);
        // Added in page order, so this adapter's index in adapterList matches its tab index.
        adapterList.add(templateGridViewAdapter);
        grid.setAdapter(templateGridViewAdapter);
        // The highlight is set by template name. A grid that does not hold the current template
        // shows no highlight.
        templateGridViewAdapter.setSelectPosition(templateName);

        //选择监听

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //设置模板样式
                TemplateInfo templateInfo = list.get(position);
                //验证模板是否下载完整
                String path=ResourceManager.TEMPLATE_PATH + File.separator+templateInfo.protocol_name + File.separator+"thumbnail.jpg";
                File file=new File(path);
                // A template whose thumbnail.jpg is missing is ignored, so a click on it changes
                // neither the selection nor the preview.
                if(file.exists()){
                    templateName = templateInfo.protocol_name;
                    getHTMLAndroid();
                    templateGridViewAdapter.setSelectPosition(templateName);
                    // Clears the highlight on every adapter except the one at
                    // ViewPagerTemplateIndicator.oldCurrtAdapter.
                    for (int i = 0; i < adapterList.size(); i++) {
                        if(i != ViewPagerTemplateIndicator.oldCurrtAdapter){
                            adapterList.get(i).setSelectPosition("");
                        }
                    }
                }
            }
        });

    }

    /**
     * Resolves the template folder, prepares the version script and loads index.html into the
     * preview. If that file is missing it loads the TheWhite template and shows a notice.
     */
    public void loadWriteTemplate(String templateName) {
        baseTemplatePath = ResourceManager.TEMPLATE_PATH + File.separator + templateName + File.separator;
        templatePath = baseTemplatePath + "index.html";

        // Checks the template's info.json, and ResourceManager is asked to restore it when it is
        // missing. The result does not change what is loaded below.
        final File jsonFile = new File(ResourceManager.TEMPLATE_PATH + File.separator + templateName + File.separator + "info.json");
        TryToRecoverTemplate(jsonFile);

        footerNewTemplateVersionScript = "\n<script type=\"text/javascript\">\n" +
                "var yinji_js_timestamp = \"" + System.currentTimeMillis() + "\";\n" +
                "</script>\n" +
                "<script type=\"text/javascript\" src=\"file://" + ResourceManager.SCRIPT_PATH + "/share_common_v1.js\"></script>\n";

        final File file = new File(templatePath);
        // The load runs 120 ms later. A worker thread sleeps, then initloadUrl runs on the UI
        // thread, since the web view may only be used there.
        if (file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(120);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initloadUrl(file);
                        }
                    });

                }
            }).start();
        } else {
            // baseTemplatePath is switched as well, so relative resources in the fallback page
            // resolve from its own folder.
            baseTemplatePath = ResourceManager.TEMPLATE_PATH + File.separator + "TheWhite" + File.separator;
            String path = baseTemplatePath + "index.html";
            final File file2 = new File(path);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    SystemClock.sleep(120);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initloadUrl(file2);
                        }
                    });

                }
            }).start();
            // The notice is shown at once, before the delayed fallback load has run.
            ToastUtil.makeText(DefaultSetActivity.this, getResources().getString(R.string.template_no_exists));
        }
    }

    /**
     * Collapses the bottom area to zero height, and marks both buttons inactive by clearing their
     * tags and icons.
     */
    private void hideBottom() {
        hideLayout(ib_size_and_color, R.mipmap.btn_format_unactivated);
        hideLayout(ib_template_select, R.mipmap.btn_defoult_unactivated);
        bottomIsShow = false;
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * Opens the bottom area to the height stored as "BoardKeyHeight", or 400 pixels when none is
     * stored.
     */
    private void showBottom() {
        bottomIsShow = true;
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, CommUtils.getPreferenceInt("BoardKeyHeight", 400)));
    }

    /**
     * Removes every child of view_bottom, not just this button's panel. The tag is cleared so the
     * next click on this button opens its panel again.
     */
    private void hideLayout(ImageButton button, int normol) {
        button.setImageDrawable(getResources().getDrawable(normol));
        view_bottom.removeAllViews();
        button.setTag(null);
    }

    /**
     * The panel must have no parent, or addView throws IllegalStateException. onClick therefore
     * always calls hideLayout first, which empties view_bottom.
     */
    private void showLayout(ImageButton button, View addView, int pressed) {
        button.setImageDrawable(getResources().getDrawable(pressed));
        view_bottom.addView(addView);
        if (!bottomIsShow)
            showBottom();
        // A non-null tag marks this button's panel as the one showing, and onClick reads it to
        // decide whether to open or close.
        button.setTag(1);
    }

    /**
     * js桥
     */
    class GetHtml {
        /**
         * The one method that page script can call ignores the html it receives.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void getHtmlChangeTemplate(String html) {
        }
    }

    private boolean TryToRecoverTemplate(File file) {
        if (file != null) {
            if (file.exists()) {
                return true;
            } else {
                ArrayList<String> loadFileList = new ArrayList<String>();
                loadFileList.add("file://" + file.getAbsolutePath());
                if (ResourceManager.getInstance().checkLoadFileList(loadFileList)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the parsed template into the viewer with a sample text in place of its content and the
     * editor styles and scripts added.
     */
    private void initloadUrl(File file) {
        try {
            // If parsing fails, loadDoc keeps the document from the previous successful load.
            loadDoc = Jsoup.parse(file, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 模板内容显示
        if (loadDoc != null) {
            // The sample text goes inside the template_content element, which lets the chosen look
            // be applied to the page's show_demo element.
            Element div = loadDoc.getElementById("template_content");
            if(div != null)
                div.html("<font id=\"show_demo\">印记云笔记，小而快的云笔记，记录令我感动的瞬间。</font>");
            // Each prepend puts its markup first in the body, so the final order is the font
            // faces, then the stylesheet, then the scripts. The font faces therefore come first in
            // the body.
            loadDoc.body().prepend(jqueryScript);
            loadDoc.body().prepend(jqueryCss);
            loadDoc.body().prepend(fontTypeface);
            // The look script is appended after the template content, and the version script comes
            // after it.
            loadDoc.body().append(whiteJsScript);
            if (footerNewTemplateVersionScript != null && !footerNewTemplateVersionScript.isEmpty()) {
                loadDoc.body().append(footerNewTemplateVersionScript);
            }
            // The template folder is the base URL, so relative links inside index.html resolve to
            // files in that folder.
            diary_view_setting.loadDataWithBaseURL("file://" + baseTemplatePath, loadDoc.toString(), "text/html", "utf-8", null);
        }
    }

    //bottom是否显示
    private boolean bottomIsShow = false;
    /**
     * Y position and time of the last touch-down on the preview, used to tell a tap apart from a
     * scroll.
     */
    private int starty = -1;
    private long startTime;
    private boolean isDowning = false;

    /**
     * A quick tap on the preview closes the bottom panel.
     */
    private class MyOnTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    starty = (int) ev.getY();
                    startTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    int mUpY = (int) ev.getY();
                    long endTime = System.currentTimeMillis();
                    // A tap here means the finger went up within 140 ms and moved less than 10
                    // pixels vertically. Anything slower or longer counts as a scroll and leaves
                    // the panel open.
                    if (endTime - startTime < 140 && Math.abs(starty - mUpY) < 10) {
                        if (bottomIsShow)
                            hideBottom();
                    }
                    break;
            }
            // Returning false lets the web view handle the same touch, so scrolling and page taps
            // still work.
            return false;
        }
    }

    /**
     * Each panel button toggles its panel. It closes the bottom area if its panel is showing, or
     * else closes the other panel and opens its own. Save and back are handled here as well.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ib_size_and_color) {
            // A non-null tag means this panel is showing, so the click closes the whole bottom
            // area.
            if (ib_size_and_color.getTag() != null) {
                hideBottom();
            } else {
                // The other panel is removed first, so view_bottom never holds both panels at the
                // same time.
                hideLayout(ib_template_select, R.mipmap.btn_defoult_unactivated);
                showLayout(ib_size_and_color, layout_font_size_and_color, R.mipmap.btn_format_activation);
            }
        } else if (id == R.id.ib_template_select) {
            if (ib_template_select.getTag() != null) {
                hideBottom();
            } else {
                hideLayout(ib_size_and_color, R.mipmap.btn_format_unactivated);
                showLayout(ib_template_select, layout_template, R.mipmap.btn_defoult_activated);
            }
        } else if (id == R.id.tv_back) {
            finish();
        } else if (id == R.id.tv_setting_save) {
            //保存
            saveSetting();
        }
    }

    /**
     * Confirmation dialog shown after saving. Only its yes button gets a listener, and that button
     * closes the screen.
     */
    private void showSaveFontSettingDialog() {

        final MyDialog myDialog = new MyDialog(DefaultSetActivity.this);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.showDialog(R.layout.dialog_save_setting, 0, 0);
        TextView yes = (TextView) myDialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommUtils.showToast("保存成功");
                finish();
                myDialog.dismiss();
            }
        });
    }

    /**
     * Copies the four chosen values into the settings object, saves it through SettingManager and
     * then shows the confirmation dialog.
     */
    private void saveSetting() {
        settingInfo.fontSize = fontSize;
        settingInfo.fontColor = fontColor;
        settingInfo.templateName = templateName;
        settingInfo.fontFamily = typeFaceName;
        SettingManager.getInstance().setEditorDefaultSetting(settingInfo);
        showSaveFontSettingDialog();
    }

    // 滚轮起始位置，保证可左右循环滑动
    private int sizeSelectPosition = 2100, colorSelectPosition = 1400;

    /**
     * Unregisters the shared font download receiver if it is marked as registered, and the flag is
     * cleared in both cases.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(DownLoadFont.receiver!= null){
            if(DownLoadFont.receiver.getRegisteFlag()){
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered with this context. That case is caught, and the log line below is
                // skipped.
                try {
                    unregisterReceiver(DownLoadFont.receiver);
                    DownLoadFont.receiver.setRegisteFlag(false);
                } catch (IllegalArgumentException e) {
                    DownLoadFont.receiver.setRegisteFlag(false);
                    e.printStackTrace();
                    return;
                }
                CommLog.e("注销了DownLoadFont");
            }
        }
    }

    /**
     * Handles the template store result: it takes the chosen name if one was returned, rebuilds
     * the local template list and tabs, and reloads the preview.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1120:
                // A result with no data is ignored, so templates and preview stay as they were.
                if (data != null) {
                    String name = data.getStringExtra("template_save_name");
                    // Resets the stored tab index to the first tab before the tabs are rebuilt.
                    ViewPagerTemplateIndicator.oldCurrtAdapter = 0;
                    if (name != null) {
                        templateName = name;
                    }
                    // The list object is refilled in place instead of being replaced.
                    if(templateList != null && templateList.size() >0){
                        templateList.clear();
                    }
                    ArrayList<TemplateInfo> list = getAllNativeTemplateList();
                    if(list != null){
                        templateList.addAll(list);
                        initTemplateFragment();
                    } else {
                        CommUtils.showToast(getResources().getString(R.string.template_no_user));
                    }

                    // The preview is reloaded even when the template list could not be read.
                    getHTMLAndroid();
                }
                break;
        }
    }

    /**
     * Lists the subfolders of the template directory and returns the ones whose info.json can be
     * parsed.
     */
    public ArrayList<TemplateInfo> getAllNativeTemplateList() {
        ArrayList<String> sdTemplateNameList = new ArrayList<String>();
        File file = new File(ResourceManager.TEMPLATE_PATH);
        File[] fills = file.listFiles();
        // listFiles returns null when the directory is missing or cannot be read. That case is
        // passed on as null, which differs from an empty list.
        if (fills == null) {
            return null;
        } else {
            // Plain files in the template directory are skipped, and only folder names are treated
            // as template names.
            for (File f : fills) {
                if (f.isDirectory()) {
                    sdTemplateNameList.add(f.getName());
                }
            }
        }
        return getAllSDTemplate(sdTemplateNameList);
    }

    /**
     * 此方法为得到外存模板列表方法的拼接工具
     */
    private ArrayList<TemplateInfo> getAllSDTemplate(ArrayList<String> sdTemplateNameList) {
        // Builds one TemplateInfo per folder from its info.json. The result may be empty but is
        // never null.
        ArrayList<TemplateInfo> nativeTemplateList = new ArrayList<TemplateInfo>();

        for (String temName : sdTemplateNameList) {
            File downTemplated = new File(ResourceManager.TEMPLATE_PATH + File.separator + temName + File.separator + "info.json");
            // A folder without info.json is treated as not a complete template and is left out.
            if (downTemplated.exists()) {
                String info = FileUtils.getJsonFromSD(downTemplated);
                try {
                    // The template is parsed by Gson with the file's contents. If parsing throws,
                    // the error is printed and that folder is left out.
                    TemplateInfo templateInfo = gson.fromJson(info, TemplateInfo.class);
                    nativeTemplateList.add(templateInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The order of the result follows the order of the folder listing.
        return nativeTemplateList;
    }
}
