/*
 * Runs a WebView diary editor. It builds the editing page from a template's index.html with Jsoup,
 * adding scripts, styles and fonts, loads it into the viewer, and then drives the page by loading
 * javascript: URLs that call zss_editor functions. The page calls back into Java through the
 * bridge objects registered in the constructor, to crop images, play audio, report counts, save
 * the title and switch templates. Content, title and time are kept in fields and written into the
 * page each time a load finishes, so a template switch works as a round trip: the page hands back
 * its HTML, the template is reloaded, and onPageFinished puts the content back. The bottom panels
 * for recording, colour/size, emoji and templates all share one LayoutManager.
 */
package com.weldario.webeditor.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.SettingInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.SettingManager;
import com.weldario.multiphoto.ImageItem;
import com.weldario.multiphoto.PhotoMutiSelectActivity;
import com.weldario.webeditor.toolbar.ToolbarListener;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.view.DiaryWriteViewer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the toolbar callbacks, which registerToolbar hooks up, so toolbar taps reach the
 * bottom panels or the picture picker.
 */
public class EditorManager implements ToolbarListener.YjToolbarListener {

    private Activity mActivity;
    // 展示页面
    private DiaryWriteViewer diary_view;

    /**
     * One player is shared by the playAudio and stopAudio bridges; it is reset before every play,
     * and its completion listener tells htmlManager that playback ended.
     */
    private MediaPlayer mediaPlayer;
    // html加载管理器
    private HtmlManager htmlManager;
    // 底部布局弹出管理器
    public LayoutManager layoutManager;
    // 底部录音
    public LayoutRecordManager layoutRecordManager;
    // 底部字体颜色和大小
    public LayoutColorAndSizeManager layoutColorAndSizeManager;
    // 底部表情
    public LayoutEmojiManager layoutEmojiManager;
    // 底部模板
    public LayoutTemplateManager layoutTemplateManager;
    // 系统相关全局设置
    private SettingInfo settingInfo;
    // 保存媒体文件
    private ArrayList<String> mediaList = new ArrayList<>();
    // 模板路径
    private String baseTemplatePath;
    /**
     * Only the chosen template's index.html; when that file is missing, the load falls back to the
     * default folder and this path is not updated.
     */
    private String templatePath;
    private int editTopHeight;
    private LinearLayout ll_edit_top;
    private EditText et_edit_title;
    private ViewGroup edit_title_parent;
    private LinearLayout toolbar_container;
    /**
     * Appended at the end of the body, after the template content, so it runs after the jQuery
     * script that is prepended to the body.
     */
    private String whiteJsScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/" + "web_edit_v3.10.js" + "\"></script>\n";
    private String jqueryScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/" + "jquery-1.11.3.min.js" + "\"></script>\n" +
            "<script>var img_btn_delete = \"file://" + ResourceManager.WEB_DELETE_PATH + "\";var img_btn_cut = \"file://" + ResourceManager.WEB_CUT_PATH + "\";var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";</script>\n";
    private String jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_CSS_PATH + "\">\n";
    private String baseCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.SCRIPT_PATH + "/" + "base.css" + "\">\n";
    /**
     * A relative link, resolved against baseTemplatePath because initloadUrl passes that folder as
     * the base URL; each template therefore supplies its own style/index.css.
     */
    private String indexCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style/index.css\"> \n";
    private String fontTypeface = "<style type=\"text/css\">\n"
            + "@font-face {font-family: \"def\";src:url(\"file://" + ResourceManager.FONT_PATH + "/def.ttf\") format('truetype');}\n"
            + "@font-face {font-family: \"young\";src:url(\"file://" + ResourceManager.FONT_PATH + "/young.ttf\") format('truetype');}\n"
            + "@font-face {font-family: \"kai\";src:url(\"file://" + ResourceManager.FONT_PATH + "/kai.ttf\") format('truetype');}\n"
            + "@font-face {font-family: \"xingkai\";src:url(\"file://" + ResourceManager.FONT_PATH + "/xingkai.ttf\") format('truetype');}\n</style>\n";
    private String initTitleScript = "<input name=\"yinji_edit_text\" id=\"yinji_edit_text\" onkeypress=\"getKey(event);\" type=\"text\" placeholder=\"在此输入标题（可选）\" class=\"title\" style=\"width: 100%;height: auto;max-height: 90px;font-size: 1rem;color: #3c4d57;text-align: center;border: none;border-bottom: 1px solid #e9ecee;padding: 3.5% 0%;background-color: #fcfeff;\" value=\"" + "+ title +" + "\">";
    /**
     * Starts empty and is filled only once, in initloadUrl from the saved settings; after that the
     * same style is reused on every template reload unless setSizeAndColorStyle replaces it.
     */
    private String headSizeColorStyle = "";
    /**
     * Holds the last parsed template document; initloadUrl edits it and then serializes it into
     * the WebView.
     */
    private Document loadDoc;
    /**
     * Rebuilt by each loadWriteTemplate call, so every load carries a fresh yinji_js_timestamp
     * value.
     */
    private String footerNewTemplateVersionScript;
    /**
     * Makes the page call getAndroidAllData('asyn') every 10000 ms for as long as it stays loaded.
     */
    private String jsAutoSave = "<script type=\"text/javascript\">\n"
            + "function autosave(){\n"
            + "zss_editor.getAndroidAllData('asyn');\n"
            + "}\n"
            + "setInterval(\"autosave()\", 10000);\n"
            + "</script>\n";
    // 获取输入的文字数量
    private TextView textCountView;
    /**
     * Controls the default font settings, the template loaded at start, whether the keyboard
     * opens, and how the time is chosen in onPageFinished.
     */
    private boolean isNew = true;
    /**
     * Content to restore after the next page load; it is run through CommUtils.formatHtml and then
     * passed to zss_editor.setHTML.
     */
    private String mHtml = "";
    private String mTitle;
    /**
     * A value of -1 means no time yet; onPageFinished pushes the time of an existing diary only
     * when it is above zero.
     */
    private long mCreateTime = -1;
    /**
     * Lets the keyboard open only on the first page load of a new diary, not on later template
     * reloads.
     */
    private boolean isFirst = true;
    private String mState;
    private String mTitleHeight;
    /**
     * Share flags are set by the caller and checked in every onPageFinished, which then inserts
     * the content of the activity's intent.
     */
    public boolean isSaveTextFromShare = false;
    public boolean isSaveImageFromShare = false;
    public boolean isSaveMoreImageFromShare = false;
    public boolean isCheckSavedNormol = false;

    /**
     * isNew is a Boolean that is unboxed at once, so passing null throws a NullPointerException.
     * The bridges are registered before any template load starts, so the first page already sees
     * them.
     */
    public EditorManager(Activity activity, LinearLayout view_bottom, DiaryWriteViewer dwv_diary_view,
                         LinearLayout ll_edit_top, EditText et_edit_title, ViewGroup edit_title_parent, LinearLayout toolbar_container,
                         TextView tv_no_height_tip, long createTime, Boolean isNew, ImageView iv_change_template, TextView tv_note_save) {
        mActivity = activity;
        this.isNew = isNew;
        mediaPlayer = new MediaPlayer();
        diary_view = dwv_diary_view;
        // The second argument of each call is the global name by which the page's JavaScript
        // reaches that bridge object.
        diary_view.addJavascriptInterface(new Change(mActivity), "myObj");
        diary_view.addJavascriptInterface(new ChangePic(), "changePic");
        diary_view.addJavascriptInterface(new PlayAudio(), "playAudio");
        diary_view.addJavascriptInterface(new StopAudio(), "stopAudio");
        diary_view.addJavascriptInterface(new GetHtmlChangeTemplate(), "getHtmlChangeTemplate");
        diary_view.addJavascriptInterface(new CountPageData(), "GetHtmlPageData");
        htmlManager = new HtmlManager(diary_view);
        layoutManager = new LayoutManager(mActivity, htmlManager, diary_view, view_bottom, iv_change_template);
        layoutRecordManager = new LayoutRecordManager(layoutManager);
        layoutColorAndSizeManager = new LayoutColorAndSizeManager(layoutManager);
        layoutEmojiManager = new LayoutEmojiManager(layoutManager);
        layoutTemplateManager = new LayoutTemplateManager(layoutManager);

        // Settings are read before initLoadTemplate, because that method uses
        // settingInfo.templateName.
        settingInfo = SettingManager.getInstance().getAllSetting();
        if (isNew) {
            // Only a new diary starts from the user's saved default size, colour and font family.
            layoutColorAndSizeManager.setFirstDefaultSet(settingInfo.fontSize, settingInfo.fontColor, settingInfo.fontFamily);
        }
        layoutColorAndSizeManager.initColorAndSize();
        // The template load itself is posted to the UI thread after a 120 ms sleep on another
        // thread, so the fields and the page-finished listener set below are in place before the
        // page can finish.
        initLoadTemplate();

        this.ll_edit_top = ll_edit_top;
        this.et_edit_title = et_edit_title;
        this.toolbar_container = toolbar_container;
        mCreateTime = createTime;
        this.edit_title_parent = edit_title_parent;
        initAudioListener();
        diary_view.setWebViewClientListener(new DiaryWriteViewer.WebViewClientListener() {
            @Override
            public void onPageFinished() {
                loadTitleValue(mTitle, mState, mTitleHeight);
                if (isFirst && isNew) {
                    EditorUtils.showKeyBoard(diary_view);
                    isFirst = false;
                }
                if (isNew) {
                    // For a new diary this uses the createTime captured from the constructor; when
                    // that is not above zero, each load stamps the current time again.
                    if (createTime > 0) {
                        setTime(createTime);
                    } else {
                        setTime(System.currentTimeMillis());
                    }
                } else {
                    if (mCreateTime > 0) {
                        setTime(mCreateTime);
                    }
                }
                String html = CommUtils.formatHtml(mHtml);
                // Existing diaries are then scrolled to the end so the cursor lands after the last
                // content.
                loadHtml(html);
                if (!isNew) {
                    scrollToEnd();
                }
                htmlManager.focusEditor();
                layoutColorAndSizeManager.initFontName();
                // Shared content is inserted only after the stored HTML has been set, so that
                // setHTML does not overwrite it.
                if (isSaveImageFromShare) {
                    handleSendImage(mActivity.getIntent());
                }
                if (isSaveTextFromShare) {
                    handleSendText(mActivity.getIntent());
                }
                if (tv_note_save != null) {
                    tv_note_save.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Only new diaries load a template here; for an existing diary, loadWriteTemplate has to be
     * called separately.
     */
    private void initLoadTemplate() {
        if (isNew) {
            // A non-empty saved template name overrides the default name held by
            // layoutTemplateManager.
            if (settingInfo.templateName != null && !settingInfo.templateName.isEmpty()) {
                layoutTemplateManager.templateName = settingInfo.templateName;
            }
            loadWriteTemplate(layoutTemplateManager.templateName);
        }
    }

    /**
     * 处理分享图片到印记
     */
    private void handleSendImage(Intent intent) {
        // Resolves the shared URI to a file path through the MediaStore DATA column, and uses the
        // URI's own path when the query returns no cursor.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            String realPath = null;
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor actualimagecursor = mActivity.getContentResolver().query(imageUri, proj, null, null, null);
            if (actualimagecursor == null) {
                realPath = imageUri.getPath();
            } else {
                int actual_image_column_index = actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                actualimagecursor.moveToFirst();
                realPath = actualimagecursor.getString(actual_image_column_index);
            }
            CommLog.e("webeditor", "图片：" + realPath);
            // With no path there is nothing to copy, so nothing is inserted.
            if (realPath == null || realPath.isEmpty()) {
                return;
            }
            ArrayList<String> list = new ArrayList<>();
            // 以时间戳命名拷贝后的文件
            long time = System.currentTimeMillis();
            try {
                // The suffix is taken from the last dot: /sdcard/a/b.JPG gives ".JPG" and, at time
                // 12345, the copy becomes fileDir/12345.JPG. A path with no dot makes
                // substring(-1) throw; the exception is caught and the list stays empty.
                String tmpSuffix = realPath.substring(realPath.lastIndexOf("."));
                String toFile = GlobalFileAccessor.getInstance().fileDir + File.separator + time + tmpSuffix;
                // The GIF check ignores case; GIFs use a channel copy, and other images go through
                // copyFileToFile with the activity context.
                if (tmpSuffix.equalsIgnoreCase(".gif")) {
                    // gif图片用文件流的形式拷贝
                    EditorUtils.fileChannelCopy(new File(realPath), new File(toFile));
                } else {
                    EditorUtils.copyFileToFile(mActivity, new File(realPath), new File(toFile));
                }
                list.add(toFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called even when the copy failed, in which case the list is empty.
            htmlManager.addMediaList(list);
        }
    }

    /**
     * 处理分享文字到印记
     */
    private void handleSendText(Intent intent) {
        // The title is only logged; only the text is inserted into the editor.
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
        CommLog.e("webeditor", "sharedText:" + sharedText);
        CommLog.e("webeditor", "sharedTitle" + sharedTitle);
        if (sharedText != null) {
            htmlManager.insertText(sharedText);
        }
    }

    private void initAudioListener() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                htmlManager.completionPlay();
            }
        });
    }

    // 获取当前选中的皮肤
    public String getTemplateName() {
        return layoutTemplateManager.getTemplateName();
    }

    public void setTypeFace(String name) {
        layoutColorAndSizeManager.setTypeFace(name);
    }

    public String getTypeFaceName() {
        return layoutColorAndSizeManager.typeFaceName;
    }

    /**
     * The HTML is not returned here; the page delivers it asynchronously through its own callback.
     */
    public void getHtml() {
        diary_view.loadUrl("javascript:zss_editor.getHTML()");
    }

    public void getHtmlForEditor() {
        // The same page call that the autosave timer makes, but without the 'asyn' argument.
        diary_view.loadUrl("javascript:zss_editor.getAndroidAllData()");
    }

    public void loadHtml(String html) {
        // The html is placed as it is inside a single-quoted JavaScript string; the caller in
        // onPageFinished passes it through CommUtils.formatHtml first.
        diary_view.loadUrl("javascript:zss_editor.setHTML('" + html + "')");
    }

    public void scrollToEnd() {
        diary_view.loadUrl("javascript:zss_editor.scrollToEnd()");
    }

    /**
     * Only stores the HTML; it appears in the editor after the next page load finishes.
     */
    public void setHtml(String html) {
        mHtml = html;
    }

    /**
     * 加载html到dwv_diary_view中
     */
    public void loadWriteTemplate(String templateName) {
        // Builds TEMPLATE_PATH/<name>/ as the base folder; for example "Rain" gives
        // TEMPLATE_PATH/Rain/index.html. Both branches wait 120 ms on a worker thread and then run
        // initloadUrl on the UI thread, where WebView calls must run.
        CommLog.e("editor", "加载了编辑器模板");
        baseTemplatePath = ResourceManager.TEMPLATE_PATH + File.separator + templateName + File.separator;
        templatePath = baseTemplatePath + "index.html";
        footerNewTemplateVersionScript = "\n<script type=\"text/javascript\">\n" +
                "var yinji_js_timestamp = \"" + System.currentTimeMillis() + "\";\n" +
                "</script>\n" +
                "<script type=\"text/javascript\" src=\"file://" + ResourceManager.SCRIPT_PATH + "/" + "share_common_v1.js" + "\"></script>\n";
        final File file = new File(templatePath);
        if (file.exists()) {
            // 稍作延迟后在UI线程加载模板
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
            // 模板不存在时使用默认模板 TheWhite
            baseTemplatePath = ResourceManager.TEMPLATE_PATH + File.separator + "TheWhite" + File.separator;
            String path = baseTemplatePath + "index.html";
            final File defaultFile = new File(path);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(120);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initloadUrl(defaultFile);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 尝试恢复 加载失败的模板文件
     */
    private boolean TryToRecoverTemplate(File file) {
        boolean result = false;
        if (file != null) {
            if (file.exists()) {
                result = true;
            } else {
                ArrayList<String> loadFileList = new ArrayList<>();
                loadFileList.add("file://" + file.getAbsolutePath());
                if (ResourceManager.getInstance().checkLoadFileList(loadFileList)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * 初始化加载webview加载html文件
     */
    private void initloadUrl(File file) {
        try {
            // Parsing uses UTF-8 with an empty base URI; on an IOException the stack trace is
            // printed and the method goes on with whatever loadDoc holds.
            loadDoc = Jsoup.parse(file, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (loadDoc != null) {
            // Each prepend puts its element at the top of the body, so the final order is fonts,
            // jQuery CSS, the jQuery script, and then the template content.
            loadDoc.body().prepend(jqueryScript);
            loadDoc.body().prepend(jqueryCss);
            loadDoc.body().prepend(fontTypeface);
            // The editor script, the autosave timer and the timestamp/share script go after all
            // template content, in that order.
            loadDoc.body().append(whiteJsScript);
            loadDoc.body().append(jsAutoSave);
            if (footerNewTemplateVersionScript != null && !footerNewTemplateVersionScript.isEmpty()) {
                loadDoc.body().append(footerNewTemplateVersionScript);
            }
            //删除编辑器默认的外链css，换用自带的css
            Elements elements = loadDoc.head().select("link");
            for (Element element : elements) {
                element.remove();
            }
            loadDoc.head().append(baseCss);
            loadDoc.head().append(indexCss);
            // The default style is built once, when none exists yet, the saved colour is non-empty
            // and the size is above zero; size n from 1 to 7 maps to SIZE_VALUES_SHOW[n-1], so
            // size 3 uses index 2. Any size above 7 leaves the font-size value empty.
            if (headSizeColorStyle.isEmpty() && !settingInfo.fontColor.isEmpty() && settingInfo.fontSize > 0) {
                String size = "";
                if (settingInfo.fontSize == 1) {
                    size = EditorConst.SIZE_VALUES_SHOW[0];
                } else if (settingInfo.fontSize == 2) {
                    size = EditorConst.SIZE_VALUES_SHOW[1];
                } else if (settingInfo.fontSize == 3) {
                    size = EditorConst.SIZE_VALUES_SHOW[2];
                } else if (settingInfo.fontSize == 4) {
                    size = EditorConst.SIZE_VALUES_SHOW[3];
                } else if (settingInfo.fontSize == 5) {
                    size = EditorConst.SIZE_VALUES_SHOW[4];
                } else if (settingInfo.fontSize == 6) {
                    size = EditorConst.SIZE_VALUES_SHOW[5];
                } else if (settingInfo.fontSize == 7) {
                    size = EditorConst.SIZE_VALUES_SHOW[6];
                }
                headSizeColorStyle = "<style type=\"text/css\">" +
                        "div.box div.mess div.text {\n" +
                        "    font-size: " + size + ";\n" +
                        "    color: " + settingInfo.fontColor + ";" +
                        "}\n" +
                        "</style>\n";
            }
            loadDoc.head().append(headSizeColorStyle);
            // Using the template folder as base URL lets the relative paths in the template
            // resolve against its own files.
            diary_view.loadDataWithBaseURL("file://" + baseTemplatePath, loadDoc.toString(), "text/html", "utf-8", null);
        }
    }

    public String getSizeAndColorStyle() {
        return headSizeColorStyle != null ? headSizeColorStyle : "";
    }

    /**
     * A new style is accepted only while the current value is non-null; a null current value is
     * reset to empty instead. The stored style is reused by later template loads, because
     * initloadUrl rebuilds it only when it is empty.
     */
    public void setSizeAndColorStyle(String style) {
        if (headSizeColorStyle != null) {
            headSizeColorStyle = style;
        } else {
            headSizeColorStyle = "";
        }
    }

    @Override
    public void showSelectSizeAndColor(int yinji_editor_text_tools_no_position) {
        layoutColorAndSizeManager.setOnColorAndSizeClick();
    }

    @Override
    public void showSelectRecord(int yinji_editor_text_tools_no_position) {
        layoutRecordManager.setOnRecordClick();
    }

    @Override
    public void showSelectPic(int yinji_editor_text_tools_no_position) {
        // When a bottom panel is open while the keyboard is closed, the panels are hidden before
        // the picker activity starts.
        if (!LayoutManager.keyBoardIsOpen && LayoutManager.bottomIsShow) {
            layoutManager.hideAllLayout();
        }
        // 打开多图选择
        Intent intent = new Intent(mActivity, PhotoMutiSelectActivity.class);
        // The picker's answer comes back in onActivityResult with result code 1004 and this
        // request code.
        mActivity.startActivityForResult(intent, EditorConst.MediaAction.PICK_PICTURE.requestCode());
    }

    @Override
    public void showBoardKey(int yinji_editor_text_tools_no_position) {
        layoutManager.setOnBoardClick();
    }

    @Override
    public void showSelectTemplate(int yinji_editor_text_tools_no_position) {
    }

    @Override
    public void showSelectEmoj(int yinji_editor_text_tools_no_position) {
        layoutEmojiManager.setOnEmojiClick();
    }

    /**
     * 加载模板list并加载
     */
    public void setTemplateList(ArrayList<TemplateInfo> list, String name) {
        // An existing diary, or a missing saved template name, uses the name passed in; a new
        // diary uses the template from the settings.
        String templateNameToUse = (!isNew || settingInfo.templateName == null || settingInfo.templateName.isEmpty()) ? name : settingInfo.templateName;
        layoutTemplateManager.setTemplateList(list, templateNameToUse);
    }

    public void registerToolbar(ToolbarListener toolbar, View layout_template) {
        toolbar.setToolbarListener(this);
        layoutTemplateManager.setTemplateLayout(layout_template);
    }

    /**
     * Returns true when the result was handled. Any RESULT_OK counts as handled, and request 1003
     * (crop) swaps the old image URL for the new one in the page.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EditorConst.MediaAction.CAPTURE_PICTURE.requestCode()) {

            } else if (requestCode == 1003 && data != null) {
                // 裁剪完后返回的数据
                String fileName = data.getStringExtra("image-dest-file");
                String originFileName = data.getStringExtra("image-source-file");
                String file_name = "file://" + originFileName;
                String new_file_name = "file://" + fileName;
                diary_view.loadUrl("javascript:zss_editor.img_tool_reload('" + file_name + "','" + new_file_name + "')");
            }
            result = true;
        } else if (resultCode == 1004 && data != null) {
            if (requestCode == EditorConst.MediaAction.PICK_PICTURE.requestCode()) {
                ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
                // The shared list is cleared for every pick, so only this batch is passed to
                // htmlManager. Each copy is named after the current milliseconds and the source
                // suffix.
                if (mediaList != null) {
                    mediaList.clear();
                    for (ImageItem im : images) {
                        String realPath = im.path;
                        File sourceFile = new File(realPath);
                        if (sourceFile.exists()) {
                            long time = System.currentTimeMillis();
                            try {
                                String tmpSuffix = realPath.substring(realPath.lastIndexOf("."));
                                String toFile = GlobalFileAccessor.getInstance().fileDir + File.separator + time + tmpSuffix;
                                if (tmpSuffix.equalsIgnoreCase(".gif")) {
                                    // gif图片用文件流的形式拷贝
                                    EditorUtils.fileChannelCopy(new File(realPath), new File(toFile));
                                } else {
                                    EditorUtils.copyFileToFile(mActivity, new File(realPath), new File(toFile));
                                }
                                mediaList.add(toFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CommUtils.showToast("图片加载错误");
                            }
                        } else {
                            // A missing source file ends handling at once, before addMediaList is
                            // called for this batch.
                            return true;
                        }
                    }
                    htmlManager.addMediaList(mediaList);
                }
            }
            result = true;
        } else if (requestCode == 1120 && data != null) {
            String name = data.getStringExtra("template_save_name");
            layoutTemplateManager.setSaveTemplateName(name);
            //调用js获取内容
            htmlManager.getHTMLAndroid();
            result = true;
        }
        return result;
    }

    /**
     * 获取原始数据和自己的模板数据
     */
    public ArrayList<TemplateInfo> getAllNativeTemplateList() {
        return layoutTemplateManager.getAllNativeTemplateList();
    }

    // 返回上个输入状态
    public void backToLastOperate() {
        // Calls the page's redo function, even though the method name says back.
        diary_view.loadUrl("javascript:zss_editor.redo()");
    }

    /**
     * 加载javascript中的回退按纽
     */
    public void goToNextOperate() {
        // Calls the page's undo function.
        diary_view.loadUrl("javascript:zss_editor.undo()");
    }

    /**
     * The view must be stored before the page answers countAll, because countAllData writes to
     * this field.
     */
    public void newestDataCount(TextView textView) {
        textCountView = textView;
        // webview加载实时ｊａｖａＳｃｒｉｐｔ
        diary_view.loadUrl("javascript:zss_editor.countAll()");
    }

    public void loadTitleValue(String title, String state, String height) {
        // Each value is escaped to fit inside double quotes; a null value becomes the JavaScript
        // string "null".
        diary_view.loadUrl("javascript:zss_editor.init_title(\"" + escapeJsString(title) + "\", \"" + escapeJsString(state) + "\", \"" + escapeJsString(height) + "\")");
    }

    /**
     * 转义为javascript字符串字面量内容
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '%' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 根据时间戳来设置时间
     */
    public void setTime(long time) {
        // The field is updated first so that a later reload of an existing diary shows this time;
        // the page receives the milliseconds as a string.
        mCreateTime = time;
        diary_view.loadUrl("javascript:yjreloadtime('" + time + "')");
    }

    /**
     * 保存标题、状态和标题高度
     */
    public void setDataTitle(String title, String state, String height) {
        // Only stored; loadTitleValue applies these values when the next page load finishes.
        mTitle = title;
        mState = state;
        mTitleHeight = height;
    }

    /**
     * editor编辑器键盘状态UI刷新，显示底部输入状态
     */
    private void setEditorToolbarUIChange() {
        // Shows the toolbar again if it was hidden, for example after the title had focus.
        if (toolbar_container != null && (toolbar_container.getVisibility() == View.GONE || toolbar_container.getVisibility() == View.INVISIBLE)) {
            toolbar_container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置主题化效果
     */
    public void setThemeValue(int resId) {
        layoutManager.setThemeValue(resId);
    }

    class Change {
        Context mContxt;

        public Change(Context c) {
            mContxt = c;
        }

        @JavascriptInterface
        public void change(int value) {
        }
    }

    class ChangePic {
        @JavascriptInterface
        public void changePic(String data) {
            String path = data.replace("file://", "");
            htmlManager.cropPic(mActivity, path, 0, 0, "diary");
        }
    }

    class PlayAudio {
        @JavascriptInterface
        public void playAudio(String data) {
            // reset() returns the shared player to idle so it can take a new source; prepare() is
            // synchronous, and any failure is only printed.
            String path = data.replace("file://", "");
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class StopAudio {
        @JavascriptInterface
        public void stopAudio() {
            CommLog.e("aaa", "停止播放");
            try {
                // pause() rather than stop(), because the next play resets the player anyway; an
                // exception thrown in a bad state is caught.
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class GetHtmlChangeTemplate {
        @JavascriptInterface
        public void getHtmlChangeTemplate(String html, String title) {
            if (html != null) {
                if (layoutColorAndSizeManager != null && layoutColorAndSizeManager.isClearStyle) {
                    layoutColorAndSizeManager.isClearStyle = false;
                    layoutColorAndSizeManager.setFirstDefaultSet(settingInfo.fontSize, settingInfo.fontColor, settingInfo.fontFamily);
                    layoutColorAndSizeManager.initColorAndSize();
                    layoutColorAndSizeManager.setTypeFace(settingInfo.fontFamily);
                    html = layoutColorAndSizeManager.clearStyle(html);
                    mHtml = html;
                } else {
                    mHtml = html;
                }
                mTitle = title;
                loadWriteTemplate(layoutTemplateManager.templateName);
            }
        }
    }

    class CountPageData {
        @JavascriptInterface
        public void countAllData(String value) {
            // Expects "words,images,recordings"; for example, "120,3,1" shows "120字 . 3图 . 1录音".
            // Fewer than three parts throws ArrayIndexOutOfBoundsException.
            String str[] = value.split(",");
            final String data = str[0] + "字" + " . " + str[1] + "图" + " . " + str[2] + "录音";
            AsyncTaskUtils.execute(new Runnable() {
                @Override
                public void run() {
                    // The text is set on the UI thread after a 100 ms pause on a worker thread,
                    // because bridge methods run off the UI thread.
                    SystemClock.sleep(100);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textCountView.setText(data);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void saveTitleOnBlur(String value) {
            // Storing the title here lets it survive a template reload; the toolbar is then shown
            // again on the UI thread.
            mTitle = value;
            AsyncTaskUtils.execute(new Runnable() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEditorToolbarUIChange();
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void getTouchFocusObj(final String who) {
            //判断是否点击标题获取光标
            AsyncTaskUtils.execute(new Runnable() {
                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (who.equals("title")) {
                                    toolbar_container.setVisibility(View.GONE);
                                } else {
                                    toolbar_container.setVisibility(View.VISIBLE);
                                }
                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * Logs the HTML it receives under the tag HTML.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.e("HTML", html);
        }
    }
}
