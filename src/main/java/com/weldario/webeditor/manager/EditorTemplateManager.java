/*
 * Runs a web-based diary editor hosted in a DiaryWriteViewer. It builds each page from a
 * template's index.html, adds script, style and font tags, loads the result, and then drives the
 * page's cj_editor and zss_editor objects through javascript: URLs, while page script calls back
 * through objects registered with addJavascriptInterface. Below the web view, a bottom container
 * swaps in inflated panels (format, record, template, emoji). Each toolbar button marks its active
 * state in its view tag, and the container's height follows the last measured soft keyboard
 * height. Picture picking, cropping and template choice run in other activities whose results come
 * back through onActivityResult, and voice input goes through a plugin recognizer driven by a
 * press-and-hold microphone listener.
 */
package com.weldario.webeditor.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.plugin.PluginManager;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.entity.VoiceBean;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.pluginlib.PluginSpeechListener;
import com.weldario.multiphoto.ImageItem;
import com.weldario.multiphoto.PhotoMutiSelectActivity;
import com.weldario.multiphoto.crop.CropImageActivity;
import com.weldario.webeditor.R;
import com.weldario.webeditor.adapter.ColorGridViewAdapter;
import com.weldario.webeditor.adapter.EmojGridViewAdapter;
import com.weldario.webeditor.adapter.EmojGridViewPlusAdapter;
import com.weldario.webeditor.adapter.FontGridViewAdapter;
import com.weldario.webeditor.adapter.SizeGridViewAdapter;
import com.weldario.webeditor.adapter.TemplateGridViewAdapter;
import com.weldario.webeditor.adapter.ViewPagerAdapter;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.compoment.IWebTemplateEditor;
import com.weldario.webeditor.compoment.MyAsyncTask;
import com.weldario.webeditor.toolbar.HorizontalYJToolbar;
import com.weldario.webeditor.toolbar.ToolbarListener;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.utils.SoftKeyBoardListener;
import com.weldario.webeditor.utils.SoftKeyboardState;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.weldario.webeditor.view.MyDialog;
import com.weldario.webeditor.view.WaterWaveView;
import com.weldario.webeditor.view.WaveView;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One instance serves one editor screen. It keeps the activity, web view, bottom container and
 * toolbar container passed in, and answers the toolbar's showSelect and showBoardKey callbacks
 * once registerToolbar has made it the listener.
 */
public class EditorTemplateManager implements ToolbarListener.YjToolbarListener, IWebTemplateEditor {
    /**
     * Request code for the system gallery pick started by selectImage; onActivityResult matches it
     * to copy the chosen file and hand it to the crop step.
     */
    private static int SELECT_IMAGE = 100311;
    /**
     * Request code for the template activity started from the "more themes" button in
     * initTemplateData; the matching result branch refreshes the template list and switches
     * templates.
     */
    public static int GET_THEME_NAME = 100312;
    /**
     * Editor configuration string reported by page script through GetConfig and read when the
     * keyboard opens to decide which toolbar children stay visible. Being static, it is shared by
     * every instance, and a null or empty value hides the whole toolbar container.
     */
    public static String mConfig = "";

    /**
     * Preference key under which the measured keyboard height is saved by the keyboard listener
     * and read back by initKeyBoardHeight.
     */
    public static final String BOARDKEYHEIGHT = "BoardKeyHeight";
    /**
     * Directory of the current template, ending with a separator. loadWriteTemplate sets it, it
     * locates index.html, and it is the base URL of the loaded page so relative resource paths
     * inside the template resolve against it.
     */
    private String baseTemplatePath;

    private LinearLayout toolbar_container;

    private LayoutInflater mInflater;

    private Activity mActivity;

    /**
     * Creation time of an existing note; onPageFinished pushes it to the page only for notes that
     * are not new and only when it is above zero.
     */
    private long mCreatTime;

    private Vibrator vibrator;

    /***
     * 原始加载文件
     */
    private Document loadDoc;

    private DiaryWriteViewer diary_view;

    private LinearLayout view_bottom;

    /**
     * Templates shown in the template grid. setTemplateList must supply it before initTemplateData
     * runs, since that method reads its size, and the theme-result branch refills it in place.
     */
    private ArrayList<TemplateInfo> templateList;

    private HorizontalYJToolbar horizontalYJToolbar;

    /**
     * Reused buffer of copied picture paths; it is cleared at the start of each picture result and
     * then passed whole to htmlManager.addMediaList.
     */
    private ArrayList<String> mediaList = new ArrayList<>();

    /**
     * Wraps the web view and issues most formatting, insertion and crop commands; created in the
     * constructor after the script interfaces are registered.
     */
    private HtmlManager htmlManager;

    /**
     * One player reused for every clip played from the page; PlayAudio resets it before each new
     * source, and the completion listener tells the page when a clip ends.
     */
    private MediaPlayer mediaPlayer;
    /**
     * HTML fragments built once in the constructor and added to every template page loaded by
     * initloadUrl.
     */
    private String jqueryScript;
    private String jqueryCss;
    private String fontTypeface;

    /**
     * Paths and script tag for the template's own js folder and its theme.js, rebuilt by each
     * loadWriteTemplate call before the page is parsed.
     */
    public String jsBasePath = "";
    private String newEditerScript;
    public String themeScript = "";
    public String jsEditPagePath = "";

    // 是否是写日志
    private boolean isNew = true;

    /**
     * HTML content to restore into the page after load. It is set by setHtml or by GetHtml when
     * the page hands back its content for a template switch, and onPageFinished skips
     * cj_editor.init when it is null.
     */
    private String mHtml = "";

    /**
     * keyBoardIsOpen mirrors the soft keyboard state from the keyboard listener; bottomIsShow is
     * true while the bottom container has keyboard height rather than zero height.
     */
    public boolean keyBoardIsOpen;
    public boolean bottomIsShow;

    public String typeFaceName = "def";

    private FontGridViewAdapter fontGridViewAdapter;

    /**
     * The two recording options: isRecord keeps the audio file, and isTranslate inserts recognized
     * text. The toggle listeners refuse to clear the last one still true, so at least one stays
     * on.
     */
    private boolean isRecord = true;
    private boolean isTranslate = true;

    private boolean editIsFocus;
    /**
     * Tracks whether the web view holds focus. When a panel button is pressed a second time, this
     * decides between reopening the keyboard and collapsing the panel.
     */
    private boolean webIsFocus;

    private TextView tv_record_tip;

    private WaterWaveView waterview;
    private ImageView iv_text, iv_yuyin;
    private PluginSpeech pluginSpeech;
    private String voicePathName;
    /**
     * Last chosen size level from 1 to 7, or 0 before any choice; initSizeData uses it to offset
     * the wheel's initial position.
     */
    private int fontSize = 0;
    //验证选中的是否点击了加号，是的话，提交h5获取当前页数据
    private boolean isClickAddPic = false;
    /**
     * Base theme directory name and template name of the page being edited. They build the
     * template paths, decide the picture-story behaviour, and mark the selected cell in the
     * template grid.
     */
    public String mBaseThemeName = "";
    public String mThemeName = "";
    /**
     * Position reported by the page in selectPic or cropPic, multiplied by 100 and truncated to
     * int, kept until the gallery result arrives and passed to htmlManager.cropPic.
     */
    private int mX = 0;
    private int mY = 0;

    /**
     * Index i must match child i of horizontalYJToolbar: showOrHideToolbar hides child i whenever
     * the config string does not contain configArr[i].
     */
    private String[] configArr = new String[]{"voice", "font", "pic", "template", "emoj"};

    // BOTTOM代码段
    // 自定义键盘的高度永久化
    private int keyBoardHeight;
    private View layout_emoj; // 字体表情的布局

    /**
     * Which emoji tab is open: 0 for the text emoji pager, 1 for the first image list and 2 for
     * the second. The image grid's click handler picks its list from this value.
     */
    private int cureetPage = 0;

    private LinearLayout ll_font_size_and_algin;
    private View layout_font_size_and_color;// 字体大小跟颜色
    private View layout_font_algin;// 字体对齐

    private View layout_emoji_normal;
    private View layout_emoji_specific;
    private LinearLayout ll_emoji_layout;

    /**
     * Buttons for alignment, letter spacing and line height. In each group of three, the clicked
     * one gets the highlight background from typedValue and the other two have theirs cleared.
     */
    private ImageView rb_left, rb_center, rb_right;
    private ImageView spacing_normal, spacing_aa, spacing_a_a;
    private ImageView icon_small, icon_normal, icon_big;

    /**
     * Holds the resolved web_editor_panel_item_sel theme attribute; its resourceId is the drawable
     * used to highlight the active choice in each button group.
     */
    private TypedValue typedValue;

    private EmojGridViewPlusAdapter emojAdapter;

    /**
     * Toolbar buttons, each looked up by id on first use. A tag of 1 marks the button whose panel
     * or keyboard is active, and null marks it inactive.
     */
    private ImageButton rb_template, rb_size_color, rb_board, rb_emoj, rb_record, rb_image;
    private ImageView iv_change_template;
    private boolean isDowning = false;// 判断当前是否在下载，防止重复点击

    private View layout_size_and_color;// 字体样式的布局
    private View layout_template; // 字体模板的布局

    private TextView textCountView;

    /**
     * Large starting positions for the size and colour Gallery wheels. Click handlers reduce any
     * position with modulo, so a position far past the list end still maps into it; with seven
     * sizes, 2104 % 7 gives index 4.
     */
    private int sizeSelectPosition = 2100; // gallery默认选中值
    private int colorSelectPosition = 1400; // 颜色默认值

    private ViewPager vp;
    private ViewPagerAdapter vpAdapter;
    private List<View> views;
    // 圆点图标
    private ImageView[] dots;
    // 记录当前选中位置
    private int currentIndex;
    // 每页显示的表情图标数
    private int pageSize = 24;
    /**
     * columnCount sets the columns of each emoji page grid; with pageSize 24 and 6 columns, a full
     * page fills four rows.
     */
    private int lineCount = 4;
    private int columnCount = 6;
    // 记录表情页数
    private int pageCount;
    // 表情列表
    private ArrayList<String> emojLists;

    /**
     * Integer emoji values for the two image emoji tabs, loaded from EditorConst by
     * initEmojDataOne and initEmojDataTwo.
     */
    ArrayList<Integer> emojiListOne;
    ArrayList<Integer> emojiListTwo;
    /**
     * Theme resource id from setThemeValue, forwarded to the template activity under the "theme"
     * extra.
     */
    private int mSysCurrentTheme = 0;

    /**
     * Gate for the microphone button. One recognizer error code sets it to false, and every error
     * resets it to true after one second, so presses in that window are ignored.
     */
    private boolean isDismiss = true;

    /**
     * @param Activity1
     * @param view_bottom    底部面板容器
     * @param dwv_diary_view web
     * @param toolbar_home   功能块容器
     */
    public EditorTemplateManager(Activity Activity1, LinearLayout view_bottom, DiaryWriteViewer dwv_diary_view,
            LinearLayout toolbar_home, long createTime, Boolean isNew, String ImagePathString,
            ImageView iv_change_template,
            TextView tv_note_save) {

        // The constructor prepares the injected page fragments, registers the script interfaces,
        // creates the HtmlManager and installs the keyboard, audio, page-load and focus listeners;
        // it loads no page itself, since loadWriteTemplate does that.
        mActivity = Activity1;
        mInflater = LayoutInflater.from(mActivity);

        // Assigning the Boolean parameter to the boolean field unboxes it, so callers must pass a
        // non-null isNew.
        this.isNew = isNew;

        // Loads jQuery from the shared script path and defines page globals holding file URLs of
        // the delete, cut and play-audio images for the editor script to use.
        jqueryScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js" + "\">" +
                "</script>\n" +
                "<script>" + "var img_btn_delete = \"file://" + ResourceManager.WEB_DELETE_PATH + "\";" +
                "var img_btn_cut = \"file://" + ResourceManager.WEB_CUT_PATH + "\";" +
                "var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";" +
                "</script>\n";
        jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://"
                + ResourceManager.WEB_THEME_CSS_PATH + "\">\n";

        // One @font-face rule per bundled family (def, young, kai, xingkai), each pointing at
        // FONT_PATH/<name>.ttf. These are the names the font grid offers, so
        // htmlManager.setFontTypeface(name) can refer to them once the file exists.
        fontTypeface = "<style type=\"text/css\">\n@font-face {" +
                "font-family: \"def\";" +
                "src:url(\"file://" + ResourceManager.FONT_PATH + "/def.ttf\")" +
                " format('truetype');}\n";
        fontTypeface += "@font-face {" +
                "font-family: \"young\";" +
                "src:url(\"file://" + ResourceManager.FONT_PATH + "/young.ttf\")" +
                " format('truetype');}\n";
        fontTypeface += "@font-face {" +
                "font-family: \"kai\";" +
                "src:url(\"file://" + ResourceManager.FONT_PATH + "/kai.ttf\")" +
                " format('truetype');}\n";
        fontTypeface += "@font-face {" +
                "font-family: \"xingkai\";" +
                "src:url(\"file://" + ResourceManager.FONT_PATH + "/xingkai.ttf\")" +
                " format('truetype');}\n" +
                "</style>\n";

        newEditerScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/new_editer_5_2_5.js\">" +
                "</script>\n";

        // Vibrator used to give feedback when the microphone button is pressed.
        this.vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

        mediaPlayer = new MediaPlayer();

        this.view_bottom = view_bottom;
        diary_view = dwv_diary_view;
        this.iv_change_template = iv_change_template;

        // 在这个管理里增加js回调java的方法
        diary_view.addJavascriptInterface(new SelectPic(), "selectPic");
        diary_view.addJavascriptInterface(new ChangePic(), "changePic");
        diary_view.addJavascriptInterface(new CropPic(), "cropPic");
        diary_view.addJavascriptInterface(new PlayAudio(), "playAudio");
        diary_view.addJavascriptInterface(new StopAudio(), "stopAudio");
        diary_view.addJavascriptInterface(new GetHtml(), "getHtmlChangeTemplate");
        diary_view.addJavascriptInterface(new CountPageData(), "GetHtmlPageData");
        diary_view.addJavascriptInterface(new GetConfig(), "getConfig");
        diary_view.addJavascriptInterface(new HideBottom(), "HideBottom");

        htmlManager = new HtmlManager(diary_view);
        this.toolbar_container = toolbar_home;
        // The saved keyboard height is read before the keyboard listener is installed, so a panel
        // opened before any new measurement still gets the stored height.
        initKeyBoardHeight();
        initKeyBoardListener();
        initAudioListener();

        // Runs after every page load, including each reload for a template switch, so content,
        // date, font and the save button are reapplied each time.
        diary_view.setWebViewClientListener(new DiaryWriteViewer.WebViewClientListener() {
            @Override
            public void onPageFinished() {
                if (mHtml != null) {
                    // The stored HTML is formatted by CommUtils.formatThemeHtml before being
                    // embedded inside a single-quoted JavaScript string literal.
                    String html = CommUtils.formatThemeHtml(mHtml);

                    // For the picture-story base theme, the image path list is pushed with
                    // setInitList before cj_editor.init runs.
                    boolean isStory = "PictureStoryTheme".equals(mBaseThemeName);
                    if (isStory && ImagePathString != null) {
                        diary_view.loadUrl("javascript:cj_editor.setInitList('" + ImagePathString + "');");
                    }

                    diary_view.loadUrl("javascript:cj_editor.init('" + html + "','" + "android" + "')");
                }
                // A new note gets createTime when it is above zero and the current time otherwise;
                // an existing note gets mCreatTime only when setCreatTime stored a positive value.
                if (isNew) {
                    if (createTime > 0) {
                        setTime(createTime);
                    } else {
                        setTime(System.currentTimeMillis());
                    }
                } else {
                    if (mCreatTime > 0) {
                        setTime(mCreatTime);
                    }
                }

                // fontGridViewAdapter is created by registerToolbar, so registerToolbar must run
                // before a page loads with a non-default font.
                if (typeFaceName != null && !typeFaceName.isEmpty() && !typeFaceName.equals("def")) {
                    htmlManager.setFontTypeface(typeFaceName);
                    fontGridViewAdapter.setSelectPosition(typeFaceName);
                }
                // The save view becomes visible only after the page has finished loading.
                if (tv_note_save != null) {
                    tv_note_save.setVisibility(View.VISIBLE);
                }
            }
        });
        diary_view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    webIsFocus = true;
                } else {
                    webIsFocus = false;
                }
            }
        });
    }

    private void initLoadTemplate() {
    }

    /**
     * Pushes epoch milliseconds to the page as a number literal.
     */
    public void setTime(long time) {
        diary_view.loadUrl("javascript:cj_editor.setDate(" + time + ")");
    }

    /**
     * 设置时间
     *
     * @param time
     */
    public void setCreatTime(long time) {
        this.mCreatTime = time;
    }

    /**
     * Looks up <package>.controller.WebTemplateEditorController by reflection, creates it with its
     * no-argument constructor and calls getMaxPicSize. Any failure is logged and leaves -1, so
     * with 3 pictures CountPageData computes -1 - 3 = -4 and opens the picker with no maxSelect
     * extra.
     */
    @Override
    public int getMaxPicSize() {
        int maxSize = -1;
        String packageName = "";
        packageName = mActivity.getPackageName();
        if (!packageName.equals("")) {
            try {
                Class<?> cls = Class
                        .forName(packageName + ".controller.WebTemplateEditorController");
                Object instance = cls.newInstance();
                Method method = cls.getMethod("getMaxPicSize");
                maxSize = (int) method.invoke(instance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return maxSize;
    }

    /**
     * 接收音频是否播放完
     */
    private void initAudioListener() {
        // When a clip finishes, the page is told through htmlManager.completionPlay so it can
        // update its play control.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                htmlManager.completionPlay();
            }
        });
    }

    public void setTypeFace(String name) {
        typeFaceName = name;
    }

    public void setPluginSpeech(PluginSpeech pluginSpeech) {
        this.pluginSpeech = pluginSpeech;
    }

    private void focusEditor() {
        // 弹起键盘
        diary_view.loadUrl("javascript:zss_editor.focusEditor()");
    }

    /**
     * Opens the multi-select picker; the maxSelect extra is added only for a positive count, and
     * the result returns under PICK_MORE_PICTURE.
     */
    private void selectStoryImage(int count) {
        Intent intent = new Intent(mActivity, PhotoMutiSelectActivity.class);
        intent.putExtra("moreSelect", true);
        if (count > 0) {
            intent.putExtra("maxSelect", count);
        }
        ((Activity) mActivity).startActivityForResult(intent, EditorConst.MediaAction.PICK_MORE_PICTURE.requestCode());
    }

    /**
     * 选择图片<br>
     */
    private void selectImage() {
        // Sets the static CropImageActivity.crop_need_back flag before the gallery pick; the crop
        // itself starts later from onActivityResult through htmlManager.cropPic.
        CropImageActivity.crop_need_back = true;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivity.startActivityForResult(intent, SELECT_IMAGE);
    }

    /**
     * Matching uses substring contains. The config "font,pic" hides children 0, 3 and 4 (voice,
     * template, emoj). Children are only ever hidden here, never shown again, so one hidden by an
     * earlier config stays hidden.
     */
    private void showOrHideToolbar(String config) {
        if (config != null && !config.isEmpty()) {
            toolbar_container.setVisibility(View.VISIBLE);
            for (int i = 0; i < configArr.length; i++) {
                if (!config.contains(configArr[i])) {
                    horizontalYJToolbar.getChildAt(i).setVisibility(View.GONE);
                }
            }
        } else {
            toolbar_container.setVisibility(View.GONE);
        }
    }

    /**
     * 获取当前html
     */
    public void getHtmlForEditor() {
        diary_view.loadUrl("javascript:cj_editor.getHTML('sync')");
    }

    public void setHtml(String html) {
        this.mHtml = html;
    }

    /**
     * Only a positive saved height replaces the default 0; with 0, showBottom gives the panel zero
     * height until the keyboard has been measured.
     */
    private void initKeyBoardHeight() {
        int h = CommUtils.getPreferenceInt(BOARDKEYHEIGHT);
        if (h > 0) {
            keyBoardHeight = h;
        }
    }

    /**
     * 自定义键盘的监听事件
     */
    private void initKeyBoardListener() {
        SoftKeyBoardListener.setListener(mActivity, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

            @Override
            public void initKeyboardHeight(int height) {
                // Non-positive measurements are ignored so a bad reading does not overwrite the
                // stored height.
                if (height > 0) {
                    keyBoardHeight = height;
                    CommUtils.savePreference(BOARDKEYHEIGHT, height);
                }
            }

            @Override
            public void keyBoardState(SoftKeyboardState state) {

                // When the keyboard opens, the container is resized to keyboard height and
                // emptied, and the keyboard button becomes the active tool. Every other button is
                // deactivated and the toolbar is filtered by the latest page config.
                if (state == SoftKeyboardState.STATE_OPEN) {
                    keyBoardIsOpen = true;
                    showBottom();
                    clearLayout();
                    if (rb_board == null) {
                        rb_board = (ImageButton) mActivity.findViewById(R.id.iv_edit_board_select);
                    }
                    hideOthersSaveKeyboard(rb_board);
                    rb_board.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.btn_keyboard_activation));
                    rb_board.setTag(1);
                    CommLog.e("有时候获取的值是null：" + mConfig);
                    showOrHideToolbar(mConfig);
                } else if (state == SoftKeyboardState.STATE_HIDE) {

                    // When the keyboard hides, a set tag on the keyboard button means it was still
                    // the active tool, so panel and toolbar collapse. When a panel button opened
                    // its panel, hideOthers has already cleared this tag, so that panel stays.
                    if (!bottomIsShow) {
                        toolbar_container.setVisibility(View.GONE);
                    }
                    keyBoardIsOpen = false;
                    if (rb_board == null) {
                        rb_board = (ImageButton) mActivity.findViewById(R.id.iv_edit_board_select);
                    }
                    if (rb_board.getTag() != null) {
                        hideBottom();
                        toolbar_container.setVisibility(View.GONE);
                    }
                    rb_board.setImageDrawable(mActivity.getResources().getDrawable(R.mipmap.btn_keyboard_unactivated));
                    rb_board.setTag(null);
                }
            }
        });
    }

    private void getConfig() {
        diary_view.loadUrl("javascript:cj_editor.getEditorConfig()");
    }

    /**
     * 加载模板页面
     *
     * @param baseTheme
     * @param templateName
     */
    public void loadWriteTemplate(String baseTheme, String templateName) {
        // For base theme "A" and template "B", the page is THEME_PATH/A/B/index.html, editPage.js
        // comes from THEME_PATH/A/B/js, and theme.js comes from THEME_PATH/A.
        mBaseThemeName = baseTheme;
        mThemeName = templateName;

        baseTemplatePath = ResourceManager.THEME_PATH + File.separator + baseTheme +
                File.separator + templateName + File.separator;
        this.jsBasePath = baseTemplatePath + "js";
        jsEditPagePath = "<script src=\"file://" + jsBasePath + "/editPage.js\">" + "</script>\n";
        themeScript = "<script src=\"file://" + ResourceManager.THEME_PATH + File.separator + baseTheme + "/theme.js\">" +
                "</script>\n";

        final File file = new File(baseTemplatePath + "index.html");
        // The page loads on the UI thread after a 120 ms pause on a worker thread. A missing
        // index.html finishes the activity instead.
        if (file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(120);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initloadUrl(file);
                        }
                    });
                }
            }).start();
        } else {
            CommLog.e("tem", "加载error");
            mActivity.finish();
        }
    }

    private void initloadUrl(final File file) {
        // Clearing loadDoc first means a failed parse leaves it null, so nothing is loaded rather
        // than the previous template.
        try {
            loadDoc = null;
            loadDoc = Jsoup.parse(file, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (loadDoc != null) {
            Document oriDoc = Jsoup.parse("");
            String str = oriDoc.body().toString();
            Document doc = Jsoup.parseBodyFragment(str);

            Elements elements = doc.getElementsByTag("img");
            for (Element element : elements) {
                String img_tag = element.attr("audiosrc");
                if (!img_tag.isEmpty()) {
                    //处理播放按钮的图片
                    element.attr("class", "play_audio");
                    String onClick = element.attr("onclick");
                    if (!onClick.isEmpty()) {
                        element.attr("src", "file://" + ResourceManager.WEB_PLAY_AUDIO_PATH);
                        element.removeAttr("onclick");
                    }
                } else {
                    //解析图片原始地址，拿到图片看下是否小于50*50,是的话，增加imgT这个class提供一个缩放图片的样式
                    String img = element.attr("src").replace("file://", "");
                    File currentPic = new File(img);
                    if (currentPic.exists()) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(img, options);
                            if (options.outWidth < 50 || options.outHeight < 50) {
                                element.attr("class", "imgT");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            //加载jquery
            loadDoc.body().prepend(jqueryScript);
            //加载css
            loadDoc.body().prepend(jqueryCss);
            //加载字体
            loadDoc.body().prepend(fontTypeface);
            //加载编辑器脚本
            loadDoc.body().append(newEditerScript);
            //加载theme.js
            loadDoc.body().append(themeScript);
            //加载editPage.js
            loadDoc.body().append(jsEditPagePath);

            //清除缓存 清除历史记录
            diary_view.clearCache(true);
            // The previous page's cache and back history are dropped before each load.
            diary_view.clearHistory();
            // The three prepends run in reverse, so the body starts with the font styles, then the
            // theme CSS, then jQuery, and ends with the editor script, theme.js and editPage.js in
            // that order. The template directory as base URL lets relative paths in index.html
            // resolve.
            diary_view.loadDataWithBaseURL("file://" + baseTemplatePath, loadDoc.toString(),
                    "text/html", "utf-8", null);

        }
    }

    /**
     * Toggle shared by every panel button. A first press (tag null) deactivates the others, hides
     * the keyboard and shows this panel; a second press returns to the keyboard if the web view
     * has focus and collapses the container otherwise.
     */
    @Override
    public void showSelectSizeAndColor(int id) {
        if (rb_size_color == null) {
            rb_size_color = (ImageButton) mActivity.findViewById(id);
        }
        if (rb_size_color.getTag() == null) {
            hideOthers(rb_size_color);
            showLayout(rb_size_color, layout_size_and_color, R.mipmap.btn_format_activation);
        } else {
            hideOthersSaveKeyboard(rb_board);
            if (webIsFocus) {
                EditorUtils.showKeyBoard(diary_view);
            } else {
                hideBottom();
            }
        }
    }

    @Override
    public void showSelectRecord(int id) {
        if (rb_record == null) {
            rb_record = (ImageButton) mActivity.findViewById(id);
        }
        if (rb_record.getTag() == null) {
            hideOthers(rb_record);
            showLayout(rb_record, layout_record, R.mipmap.btn_tape_activation);
        } else {
            hideOthersSaveKeyboard(rb_board);
            if (webIsFocus) {
                EditorUtils.showKeyBoard(diary_view);
            } else {
                hideBottom();
            }
        }
    }

    @Override
    public void showSelectPic(int id) {
        // A panel open without the keyboard is collapsed before the picker starts.
        if (!keyBoardIsOpen && bottomIsShow) {
            hideAllLayout();
        }
        Intent intent = new Intent(mActivity, PhotoMutiSelectActivity.class);
        mActivity.startActivityForResult(intent, EditorConst.MediaAction.PICK_PICTURE.requestCode());
    }

    /**
     * Returns true when the result was handled. Each branch identifies the flow by request code
     * and, for the pickers, by their custom result codes.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every RESULT_OK result returns true at the end of this block whatever its request code,
        // so the blocks below only ever see other result codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                if (selectedImage == null) {
                    return false;
                }
                // Looks up the file path in the media store; a null cursor falls back to the URI's
                // own path, and a missing row or column gives null, which ends with false.
                String[] filePathColumns = {MediaStore.Images.Media.DATA};
                Cursor c = mActivity.getContentResolver().query(selectedImage, filePathColumns, null, null, null);

                String picturePath;

                // 从媒体库查询图片路径，查询不到时直接取uri的路径
                if (c == null) {
                    picturePath = selectedImage.getPath();
                } else {
                    int columnIndex = c.getColumnIndex(filePathColumns[0]);
                    picturePath = c.moveToFirst() && columnIndex >= 0 ? c.getString(columnIndex) : null;
                    c.close();
                }
                if (picturePath == null) {
                    return false;
                }

                // The chosen picture is copied into the app's file directory as <millis>.png, for
                // example fileDir/123.png, before cropping, whatever the source format.
                long copyPicTime = System.currentTimeMillis();
                String copyPicSrc = GlobalFileAccessor.getInstance().fileDir + File.separator + copyPicTime + ".png";

                File copy_pic = new File(copyPicSrc);
                // A failed createNewFile is only logged, and the channel copy is still attempted.
                if (!copy_pic.exists()) {
                    try {
                        copy_pic.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                FileUtils.fileChannelCopy(new File(picturePath), copy_pic);

                // The crop uses the page position stored by SelectPic when the pick began.
                htmlManager.cropPic(mActivity, copyPicSrc, mX, mY, "cut");

            }
            // 裁剪后的图片回调
            else if (requestCode == 10013 && data != null) {
                // Result carrying the cropped image path under image-dest-file, which is inserted
                // into the page.
                String newPath = data.getStringExtra("image-dest-file");
                htmlManager.addPic(newPath);

            }
            // 这个回调的是点击编辑回调
            else if (requestCode == 1003 && data != null) {
                String oldPath = data.getStringExtra("image-source-file");
                String newPath = data.getStringExtra("image-dest-file");
                oldPath = "file://" + oldPath;
                newPath = "file://" + newPath;
                diary_view.loadUrl("javascript:zss_editor.img_tool_reload('" + oldPath + "','" + newPath + "')");
            }
            return true;
        } else if (resultCode == 10014) {
            selectImage();
            htmlManager.copyExit();
        }
        // Multi-select result. The images are copied by MyAsyncTask, whose listener hands the
        // joined paths to htmlManager.addMorePic; the branch reports handled even when no images
        // came back.
        if (requestCode == EditorConst.MediaAction.PICK_MORE_PICTURE.requestCode()
                && data != null) {
            @SuppressWarnings("unchecked")
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data
                    .getSerializableExtra("extra_result_items");
            if (mediaList != null) {
                mediaList.clear();
                if (images != null) {
                    MyAsyncTask myAsyncTask = new MyAsyncTask(mActivity);
                    myAsyncTask.execute(images);
                    myAsyncTask.setListener(new MyAsyncTask.PostExecuteListener() {
                        @Override
                        public void postExecuteExe(String paths) {
                            htmlManager.addMorePic(paths);
                        }
                    });
                }
                return true;
            }

        } else if (resultCode == 1004 && data != null) {
            if (requestCode == EditorConst.MediaAction.PICK_PICTURE.requestCode()) {
                @SuppressWarnings("unchecked")
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data
                        .getSerializableExtra("extra_result_items");
                if (mediaList != null) {
                    mediaList.clear();
                    for (ImageItem imageItem : images) {
                        String path = imageItem.path;
                        long time = System.currentTimeMillis();
                        try {
                            // A path without a dot makes substring(-1) throw; the catch shows a
                            // toast and that image is skipped.
                            String prefix = path.substring(path.lastIndexOf("."));
                            String toFile = GlobalFileAccessor.getInstance().fileDir + File.separator
                                    + time + prefix;
                            if (prefix.equalsIgnoreCase(".gif")) {
                                EditorUtils.fileChannelCopy(new File(path), new File(toFile));
                            } else {
                                EditorUtils.copyFileToFile(mActivity, new File(path), new File(toFile));
                            }
                            mediaList.add(toFile);
                        } catch (Exception e) {
                            CommUtils.showToast("图片加载错误");
                        }

                    }
                    htmlManager.addMediaList(mediaList);
                    return true;
                }
            }

        }
        // The template activity's result updates only the names that came back, reloads the local
        // template list into the grid and requests the page HTML so the switch can happen.
        if (requestCode == GET_THEME_NAME && data != null) {
            String baseTheme = data.getStringExtra("mBaseTheme");
            String themeName = data.getStringExtra("mThemeName");
            if (baseTheme != null) {
                mBaseThemeName = baseTheme;
            }
            if (themeName != null) {
                mThemeName = themeName;
            }

            //刷新选择模板数据
            ArrayList<TemplateInfo> list = TemplateManager.getAllNativeThemeTemplates(mBaseThemeName);
            if (list != null && list != null) {
                // The fresh list is copied into templateList only if setTemplateList has already
                // provided one.
                if (templateList != null) {
                    templateList.clear();
                    templateList.addAll(list);
                    initTemplateData();
                }
            } else {
                CommUtils.showToast(mActivity.getResources().getString(R.string.template_no_user));
            }

            getHTMLAndroid();
            return true;
        } else {
            // Any other cancelled result drops htmlManager's pending copy and counts as handled.
            if (resultCode == Activity.RESULT_CANCELED) {
                htmlManager.copyExit();
                return true;
            }
            return false;
        }
    }

    /**
     * The keyboard button's toggle. A first press shows the keyboard when the web view has focus,
     * otherwise it collapses everything; a second press hides the keyboard and collapses the
     * container.
     */
    @Override
    public void showBoardKey(int id) {
        if (rb_board == null) {
            rb_board = (ImageButton) mActivity.findViewById(id);
        }
        if (rb_board.getTag() == null) {
            hideOthers(rb_board);
            if (webIsFocus) {
                EditorUtils.showKeyBoard(diary_view);
            } else {
                hideAllLayout();
            }
        } else {
            if (webIsFocus) {
                EditorUtils.hideKeyBoard(diary_view);
                hideBottom();
            } else {
                hideAllLayout();
            }
        }
    }

    @Override
    public void showSelectTemplate(int id) {
        if (rb_template == null) {
            rb_template = (ImageButton) mActivity.findViewById(id);
        }
        if (rb_template.getTag() == null) {
            hideOthers(rb_template);
            showLayout(rb_template, layout_template, R.mipmap.btn_defoult_activated);
        } else {
            hideOthersSaveKeyboard(rb_board);
            if (webIsFocus) {
                EditorUtils.showKeyBoard(diary_view);
            } else {
                hideBottom();
            }
        }
    }

    @Override
    public void showSelectEmoj(int id) {
        if (rb_emoj == null) {
            rb_emoj = (ImageButton) mActivity.findViewById(id);
        }
        if (rb_emoj.getTag() == null) {
            hideOthers(rb_emoj);
            showLayout(rb_emoj, layout_emoj, R.mipmap.btn_emoji_activated);
        } else {
            hideOthersSaveKeyboard(rb_board);
            if (webIsFocus) {
                EditorUtils.showKeyBoard(diary_view);
            } else {
                hideBottom();
            }
        }
    }

    /**
     * Collapses the container and resets every button that has been looked up to its inactive icon
     * and a null tag.
     */
    public void hideAllLayout() {
        hideBottom();
        if (rb_size_color != null) {
            hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
        }
        if (rb_record != null) {
            hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
        }
        if (rb_template != null) {
            hideLayout(rb_template, R.mipmap.btn_defoult_unactivated);
        }
        if (rb_emoj != null) {
            hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
        }
        if (rb_board != null) {
            hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
        }
    }

    /**
     * Hides the keyboard if it is open and deactivates every other known button. Each hideLayout
     * call empties the container, so showLayout can add the new panel next.
     */
    private void hideOthers(ImageButton rb) {
        if (keyBoardIsOpen) {
            EditorUtils.hideKeyBoard(diary_view);
        }
        if (rb_size_color != null && (rb_size_color != rb)) {
            hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
        }
        if (rb_record != null && (rb_record != rb)) {
            hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
        }
        if (rb_template != null && (rb_template != rb)) {
            hideLayout(rb_template, R.mipmap.btn_defoult_unactivated);
        }
        if (rb_emoj != null && (rb_emoj != rb)) {
            hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
        }
        if (rb_board != null && (rb_board != rb)) {
            hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
        }

    }

    /**
     * Like hideOthers but leaves the keyboard alone; callers pass rb_board so the keyboard button
     * keeps its state.
     */
    private void hideOthersSaveKeyboard(ImageButton cb) {
        if (rb_size_color != null && (rb_size_color != cb)) {
            hideLayout(rb_size_color, R.mipmap.btn_format_unactivated);
        }
        if (rb_record != null && (rb_record != cb)) {
            hideLayout(rb_record, R.mipmap.btn_tape_unactivated);
        }
        if (rb_template != null && (rb_template != cb)) {
            hideLayout(rb_template, R.mipmap.btn_defoult_unactivated);
        }
        if (rb_emoj != null && (rb_emoj != cb)) {
            hideLayout(rb_emoj, R.mipmap.btn_emoji_unactivated);
        }
        if (rb_board != null && (rb_board != cb)) {
            hideLayout(rb_board, R.mipmap.btn_keyboard_unactivated);
        }

    }

    /**
     * Empties the whole container, not only this button's panel, then marks the button inactive.
     */
    private void hideLayout(ImageButton btn, int normol) {
        btn.setImageDrawable(mActivity.getResources().getDrawable(normol));
        view_bottom.removeAllViews();
        btn.setTag(null);
    }

    /**
     * The panel must have no parent when added, or addView throws, so callers first empty the
     * container through hideOthers.
     */
    private void showLayout(ImageButton btn, View addView, int pressed) {
        btn.setImageDrawable(mActivity.getResources().getDrawable(pressed));
        view_bottom.addView(addView);
        if (!bottomIsShow) {
            showBottom();
        }
        btn.setTag(1);
    }

    /**
     * The container stays in the layout at zero height. The template-change icon returns only when
     * the base theme is one of EditorConst.THEME_NAME.
     */
    private void hideBottom() {
        bottomIsShow = false;
        for (String name : EditorConst.THEME_NAME) {
            if (name.equals(mBaseThemeName)) {
                iv_change_template.setVisibility(View.VISIBLE);
            }
        }
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));

    }

    /**
     * Gives the container the stored keyboard height and hides the template-change icon while a
     * panel or the keyboard occupies that space.
     */
    private void showBottom() {
        bottomIsShow = true;
        iv_change_template.setVisibility(View.GONE);
        view_bottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyBoardHeight));
    }

    private void clearLayout() {
        if (view_bottom != null) {
            view_bottom.removeAllViews();
        }
    }

    // region BOTTOM代码
    public void setTemplateList(ArrayList<TemplateInfo> list) {
        if (list != null) {
            this.templateList = list;
        }
    }
    /**
     * 录音布局
     */
    private View layout_record;

    /**
     * Must run before any toolbar callback or page load, since it installs this object as the
     * toolbar listener and inflates every panel, creating the adapters those paths use.
     */
    public void registerToolbar(ToolbarListener toolbar, HorizontalYJToolbar horizontalYJToolbar,
            View layout_template) {
        this.horizontalYJToolbar = horizontalYJToolbar;
        toolbar.setToolbarListener(this);
        this.layout_template = layout_template;
        initBottomData();
    }

    /**
     * Inflates and wires every bottom panel once: formatting with its two sub-layouts, recording,
     * and emoji with its three tabs.
     */
    private void initBottomData() {
        layout_size_and_color = mInflater.inflate(R.layout.layout_size_color, null);
        layout_font_size_and_color = mInflater.inflate(R.layout.layout_font_size_and_color, null);
        layout_font_algin = mInflater.inflate(R.layout.layout_font_algin, null);
        ll_font_size_and_algin = (LinearLayout) layout_size_and_color.findViewById(R.id.ll_font_size_and_algin);
        // The format panel opens on the size and colour sub-layout; the fifth checkbox switches to
        // alignment.
        changeFontLayout(layout_font_size_and_color);

        // 字体
        CheckBox cb_01 = (CheckBox) (layout_size_and_color.findViewById(R.id.cb_1));
        CheckBox cb_02 = (CheckBox) (layout_size_and_color.findViewById(R.id.cb_2));
        CheckBox cb_03 = (CheckBox) (layout_size_and_color.findViewById(R.id.cb_3));
        CheckBox cb_04 = (CheckBox) (layout_size_and_color.findViewById(R.id.cb_4));
        CheckBox cb_05 = (CheckBox) (layout_size_and_color.findViewById(R.id.cb_5));
        // 编辑样式
        ImageView iv_editor_settings = (ImageView) layout_size_and_color.findViewById(R.id.iv_editor_settings);
        iv_editor_settings.setVisibility(View.GONE);
        // 字体对齐
        rb_left = (ImageView) layout_font_algin.findViewById(R.id.rb_left);
        rb_center = (ImageView) layout_font_algin.findViewById(R.id.rb_center);
        rb_right = (ImageView) layout_font_algin.findViewById(R.id.rb_right);
        // 字间距
        spacing_normal = (ImageView) layout_font_algin.findViewById(R.id.spacing_normal);
        spacing_aa = (ImageView) layout_font_algin.findViewById(R.id.spacing_aa);
        spacing_a_a = (ImageView) layout_font_algin.findViewById(R.id.spacing_a_a);
        // 行间距
        icon_small = (ImageView) layout_font_algin.findViewById(R.id.icon_small);
        icon_normal = (ImageView) layout_font_algin.findViewById(R.id.icon_normal);
        icon_big = (ImageView) layout_font_algin.findViewById(R.id.icon_big);

        // 列表
        CheckBox cb_number = (CheckBox) layout_font_algin.findViewById(R.id.cb_number);
        CheckBox cb_point = (CheckBox) layout_font_algin.findViewById(R.id.cb_point);
        CheckBox cb_first_line = (CheckBox) layout_font_algin.findViewById(R.id.cb_first_line);

        // 是字体样式数组
        ArrayList<String> arrayList = new ArrayList<String>();
        // These names must match the @font-face families in fontTypeface and the .ttf file names
        // under FONT_PATH.
        arrayList.add("def");
        arrayList.add("young");
        arrayList.add("kai");
        arrayList.add("xingkai");
        initFontData(layout_font_size_and_color, arrayList);
        setListener(cb_01, cb_02, cb_03, cb_04, cb_05, iv_editor_settings);
        // 用为判断点击状态--背景样式的判断方法
        typedValue = new TypedValue();
        // Resolves the theme's selection drawable once; every highlight in the button groups
        // reuses typedValue.resourceId.
        mActivity.getTheme().resolveAttribute(R.attr.web_editor_panel_item_sel, typedValue, true);

        setAlignListener();
        setSpacingListener();
        setVerticalListener();
        setNumberListener(cb_number, cb_point, cb_first_line);
        // 字体样式
        initSizeData();
        initColorData();

        // region 录制音dialog
        /**
         * 添加录音布局
         */
        layout_record = mInflater.inflate(R.layout.layout_record, null);
        ImageView iv_record = (ImageView) layout_record.findViewById(R.id.iv_record);
        tv_record_tip = (TextView) layout_record.findViewById(R.id.tv_record_tip);
        waterview = (WaterWaveView) layout_record.findViewById(R.id.waterview);
        iv_text = (ImageView) layout_record.findViewById(R.id.iv_text);
        iv_yuyin = (ImageView) layout_record.findViewById(R.id.iv_yuyin);

        iv_record.setOnTouchListener(new MyMicOnTouchListener());
        initRecordListener();
        // endregion

        // region BottomEmoj
        /**
         * 表情布局
         */
        layout_emoj = mInflater.inflate(R.layout.layout_emoj, null);
        layout_emoji_normal = mInflater.inflate(R.layout.layout_emoji_normal, null);
        layout_emoji_specific = mInflater.inflate(R.layout.layout_emoji_specific, null);
        ll_emoji_layout = (LinearLayout) layout_emoj.findViewById(R.id.ll_emoji_layout);
        TextView emoj_one = (TextView) layout_emoj.findViewById(R.id.emoj_one);
        String emojiText = EditorUtils.newString(0x1F603);
        emoj_one.setText(emojiText);
        ImageView emoj_two = (ImageView) layout_emoj.findViewById(R.id.emoj_two);
        ImageView emoj_three = (ImageView) layout_emoj.findViewById(R.id.emoj_three);

        // The emoji panel opens on the text emoji pager, matching cureetPage 0.
        addEmojiLayout(layout_emoji_normal);
        initEmojDataOne();
        initEmojDataTwo();
        initEmojImg();

        setEmojListener(emoj_one, emoj_two, emoj_three);
        // Builds the text emoji pager only after layout_emoji_normal and layout_emoj exist, since
        // it reads views from both.
        initEmoj();
        // endregion
    }

    /**
     * Each toggle flips its own option only while the other is on, and shows a toast otherwise.
     * Starting from both on, turning text off and then tapping voice produces the toast and keeps
     * voice on.
     */
    private void initRecordListener() {

        iv_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRecord) {
                    if (isTranslate) {
                        isTranslate = false;
                        iv_text.setImageResource(R.mipmap.icon_record_unselect);
                    } else {
                        isTranslate = true;
                        iv_text.setImageResource(R.mipmap.icon_record_select);
                    }
                } else {
                    ToastUtil.makeText(mActivity, "至少保留一个选项");
                }
            }
        });
        iv_yuyin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isTranslate) {
                    if (isRecord) {
                        isRecord = false;
                        iv_yuyin.setImageResource(R.mipmap.icon_record_unselect);
                    } else {
                        isRecord = true;
                        iv_yuyin.setImageResource(R.mipmap.icon_record_select);
                    }
                } else {
                    ToastUtil.makeText(mActivity, "至少保留一个选项");
                }
            }
        });
    }

    /**
     * 获取表情列表(普通)
     */
    private void initEmojDataOne() {
        emojiListOne = EditorUtils.getEmojItemListPlus(EditorConst.MYEMOJ_VALUES_ONE);
    }

    /**
     * 获取表情列表(炫)
     */
    private void initEmojDataTwo() {
        emojiListTwo = EditorUtils.getEmojItemListPlus(EditorConst.MYEMOJ_VALUES_two);
    }

    /**
     * 初始化表情图片列表
     */
    private void initEmojImg() {
        // One grid and adapter serve both image tabs; the tab listeners swap its data with
        // setEmoji.
        GridView gridView = (GridView) layout_emoji_specific.findViewById(R.id.gv_emoj);
        emojAdapter = new EmojGridViewPlusAdapter(mActivity, emojiListOne);
        gridView.setAdapter(emojAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Tab two sets cureetPage 1 and shows emojiListOne; tab three sets 2 and shows
                // emojiListTwo, so the click resolves the position against the list on screen.
                if (cureetPage == 1) {
                    htmlManager.addEmoj(mActivity,
                            emojiListOne.get(position).intValue());
                } else {
                    htmlManager.addEmoj(mActivity,
                            emojiListTwo.get(position).intValue());
                }

            }
        });
    }

    private void setEmojListener(TextView emoj_one, ImageView emoj_two,
            ImageView emoj_three) {
        emoj_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cureetPage = 0;
                addEmojiLayout(layout_emoji_normal);
            }
        });
        emoj_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cureetPage = 1;
                addEmojiLayout(layout_emoji_specific);
                emojAdapter.setEmoji(emojiListOne);
            }
        });
        emoj_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cureetPage = 2;
                addEmojiLayout(layout_emoji_specific);
                emojAdapter.setEmoji(emojiListTwo);
            }
        });
    }

    /**
     * 一边是编辑类布局，另一边是更改类布局
     *
     * @param view
     */
    private void changeFontLayout(View view) {
        // The format panel's right side holds one sub-layout at a time, replaced on each call.
        ll_font_size_and_algin.removeAllViews();
        ll_font_size_and_algin.addView(view);
    }

    /**
     * 添加emoj布局
     *
     * @param view
     */
    private void addEmojiLayout(View view) {
        ll_emoji_layout.removeAllViews();
        ll_emoji_layout.addView(view);
    }

    /**
     * 对齐监听
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setAlignListener() {

        // Exactly one alignment button keeps the highlight after a click, and the matching
        // alignment command goes to the page.
        rb_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setAlignListener", "left");
                rb_left.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                rb_center.setBackground(null);
                rb_right.setBackground(null);
                htmlManager.setLeft();
            }
        });
        rb_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setAlignListener", "rb_center");
                rb_left.setBackground(null);
                rb_center.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                rb_right.setBackground(null);
                htmlManager.setCenter();
            }
        });
        rb_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setAlignListener", "rb_right");
                rb_left.setBackground(null);
                rb_center.setBackground(null);
                rb_right.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                htmlManager.setRight();
            }
        });
    }

    /**
     * 字间距监听
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setSpacingListener() {

        // The letter spacing choices map to 0.05rem for spacing_normal, "normal" for spacing_aa
        // and 0.3rem for spacing_a_a.
        spacing_normal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setSpacingListener", "spacing normal");
                spacing_normal.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                spacing_aa.setBackground(null);
                spacing_a_a.setBackground(null);
                htmlManager.setLetterSpacing("0.05rem");
            }
        });
        spacing_aa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setSpacingListener", "spacing aa");
                spacing_aa.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                spacing_normal.setBackground(null);
                spacing_a_a.setBackground(null);
                htmlManager.setLetterSpacing("normal");
            }
        });
        spacing_a_a.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setSpacingListener", "spacing a_a");
                spacing_aa.setBackground(null);
                spacing_normal.setBackground(null);
                spacing_a_a.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                htmlManager.setLetterSpacing("0.3rem");
            }
        });

    }

    /**
     * 行间距监听
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setVerticalListener() {

        // The line height choices map to 100%, "normal" and 240%.
        icon_small.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommLog.e("setVerticalListener", "icon_small");
                icon_small.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                icon_normal.setBackground(null);
                icon_big.setBackground(null);
                htmlManager.setLineHeight("100%");
            }
        });
        icon_normal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommLog.e("setVerticalListener", "icon_normal");
                icon_normal.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                icon_small.setBackground(null);
                icon_big.setBackground(null);
                htmlManager.setLineHeight("normal");
            }
        });
        icon_big.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommLog.e("setVerticalListener", "icon_big");
                icon_normal.setBackground(null);
                icon_small.setBackground(null);
                icon_big.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                htmlManager.setLineHeight("240%");
            }
        });

    }

    /**
     * 设置列表与首行缩进的监听
     *
     * @param cb_number
     * @param cb_point
     * @param cb_first_line
     */

    private void setNumberListener(CheckBox cb_number, CheckBox cb_point, CheckBox cb_first_line) {
        cb_number.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        // The listener ignores isChecked and sends the same paragraph class on both check and
        // uncheck.
        cb_point.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setParagraphClass("yinji_editor_list_disc");
            }
        });
        cb_first_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setParagraphClass("yinji_editor_text_indent");
            }
        });

    }

    /**
     * 解析字体类型
     *
     * @param view
     */
    private void initFontData(View view, final ArrayList<String> list) {
        // A click is refused while a download runs. A missing or empty font file other than "def"
        // selects the cell and asks to download; otherwise the font is applied and remembered in
        // typeFaceName.
        GridView grid = (GridView) view.findViewById(R.id.grid_font);
        fontGridViewAdapter = new FontGridViewAdapter(mActivity, list);
        grid.setAdapter(fontGridViewAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String fontName = list.get(position);

                //查看字体文件是否存在
                String path = ResourceManager.FONT_PATH + File.separator + fontName + ".ttf";
                File file = new File(path);

                if (isDowning) {
                    Toast.makeText(mActivity, "当前正在下载,请稍后...", Toast.LENGTH_SHORT).show();
                } else if ((!file.exists() || (file.length() <= 0)) && !fontName.equals("def")) {
                    fontGridViewAdapter.setSelectPosition(fontName);
                    showDownloadFontDialog(view, fontName);
                } else {
                    fontGridViewAdapter.setSelectPosition(fontName);
                    htmlManager.setFontTypeface(fontName);
                    typeFaceName = fontName;
                }
            }
        });
    }

    /**
     * "No" and the offline case put the grid selection back on typeFaceName. "Yes" sets isDowning,
     * which blocks other font clicks, shows the wave view and starts DownLoadFont; the completion
     * callback clears the flag and applies the font.
     */
    private void showDownloadFontDialog(View view, final String fontName) {
        final WaveView wave_view_font = (WaveView) view.findViewById(R.id.wave_view_font);
        // 展示是否下载dialog
        final MyDialog myDialog = new MyDialog(mActivity);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.showDialog(R.layout.dialog_test, 0, 0);
        TextView no = (TextView) myDialog.findViewById(R.id.on);
        TextView yes = (TextView) myDialog.findViewById(R.id.yes);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fontGridViewAdapter.setSelectPosition(typeFaceName);
                myDialog.dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommUtils.hasInternet()) {
                    Toast.makeText(mActivity, "当前无网络", Toast.LENGTH_SHORT).show();
                    fontGridViewAdapter.setSelectPosition(typeFaceName);
                    myDialog.dismiss();
                } else {
                    isDowning = true;
                    wave_view_font.setVisibility(View.VISIBLE);
                    DownLoadFont downLoadFont = new DownLoadFont(mActivity, fontName, wave_view_font);
                    downLoadFont.downloadFont(new OnDownloadCompleteListener() {
                        @Override
                        public void onDownloadComplete() {
                            isDowning = false;
                            wave_view_font.setVisibility(View.GONE);
                            fontGridViewAdapter.setSelectPosition(fontName);
                            htmlManager.setFontTypeface(fontName);
                            typeFaceName = fontName;
                        }
                    });
                    // The dialog closes as soon as the download starts; progress shows in the wave
                    // view inside the font panel.
                    myDialog.dismiss();
                }
            }
        });
    }

    /**
     * The first four boxes send bold, italic, underline and strike-through on every change without
     * reading isChecked; the fifth switches between the alignment and size-and-colour sub-layouts.
     */
    private void setListener(CheckBox cb1, CheckBox cb2, CheckBox cb3, CheckBox cb4, CheckBox cb5,
            ImageView iv) {

        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setBold();
            }
        });
        cb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setItalic();
            }
        });
        cb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setUnderline();
            }
        });
        cb4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setStrikeThrough();
            }
        });
        cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeFontLayout(layout_font_algin);
                } else {
                    changeFontLayout(layout_font_size_and_color);
                }
            }
        });
    }

    /**
     * The wheel starts at 2100 plus 3 with no size chosen, or 2100 plus fontSize - 1, so fontSize
     * 5 gives 2104. A click maps the size value to its 1-based index in EditorConst.SIZE_VALUES,
     * so SIZE_VALUES[3] becomes level 4, and a value not found gives 0.
     */
    private void initSizeData() {
        Gallery wheel_font_size = (Gallery) layout_size_and_color.findViewById(R.id.gl_wheel_size);
        final ArrayList<Integer> sizeList = EditorUtils.getValuesFormSize();
        final SizeGridViewAdapter sizeGridViewAdapter = new SizeGridViewAdapter(mActivity, sizeList);
        wheel_font_size.setAdapter(sizeGridViewAdapter);
        wheel_font_size.setSpacing(0);
        if (fontSize > 0) {
            sizeSelectPosition += (fontSize - 1);
        } else {
            sizeSelectPosition += 3;
        }
        wheel_font_size.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sizeGridViewAdapter.setCilckedPosition(position);
                int size = sizeList.get(position % sizeList.size());
                int h = 0;
                if (size == EditorConst.SIZE_VALUES[0]) {
                    h = 1;
                } else if (size == EditorConst.SIZE_VALUES[1]) {
                    h = 2;
                } else if (size == EditorConst.SIZE_VALUES[2]) {
                    h = 3;
                } else if (size == EditorConst.SIZE_VALUES[3]) {
                    h = 4;
                } else if (size == EditorConst.SIZE_VALUES[4]) {
                    h = 5;
                } else if (size == EditorConst.SIZE_VALUES[5]) {
                    h = 6;
                } else if (size == EditorConst.SIZE_VALUES[6]) {
                    h = 7;
                }
                htmlManager.setSize(h);
                fontSize = h;
            }
        });
        wheel_font_size.setCallbackDuringFling(false);
        wheel_font_size.setSelection(sizeSelectPosition);
        sizeGridViewAdapter.setCilckedPosition(sizeSelectPosition);
    }

    /**
     * colorList holds colour resource ids; a click resolves the id through getColor and sends the
     * hex string to the page.
     */
    private void initColorData() {
        Gallery wheel_font_color = (Gallery) layout_size_and_color.findViewById(R.id.gl_wheel_color);
        final ArrayList<Integer> colorList = EditorUtils.getValuesFormColor();
        final ColorGridViewAdapter colorGridViewAdapter = new ColorGridViewAdapter(mActivity, colorList);
        wheel_font_color.setAdapter(colorGridViewAdapter);
        wheel_font_color.setSpacing(0);
        wheel_font_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                colorGridViewAdapter.setCilckedPosition(position);
                int color = mActivity.getResources().getColor(
                        colorList.get(position % colorList.size()));
                setInitColor(color);
            }
        });
        wheel_font_color.setCallbackDuringFling(false);
        wheel_font_color.setSelection(colorSelectPosition);
        colorGridViewAdapter.setCilckedPosition(colorSelectPosition);
    }

    private void setInitColor(final int color) {
        // Adding 0x1000000 to an opaque colour carries the alpha byte out of 32 bits: 0xFF336699
        // becomes 0x336699, giving "#336699", and black gives "0", padded to "#000000". The loop
        // only pads, so a colour with alpha other than 0xFF keeps more than six digits.
        String c = Integer.toHexString(0x1000000 + color);
        // 补足前导0，保证是6位颜色值
        while (c.length() < 6) {
            c = "0" + c;
        }
        c = "#" + c;
        htmlManager.setColor(c);
    }

    // region 表情
    private void initEmoj() {
        // Order matters: the pager and page list come first, then the pages and adapter, then one
        // dot per page.
        initViewPagerViews();
        initPageCount();
        initGridDots();
    }

    /**
     * 初始化表情ViewPager
     */
    private void initViewPagerViews() {
        views = new ArrayList<View>();
        vp = (ViewPager) layout_emoji_normal.findViewById(R.id.viewpager);
        vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                    float positionOffset, int positionOffsetPixels) {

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
     * 初始化表情容器 把表情分组进行显示
     */
    private void initPageCount() {
        // Ceiling division: 50 emoji with 24 per page give 50 / 24 = 2 with remainder 2, so 3
        // pages.
        emojLists = EditorUtils.getEmojItemList(EditorConst.MYEMOJ_VALUES);
        // 判断表情的个数可以分为多少页显示
        pageCount = emojLists.size() / pageSize;
        if (emojLists.size() % pageSize > 0) {
            pageCount += 1;
        }
        initPageData();
        vpAdapter = new ViewPagerAdapter(views, mActivity);
        vp.setAdapter(vpAdapter);
    }

    /**
     * 向每一个分页添加GridView数据
     */
    private void initPageData() {
        // Each page is its own GridView, and a click inserts that page's emoji string as text at
        // the cursor.
        for (int i = 0; i < pageCount; i++) {
            final List<String> emojlist = getData(i);
            GridView view = new GridView(mActivity);
            final EmojGridViewAdapter emojGridViewAdapter = new EmojGridViewAdapter(mActivity, emojlist);
            view.setAdapter(emojGridViewAdapter);
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    htmlManager.insertText(emojlist.get(position));

                }
            });
            view.setNumColumns(columnCount);
            view.setBackgroundColor(0xffffffff);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(25);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 65, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            views.add(view);
        }
    }

    /**
     * 获取分页数据
     *
     * @param page 页码
     * @return
     */
    private List<String> getData(int page) {
        // Page 2 of 50 emoji starts at 48 and ends at 72, clamped to 50, so it holds 2 items.
        int startIndex = page * pageSize;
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
     * 添加底部圆点
     */
    private void initGridDots() {
        // One dot per page is inflated into ll_point; an enabled dot is an inactive page and the
        // disabled one marks the current page, starting with page 0.
        LinearLayout ll = (LinearLayout) layout_emoj.findViewById(R.id.ll_point);
        dots = new ImageView[views.size()];
        for (int i = 0; i < views.size(); i++) {
            ImageView imageView = (ImageView) mInflater.inflate(R.layout.point_imageview,
                    null);
            ll.addView(imageView);
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(true);
        }
        currentIndex = 0;
        dots[currentIndex].setEnabled(false);
    }

    /**
     * 圆点跟随
     *
     * @param position 根据位置移动这些圆点的位置
     */
    private void setCurrentDot(int position) {
        // Out-of-range positions and the page already marked are ignored; otherwise the marks move
        // from the old dot to the new one.
        if (position < 0 || position > views.size() - 1
                || currentIndex == position) {
            return;
        }
        dots[position].setEnabled(false);
        dots[currentIndex].setEnabled(true);
        currentIndex = position;
    }

    // endregion

    // endregion

    public void setThemeValue(int resId) {
        mSysCurrentTheme = resId;
    }

    /**
     * 刷新模板选择
     */
    public void initTemplateData() {

        TextView iv_show_more_theme = (TextView) layout_template.findViewById(R.id.iv_show_more_theme);
        if (!CommUtils.hasInternet()) {
            iv_show_more_theme.setVisibility(View.GONE);
        }
        iv_show_more_theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommUtils.hasInternet()) {
                    CommUtils.showToast("当前无网络哦");
                } else {
                    Intent intent = new Intent();
                    // The template activity is started by an action restricted to this app's
                    // package, carrying the current base theme, template and theme id, and answers
                    // under GET_THEME_NAME.
                    intent.setPackage(mActivity.getPackageName());
                    intent.setAction("com.weldario.app.template");
                    intent.putExtra("mBaseTheme", mBaseThemeName);
                    intent.putExtra("templateName", mThemeName);
                    intent.putExtra("theme", mSysCurrentTheme);

                    hideAllLayout();
                    mActivity.startActivityForResult(intent, GET_THEME_NAME);
                }
            }
        });

        final GridView grid = (GridView) layout_template.findViewById(R.id.grid);

        // All templates sit in one row of 110 dp columns. At density 2 each item is 220 px, and 5
        // templates make the grid 5 × (220 + 25) = 1225 px wide.
        int size = templateList.size();
        int length = 110;
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int itemWidth = (int) (length * density);
        int gridviewWidth = (int) (size * (itemWidth + 25));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setColumnWidth(itemWidth);
        grid.setHorizontalSpacing(20);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setNumColumns(size);

        TemplateGridViewAdapter templateGridViewAdapter
                = new TemplateGridViewAdapter(mActivity, templateList, true);
        grid.setAdapter(templateGridViewAdapter);

        templateGridViewAdapter.setSelectPosition(mThemeName);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks pass only when CommUtils.isCheckClickTime(1000) returns true. A click
                // switches the names, requests the page HTML for the reload and moves the
                // selection at once.
                if (CommUtils.isCheckClickTime(1000)) {

                    TemplateInfo templateInfo = templateList.get(position);
                    mBaseThemeName = templateInfo.theme_id;
                    mThemeName = templateInfo.protocol_name;
                    getHTMLAndroid();
                    templateGridViewAdapter.setSelectPosition(mThemeName);

                }
            }
        });

    }

    /**
     * 监听录音
     */
    private void listen() {
        // Listening starts only when a speech plugin was set; it writes to voicePathName and is
        // told whether the network is available.
        MyRecognizerListener mRecoListener = new MyRecognizerListener();
        if (pluginSpeech != null) {
            waterview.setStart(true);
            tv_record_tip.setText("正在倾听");
            pluginSpeech.startListening(mActivity, mRecoListener, voicePathName, CommUtils.hasInternet());
        }
    }

    /**
     * 识别出错时的处理
     *
     * @param staus 错误提示
     */

    private void onErrorChangeNetStaus(String staus) {
        // On a recognition error the outcome depends on mode: text only shows a toast and inserts
        // nothing, voice only inserts the audio icon silently, and both show the given message and
        // still insert the audio.
        tv_record_tip.setText("按住说话");
        if (isTranslate && !isRecord) {
            ToastUtil.makeText(mActivity, "当前网络不佳,不能转换成文字");
        } else if (!isTranslate && isRecord) {
            // 只有语音,网络断开也插入录音插件
            htmlManager.insertVoiceIcon("file://" + voicePathName, "");
        } else {
            // 语音+文字,提示网络断开，但有录音文件
            ToastUtil.makeText(mActivity, staus);
            htmlManager.insertVoiceIcon("file://" + voicePathName, "");
        }
    }

    /**
     * Joins the first candidate word (cw[0].w) of every segment in ws, so segments with words "a"
     * and "b" give "ab".
     */
    public String parseJson(String resultString) {
        Gson gson = new Gson();
        VoiceBean voiceBean = gson.fromJson(resultString, VoiceBean.class);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < voiceBean.ws.size(); i++) {
            String word = voiceBean.ws.get(i).cw.get(0).w;
            sb.append(word);
        }
        return sb.toString();
    }

    /**
     * Press and hold to record: a press schedules the start 250 ms later, and a release cancels
     * the start if it has not run yet and stops a running recognizer.
     */
    private  class MyMicOnTouchListener implements View.OnTouchListener {

        /**
         * SD卡是否存在
         */
        boolean sdCardExist;
        Boolean flag =false;
        Timer timer;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
            /*
             * 长按后开始录音，设置样式
			 */
                    CommLog.e("tag","按下了！！！！！！！！！");

                    // While isDismiss is false the press returns false, so the view receives no
                    // further events from that gesture.
                    if(isDismiss){
                        flag = true;
                        sdCardExist = CommUtils.hasSDCard();
                        // Without an SD card the press is consumed but nothing is scheduled, and
                        // sdCardExist stays false, so the release does not call stopListening.
                        if (!sdCardExist) {
                            Toast.makeText(mActivity, "请插入SD卡！", Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        }

                        // 震动
                        long[] pattern = {250, 50}; // 等待 震动
                        // Waits 250 ms, vibrates for 50 ms and does not repeat (-1).
                        vibrator.vibrate(pattern, -1);

                        timer = new Timer();

                        // The task starts listening only if flag is still true, so a tap released
                        // within 250 ms never records; each recording gets a new <millis>.wav
                        // file.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(flag == true){
                                            voicePathName = ResourceManager.FILES_ABSOLUTE_PATH + File.separator
                                                    + System.currentTimeMillis() + ".wav";
                                            listen();
                                            flag = false;
                                        }
                                    }
                                });

                            }
                        }, 250);
                        break;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                    CommLog.e("tag","抬起了！！！！！！！！！");
                    String phoneInfo = PluginManager.getPhoneCPU();
                    waterview.setStart(false);
                    waterview.resetWave();

                    // The speech plugin is looked for as a file named after the phone CPU plus
                    // PLUGIN_LAST_NAME in the app's plugin_opt directory; the two toasts report a
                    // missing plugin or missing plugin info and stop nothing.
                    String apkDexPath = mActivity.getDir("plugin_opt", 0).getAbsolutePath()
                            + File.separator + phoneInfo + PluginManager.PLUGIN_LAST_NAME;
                    if (!new File(apkDexPath).exists()) {
                        CommUtils.showToast("请去插件管理中加载语音插件");
                    } else if (PluginResource.plugInfo == null) {
                        CommUtils.showToast("录音权限被禁止,请去手机自带的安全中心中打开");
                    }
                    if (flag == true) {

                    }
                    // Clearing flag and cancelling the timer stops a pending start; a recognizer
                    // already running is stopped only when the SD card check passed and a plugin
                    // is set.
                    if (timer!=null) {
                        timer.cancel();
                    }
                    flag = false;
                    vibrator.cancel();
                    if (sdCardExist) {
                        if (pluginSpeech != null) {
                            pluginSpeech.stopListening();
                        }
                    }
                    break;
            }

            return true;
        }
    }

    public void backToLastOperate(){
        diary_view.loadUrl("javascript:zss_editor.redo()");
    }

    public void goToNextOperate(){
        diary_view.loadUrl("javascript:zss_editor.undo()");
    }

    /**
     * Keeps the view that CountPageData fills when the page answers cj_editor.countAll.
     */
    public void newestDataCount(TextView textView){
        textCountView = textView;
        diary_view.loadUrl("javascript:cj_editor.countAll()");
    }

    public void getHTMLAndroid(){
        diary_view.loadUrl("javascript:cj_editor.getHTML('sync','change')");
    }

    /**
     * Receives "words,pictures,recordings" from the page. With data "120,3,1" it shows the counts
     * in textCountView; after an add-picture press it opens the picker for max minus pictures, so
     * 3 pictures with a max of 50 allows 47.
     */
    class CountPageData {
        @JavascriptInterface
        public void countAllData(String data){
            final String[] dataCount = data.split(",");
            if(isClickAddPic){
                isClickAddPic = false;
                int pic_count = getMaxPicSize() - Integer.parseInt(dataCount[1]);
                if(pic_count == 0){
                    CommUtils.showToast("图片已达上限50张");
                }else{
                    selectStoryImage(pic_count);
                }
            }else{
                final String display = (dataCount[0] + "字" + " . "
                        + dataCount[1] + "图" + " . "
                        + dataCount[2] + "录音");
                // The display text is set after a 100 ms pause on a background thread and then on
                // the UI thread, because this method is called off the UI thread.
                AsyncTaskUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textCountView.setText(display);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Stores the HTML handed back by the page and reloads the current template. onPageFinished
     * then pushes it into the new page, and a null value only shows a toast and leaves the page
     * unchanged.
     */
    class GetHtml{
        @JavascriptInterface
        public void getHtmlChangeTemplate(String html,String auto){
            if(html == null){
                CommUtils.showToast("信纸加载出错");
                return;
            }
            mHtml = html;
            loadWriteTemplate(mBaseThemeName,mThemeName);
        }
    }

    /**
     * Called from page script off the UI thread, so the collapse is posted to the UI thread.
     */
    class HideBottom{
        @JavascriptInterface
        public void hideBottom(){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideAllLayout();
                }
            });
        }
    }


    /**
     * Only stores the string; it takes effect the next time the keyboard opens.
     */
    class GetConfig{
        @JavascriptInterface
        public void getConfig(String config){
            mConfig = config;
        }
    }


    /**
     * x and y come as decimal strings, multiplied by 100 and truncated, so "0.456" becomes 45; a
     * non-numeric string makes parseDouble throw. A URL not starting with "file" is relative to
     * the template directory, so "img/a.png" becomes THEME_PATH/<base>/<template>/img/a.png.
     */
    class CropPic {

        @JavascriptInterface
        public void cropPic(String url, String x, String y) {
            double fX = Double.parseDouble(x) * 100;
            double fY = Double.parseDouble(y) * 100;
            mX = (int) fX;
            mY = (int) fY;
            String s = "";
            if (url.startsWith("file")) {
                s = url.replace("file://", "");
            } else {
                //默认加载的图片已经在sd卡了
                s = ResourceManager.THEME_PATH +
                        File.separator + mBaseThemeName +
                        File.separator + mThemeName +
                        File.separator + url;
            }
            htmlManager.cropPic(mActivity, s, mX, mY, "cut");

        }
    }

    /**
     * The player is reset first so it can take a new source whatever state the last clip left it
     * in; prepare is synchronous, and any failure is only logged.
     */
    class PlayAudio {
        @JavascriptInterface
        public void playAudio(String src) {
            String s = src.replace("file://", "");
            //播放音频
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(s);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 停止播放
    class StopAudio {
        @JavascriptInterface
        public void stopAudio() {
            CommLog.e("aaa", "停止播放");
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 更换图片
    class ChangePic {
        @JavascriptInterface
        public void changePic(String url) {
            String s = url.replace("file://", "");
            htmlManager.cropPic(mActivity, s, 0, 0, "diary");

        }
    }

    /**
     * In the picture-story theme a position of 0,0 means the add button. After truncation any
     * value under 0.01, such as "0.004", also counts as 0, and then the page is asked for counts
     * so CountPageData can work out how many pictures remain; any other position opens the gallery
     * for a crop.
     */
    class SelectPic {
        @JavascriptInterface
        public void selectPic(String x, String y) {
            double fX = Double.parseDouble(x) * 100;
            double fY = Double.parseDouble(y) * 100;
            mX = (int) fX;
            mY = (int) fY;

            if ("PictureStoryTheme".equals(mBaseThemeName)) {
                if (mX == 0 && mY == 0) {//加号按钮
                    isClickAddPic = true;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            diary_view.loadUrl("javascript:cj_editor.countAll()");
                        }
                    });
                } else {
                    selectImage();
                }

            } else {
                selectImage();
            }
        }

    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // Logs page HTML at error level under the tag HTML.
            Log.e("HTML", html);
        }
    }

    /**
     * Partial results build up in sb until isLast, then one insertion is made according to the
     * mode and sb starts empty for the next recording.
     */
    class MyRecognizerListener implements PluginSpeechListener {
        StringBuilder sb = null;

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            CommLog.e("abc", volume + ":音量大小");
        }

        @Override
        public void onBeginOfSpeech() {
            CommLog.e("abc", "开始说话");

        }

        @Override
        public void onEndOfSpeech() {
            CommLog.e("abc", "结束说话");
        }

        @Override
        public void onResult(String recognizerResult, boolean isLast) {
            CommLog.e("onResult", "onResult");
            {

                if (sb == null) {
                    sb = new StringBuilder();
                }
                String word = parseJson(recognizerResult);
                // 拼接
                sb.append(word);

                if (isLast) {
                    CommLog.e("onResult", sb.toString());
                    // Text only inserts the recognized words without audio, voice only inserts the
                    // audio file without text, and both insert the audio with its text.
                    if (isTranslate && !isRecord) {
                        htmlManager.insertVoiceIcon("", sb.toString());
                    } else if (!isTranslate && isRecord) {
                        // 只有语音
                        htmlManager.insertVoiceIcon("file://" + voicePathName, "");
                    } else {
                        // 语音+文字
                        htmlManager.insertVoiceIcon("file://" + voicePathName, sb.toString());
                    }
                    tv_record_tip.setText("按住说话");
                    sb = new StringBuilder();
                }
            }
        }

        @Override
        public void onError(int speechError) {
            CommLog.e("onError", "onError");
            // Each listed error code sets the tip text, a toast or the error path of
            // onErrorChangeNetStaus, and unlisted codes only get the reset below.
            switch (speechError) {
                case 10118:
                    isDismiss = false;
                    tv_record_tip.setText("没有听到声音哦!");
                    break;
                // 当前录音无网络
                case 10114:
                    onErrorChangeNetStaus("网络错误，请联网后重试");
                    break;
                case 20006:
                    CommUtils.showToast("请去安全中心权限管理中打开语音权限");
                    break;
                case 20002:
                    onErrorChangeNetStaus("网络错误，请联网后重试");
                    break;
            }
            // A new Timer per error puts the tip back and sets isDismiss to true on the UI thread
            // one second later, ending any block set above.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isDismiss = true;
                            tv_record_tip.setText("按住说话");
                        }
                    });
                }
            }, 1000);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {
            CommLog.d("onEvent", "onEvent");
        }
    }
    // endregion
}
