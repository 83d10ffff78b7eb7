/*
 * Drives the editor's formatting panel. It inflates a size-and-colour panel whose inner container
 * swaps between a font, size and colour page and an alignment, spacing and line-height page, and
 * it wires each control to an HtmlManager call. It also remembers the current font name, size
 * level and colour string. Call order matters: setFirstDefaultSet should run before
 * initColorAndSize, because initSizeData and initColorData read fontSize and fontColor to pick the
 * starting wheel positions, and initFontName must follow initColorAndSize because it uses the font
 * adapter created there. clearStyle and filterHtml reduce HTML to text that keeps only img tags
 * and line breaks.
 */
package com.weldario.webeditor.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.R;
import com.weldario.webeditor.adapter.ColorGridViewAdapter;
import com.weldario.webeditor.adapter.FontGridViewAdapter;
import com.weldario.webeditor.adapter.SizeGridViewAdapter;
import com.weldario.webeditor.compoment.DownLoadFont;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.weldario.webeditor.view.MyDialog;
import com.weldario.webeditor.view.WaveView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 这个类执行 layoutcolorandsize 内的组件设置 主要用来处理字体、大小、颜色、对齐、间距、行高。
 */
public class LayoutColorAndSizeManager {

    /**
     * Name of the last applied font; "def" needs no .ttf file and is skipped by initFontName. It
     * is public, so it can be read or set from outside this class.
     */
    public String typeFaceName = "def";
    private Activity mActivity;
    private LayoutInflater mInflater;
    private HtmlManager htmlManager;
    private DiaryWriteViewer diaryWriteViewer;

    /**
     * Three single-choice highlight groups: within each group, a click gives the pressed icon the
     * theme's selected background and clears the other two.
     */
    private ImageView rb_left, rb_center, rb_right;
    private ImageView spacing_normal, spacing_aa, spacing_a_a;
    private ImageView icon_small, icon_normal, icon_big;

    private View layout_font_size_and_color;
    private View layout_font_algin;
    /**
     * Holds the theme attribute web_editor_panel_item_sel resolved in initColorAndSize; the click
     * handlers read its resourceId, so no highlight click may be handled before that method has
     * run.
     */
    private TypedValue typedValue;
    private LinearLayout ll_font_size_and_algin;
    private ImageView iv_change_template;
    private LayoutManager layoutManager;
    private ImageButton rb_board;
    private FontGridViewAdapter fontGridViewAdapter;
    private ImageButton rb_size_color;
    /**
     * Size level 1..7 as sent to HtmlManager.setSize; 0 or a negative value makes initSizeData
     * start at the default offset, and a click whose value matches no SIZE_VALUES entry stores 0.
     */
    private int fontSize = 0;
    /**
     * Colour as "#rrggbb" in lower-case hex, as built by setInitColor; initColorData only searches
     * for it when it starts with "#".
     */
    private String fontColor = "";
    /**
     * Public flag set only when the clear-style dialog is confirmed; nothing in this class reads
     * it or sets it back to false.
     */
    public boolean isClearStyle = false;
    /**
     * True while a font download runs; font grid clicks only show a toast until onDownloadComplete
     * clears it.
     */
    private boolean isDowning = false;

    /**
     * Raw Gallery positions, not list indices: the click handlers reduce positions with position %
     * values.size(), so starting at a large offset leaves many positions on both sides of the
     * first item shown.
     */
    private int sizeSelectPosition = 2100;
    private View layout_size_and_color;
    private int colorSelectPosition = 1400;

    /**
     * Only copies references LayoutManager already holds, so those must exist before construction;
     * iv_change_template may be null, and initColorAndSize uses that to hide the settings icon.
     */
    LayoutColorAndSizeManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        mActivity = layoutManager.mActivity;
        mInflater = layoutManager.mInflater;
        htmlManager = layoutManager.htmlManager;
        diaryWriteViewer = layoutManager.diaryWriteViewer;
        iv_change_template = layoutManager.iv_change_template;
        rb_board = layoutManager.rb_board;
        rb_size_color = layoutManager.rb_size_color;
    }


    /**
     * 初始化 字体、大小、颜色、对齐、间距、行高 设置
     */
    public void initColorAndSize() {
        // All three layouts are inflated without a parent; only one of the two pages is attached
        // to ll_font_size_and_algin at a time, and the detached page keeps its views and listeners
        // while hidden.
        layout_size_and_color = mInflater.inflate(R.layout.layout_size_color, null);
        layout_font_size_and_color = mInflater.inflate(R.layout.layout_font_size_and_color, null);
        layout_font_algin = mInflater.inflate(R.layout.layout_font_algin, null);
        ll_font_size_and_algin = (LinearLayout) layout_size_and_color.findViewById(R.id.ll_font_size_and_algin);

        // 默认添加字体颜色、大小布局
        changeFontLayout(layout_font_size_and_color);

        //拿到 样式按钮、布局切换按钮和清除样式按钮
        CheckBox cb_01 = (CheckBox) layout_size_and_color.findViewById(R.id.cb_1);
        CheckBox cb_02 = (CheckBox) layout_size_and_color.findViewById(R.id.cb_2);
        CheckBox cb_03 = (CheckBox) layout_size_and_color.findViewById(R.id.cb_3);
        CheckBox cb_04 = (CheckBox) layout_size_and_color.findViewById(R.id.cb_4);
        CheckBox cb_05 = (CheckBox) layout_size_and_color.findViewById(R.id.cb_5);
        ImageView iv_editor_settings = (ImageView) layout_size_and_color.findViewById(R.id.iv_editor_settings);

        // Without a template button, the settings icon that opens showClearStyleDialog is hidden,
        // so style clearing cannot be started from this panel.
        if (iv_change_template == null){
            iv_editor_settings.setVisibility(View.GONE);
        }

        rb_left = (ImageView) layout_font_algin.findViewById(R.id.rb_left);
        rb_center = (ImageView) layout_font_algin.findViewById(R.id.rb_center);
        rb_right = (ImageView) layout_font_algin.findViewById(R.id.rb_right);

        spacing_normal = (ImageView) layout_font_algin.findViewById(R.id.spacing_normal);
        spacing_aa = (ImageView) layout_font_algin.findViewById(R.id.spacing_aa);
        spacing_a_a = (ImageView) layout_font_algin.findViewById(R.id.spacing_a_a);

        icon_small = (ImageView) layout_font_algin.findViewById(R.id.icon_small);
        icon_normal = (ImageView) layout_font_algin.findViewById(R.id.icon_normal);
        icon_big = (ImageView) layout_font_algin.findViewById(R.id.icon_big);
        CheckBox cb_number = (CheckBox) layout_font_algin.findViewById(R.id.cb_number);
        CheckBox cb_point = (CheckBox) layout_font_algin.findViewById(R.id.cb_point);
        CheckBox cb_first_line = (CheckBox) layout_font_algin.findViewById(R.id.cb_first_line);

        // 初始化字体列表
        ArrayList<String> list = new ArrayList<>();
        // A name's position in this list is the grid position used by initFontData's click
        // handler, and each name other than "def" is looked up as <name>.ttf under
        // ResourceManager.FONT_PATH.
        list.add("def");
        list.add("young");
        list.add("kai");
        list.add("xingkai");
        initFontData(layout_font_size_and_color, list);

        //为 样式按钮、布局切换按钮和清除样式按钮设置监听
        setListener(cb_01, cb_02, cb_03, cb_04, cb_05, iv_editor_settings);

        // Must be resolved before any alignment, spacing or line-height click, because the
        // handlers set up below read typedValue.resourceId when clicked.
        typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.web_editor_panel_item_sel, typedValue, true);

        setAlignListener();// 初始化对齐方式
        setSpacingListener();// 初始化间距
        setVerticalListener();// 初始化行高
        setNumberListener(cb_number, cb_point, cb_first_line);// 初始化段落样式
        // These two read fontSize and fontColor, so values passed to setFirstDefaultSet after this
        // point do not move the wheels.
        initSizeData();// 初始化字体大小
        initColorData();// 初始化颜色
    }

    /**
     * 设置字体名字
     */
    public void setTypeFace(String name) {
        // Only stores the name; nothing reaches the editor until initFontName or a grid click
        // applies a font.
        typeFaceName = name;
    }

    /**
     * 改变字体布局
     */
    private void changeFontLayout(View view) {
        // Removing first keeps at most one page in the container; it also detaches the current
        // page, so that page can be added again later without addView failing on a view that
        // already has a parent.
        ll_font_size_and_algin.removeAllViews();// 首先移出所有布局
        ll_font_size_and_algin.addView(view); // 布局添加到容器内
    }

    /**
     * 初始化 字体样式（需在 initColorAndSize 之后调用）
     */
    public void initFontName() {
        // Skips null, empty and "def". Any other name is applied and highlighted without checking
        // that its .ttf file exists, unlike the grid click path.
        if (typeFaceName != null && !typeFaceName.isEmpty() && !typeFaceName.equals("def")) {

            htmlManager.setFontTypeface(typeFaceName);

            // fontGridViewAdapter is created in initColorAndSize, so calling this earlier throws a
            // NullPointerException.
            fontGridViewAdapter.setSelectPosition(typeFaceName);
        }
    }

    /**
     * 初始化字体颜色大小
     */
    public void setFirstDefaultSet(int fontSize, String fontColor, String typeFaceName) {
        // Only stored; to affect the wheels this must run before initColorAndSize. It also
        // overwrites typeFaceName, possibly with null, which initFontName then skips.
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.typeFaceName = typeFaceName;
    }

    /**
     * 字体颜色大小布局 的设置按钮
     */
    public void setOnColorAndSizeClick() {
        // The branch is chosen by the button's tag, which this class never sets; a null tag is
        // taken to mean the panel is closed.
        if (rb_size_color.getTag() == null) {   // 未显示出视图
            layoutManager.hideOthers(rb_size_color);
            layoutManager.showLayout(rb_size_color, layout_size_and_color, R.mipmap.btn_format_activation);

            // The bubble broadcast goes out only on the first open, gated by the "isFirstClickA"
            // preference.
            if (CommUtils.getPreferenceBoolean("isFirstClickA", true)) {
                CommUtils.savePreference("isFirstClickA", false);

                Intent intent = new Intent("com.weldario.app.SHOW_EDIT_NOTE_BUBBLE");
                mActivity.sendBroadcast(intent);
            }
        } else {                                     // 显示出了视图
            // Closing: switches to the keyboard button's state, then either reopens the soft
            // keyboard when the web view had focus or hides the bottom area.
            layoutManager.hideOthersSaveKeyboard(rb_board);
            if (LayoutManager.webIsFocus) {
                EditorUtils.showKeyBoard(diaryWriteViewer);
            } else {
                layoutManager.hideBottom();
            }
        }
    }


    /**
     * 设置对齐事件
     */
    @TargetApi(16)
    private void setAlignListener() {
        // Each handler highlights its own icon, clears the other two, then applies the alignment;
        // the highlight only shows the last click, because nothing here updates it from the text
        // at the cursor.
        rb_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setAlignListener", "left");

                // setBackground exists only from API 16, which matches the @TargetApi(16) on these
                // three setup methods.
                rb_left.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                rb_center.setBackground(null);
                rb_right.setBackground(null);
                htmlManager.setLeft();//设置左对齐
            }
        });
        rb_center.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommLog.e("setAlignListener", "rb_center");

                rb_left.setBackground(null);
                rb_center.setBackground(mActivity.getResources().getDrawable(typedValue.resourceId));
                rb_right.setBackground(null);
                htmlManager.setCenter();// 设置水平居中;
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
     * 设置字体间距
     */
    @TargetApi(16)
    private void setSpacingListener() {
        // Values sent to setLetterSpacing as CSS strings: spacing_normal sends "0.05rem",
        // spacing_aa sends "normal", and spacing_a_a sends "0.3rem".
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
     * 设置行高
     */
    @TargetApi(16)
    private void setVerticalListener() {

        // Values sent to setLineHeight as CSS strings: icon_small sends "100%", icon_normal sends
        // "normal", and icon_big sends "240%".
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
     * 设置段落样式事件
     */
    private void setNumberListener(CheckBox cb_number, CheckBox cb_point, CheckBox cb_first_line) {
        cb_number.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });
        // isChecked is not read: checking and unchecking both call setParagraphClass with the same
        // class name, so whether the class is added or removed is left to HtmlManager.
        cb_point.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setParagraphClass("yinji_editor_list_disc"); // 给段落添加一个小圆点
            }
        });
        cb_first_line.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                htmlManager.setParagraphClass("yinji_editor_text_indent"); // 首行缩进
            }
        });
    }

    /**
     * 初始化 字体转换
     */
    private void initFontData(View view, final ArrayList<String> list) {
        // The grid lives on the font, size and colour page, so it is looked up in the view passed
        // in rather than in the alignment page.
        GridView grid = (GridView) view.findViewById(R.id.grid_font);

        fontGridViewAdapter = new FontGridViewAdapter(mActivity, list);
        grid.setAdapter(fontGridViewAdapter);

        // Three outcomes per click: during a download, only a toast; if the font file exists with
        // non-zero length, or the name is "def", the font is applied at once; otherwise it is
        // highlighted and a download is offered. Example: tapping "kai" with no FONT_PATH/kai.ttf
        // opens the download dialog.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fontName = list.get(position);
                String path = ResourceManager.FONT_PATH + File.separator
                        + fontName + ".ttf";

                File file = new File(path);

                //检测字体是否存在:如果存在则设置字体，不存在，则下载字体后再设置
                if (isDowning) {
                    Toast.makeText(mActivity, "当前正在下载,请稍后...", Toast.LENGTH_SHORT)
                            .show();
                } else if ((file.exists() && file.length() > 0) || fontName.equals("def")) {
                    fontGridViewAdapter.setSelectPosition(fontName);
                    htmlManager.setFontTypeface(fontName);
                    typeFaceName = fontName; // 设置要的字体
                } else {
                    // The new font is highlighted before the user answers; both cancel paths in
                    // the dialog reset the highlight to typeFaceName, the last font actually
                    // applied.
                    fontGridViewAdapter.setSelectPosition(fontName);
                    // Here view is onItemClick's parameter, which hides the outer one, so the
                    // clicked grid cell is passed and the dialog looks for the WaveView inside
                    // that cell.
                    showDownloadFontDialog(view, fontName);
                }
            }

        });

    }

    private void showDownloadFontDialog(final View view,
                                        final String fontName) {
        // Looked up inside the tapped font cell, so download progress shows on that cell; it is
        // made visible only once the download starts.
        final WaveView wave_view_font = (WaveView) view.findViewById(R.id.wave_view_font);
        final MyDialog myDialog = new MyDialog(mActivity);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.showDialog(R.layout.dialog_test, 0, 0);
        // R.id.on serves as the cancel button; cancelling downloads nothing and only restores the
        // grid highlight.
        TextView no = (TextView) myDialog.findViewById(R.id.on);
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
                // Without a network connection nothing is downloaded, isDowning stays false, and
                // the highlight returns to the last applied font.
                if (!CommUtils.hasInternet()) {
                    Toast.makeText(mActivity, "当前无网络", Toast.LENGTH_SHORT).show();
                    fontGridViewAdapter.setSelectPosition(typeFaceName);
                    myDialog.dismiss();

                    return;
                }
                // Set before the download starts, so font clicks during it only show the toast;
                // only onDownloadComplete clears it.
                isDowning = true;
                wave_view_font.setVisibility(View.VISIBLE); // 显示带有动态波浪的自定义控件

                DownLoadFont downLoadFont = new DownLoadFont(mActivity, fontName, wave_view_font);
                downLoadFont.downloadFont(new OnDownloadCompleteListener() {

                    @Override
                    public void onDownloadComplete() {
                        isDowning = false;
                        wave_view_font.setVisibility(View.GONE);
                        fontGridViewAdapter.setSelectPosition(fontName);
                        htmlManager.setFontTypeface(fontName);
                        typeFaceName = fontName; // 设置要的字体
                    }
                });

                // The dialog closes right away while the download continues; progress shows on the
                // wave view, and typeFaceName changes only in onDownloadComplete.
                myDialog.dismiss();
            }
        });

    }

    /**
     * 初始化 变换字体布局 按钮事件., 以及其他样式设置（加粗、斜体等等）
     */
    private void setListener(CheckBox cb_01, CheckBox cb_02, CheckBox cb_03, CheckBox cb_04, CheckBox cb_05, ImageView settings) {
        // 初始化 样式选中（比如加粗、斜体等等）
        cb_01.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // For cb_01..cb_04 the checked state b is ignored: every change sends one toggle
                // command (bold, italic, underline, strike-through) to HtmlManager, whichever way
                // the box turns.
                htmlManager.setBold();// 给选中的文字设置加粗
            }
        });
        cb_02.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                htmlManager.setItalic();// 设置斜体
            }
        });
        cb_03.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                htmlManager.setUnderline(); // 设置下划线
            }
        });
        cb_04.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                htmlManager.setStrikeThrough(); // 删除线
            }
        });
        cb_05.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // cb_05 swaps pages: checked shows alignment, spacing and line height; unchecked
                // returns to font, size and colour.
                if (b) { // 如果选中
                    changeFontLayout(layout_font_algin);
                } else {
                    changeFontLayout(layout_font_size_and_color);
                }
            }
        });
        // 选择清除样式
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearStyleDialog();
            }
        });
    }

    /**
     * 清空当前样式框
     */
    private void showClearStyleDialog() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(mActivity);
        normalDialog.setTitle("清除当前所有内容的样式?");
        normalDialog.setMessage("清除后字体大小和颜色等样式将恢复默认设置状态");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isClearStyle = true;
                        // The dialog's click callback already runs on the UI thread, so
                        // runOnUiThread runs this block immediately: layouts are hidden before the
                        // HTML is requested.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layoutManager.hideAllLayout();
                                htmlManager.getHTMLAndroid();
                            }
                        });
                    }
                });
        normalDialog.setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        normalDialog.show();
    }

    /**
     * 清空编辑器样式
     */
    public String clearStyle(String content) {
        // Closing block tags and <br> become newlines first, because filterHtml would otherwise
        // delete them and merge lines; after filtering, newlines become <br>. Example:
        // "<p>a</p><div>b<img src=x></div>" becomes "<p>a\n<div>b<img src=x>\n", then "a\nb<img
        // src=x>\n", then "a<br>b<img src=x><br>". Newlines already in the content also become
        // <br>.
        String[] sp = new String[]{"<br>", "</div>", "</p>"};
        for (String s : sp) {
            content = content.replace(s, "\n");
        }

        content = filterHtml(content);
        content = content.replace("\n", "<br>");

        return content;
    }

    /**
     * Removes each tag whose text right after "<" is not "img" by appending the text between
     * matches with empty replacements, the same result as replaceAll with this pattern. "</img>"
     * is removed because the lookahead sees "/". The dot does not match line terminators, so a tag
     * split across lines is kept, and a "<" with no later ">" on its line stays as text.
     */
    public String filterHtml(String htmlStr) {
        Pattern p_script;
        Matcher m_script;
        String regEx_script = "<(?!img).*?>"; // 过滤不是img的标签正则
        p_script = Pattern.compile(regEx_script);
        m_script = p_script.matcher(htmlStr);
        StringBuffer sb = new StringBuffer();
        boolean result1 = m_script.find();
        while (result1) {
            m_script.appendReplacement(sb, "");
            result1 = m_script.find();
        }
        m_script.appendTail(sb);

        return sb.toString();
    }


    /**
     * Size wheel fed by EditorUtils.getValuesFormSize. The raw start position is 2100 plus
     * fontSize-1, or 2100 plus 3 when fontSize is 0 or negative. Example: fontSize 4 gives 2103,
     * the same as the default. fontSize is not range-checked here.
     */
    private void initSizeData() {
        final Gallery wheel_font_size = (Gallery) layout_size_and_color.findViewById(R.id.gl_wheel_size);

        final ArrayList<Integer> values = EditorUtils.getValuesFormSize();

        final SizeGridViewAdapter adapter = new SizeGridViewAdapter(mActivity, values);

        wheel_font_size.setAdapter(adapter);
        wheel_font_size.setSpacing(0);

        sizeSelectPosition = 2100;

        if (fontSize > 0) {
            int index = fontSize - 1;
            sizeSelectPosition = sizeSelectPosition + index;
        } else {
            sizeSelectPosition = sizeSelectPosition + 3;
        }

        wheel_font_size.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                adapter.setCilckedPosition(position);
                // 改变字体大小，具体大小看 EditorConst值
                int dest = values.get(position % values.size());
                int size = 0;

                if (dest == EditorConst.SIZE_VALUES[0]) {
                    size = 1;
                } else if (dest == EditorConst.SIZE_VALUES[1]) {
                    size = 2;
                } else if (dest == EditorConst.SIZE_VALUES[2]) {
                    size = 3;
                } else if (dest == EditorConst.SIZE_VALUES[3]) {
                    size = 4;
                } else if (dest == EditorConst.SIZE_VALUES[4]) {
                    size = 5;
                } else if (dest == EditorConst.SIZE_VALUES[5]) {
                    size = 6;
                } else if (dest == EditorConst.SIZE_VALUES[6]) {
                    size = 7;
                }

                fontSize = size;
                // 设置字体大小
                htmlManager.setSize(size);
            }

        });

        wheel_font_size.setCallbackDuringFling(false);
        // setSelection does not fire the click listener, so building the panel sends nothing to
        // HtmlManager; the adapter gets the same raw position so its highlight matches the centred
        // item.
        wheel_font_size.setSelection(sizeSelectPosition);
        adapter.setCilckedPosition(sizeSelectPosition);
    }

    /**
     * Same wheel pattern for colours. Entries are colour resource ids resolved with getColor. The
     * raw start position is 1400 plus the index of fontColor, or 1400 plus 10 when fontColor is
     * null, empty or does not start with "#". Example: a fontColor matching the third entry gives
     * 1402.
     */
    private void initColorData() {
        final Gallery wheel_font_color = (Gallery) layout_size_and_color.findViewById(R.id.gl_wheel_color);
        final ArrayList<Integer> values = EditorUtils.getValuesFormColor();
        final ColorGridViewAdapter adapter = new ColorGridViewAdapter(mActivity,
                values);

        wheel_font_color.setAdapter(adapter);
        wheel_font_color.setSpacing(0);

        colorSelectPosition = 1400;

        if (fontColor != null && !fontColor.isEmpty() && fontColor.startsWith("#")) {
            int index = getColorIndex(values);
            colorSelectPosition = colorSelectPosition + index;
        } else {
            colorSelectPosition = colorSelectPosition + 10;
        }

        wheel_font_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                adapter.setCilckedPosition(position);
                int dest = values.get(position % values.size());
                // Resource id to ARGB int, which setInitColor turns into "#rrggbb", stores as
                // fontColor and sends to HtmlManager.
                int color = mActivity.getResources().getColor(dest);
                // 设置字体颜色
                setInitColor(color);
            }

        });
        wheel_font_color.setCallbackDuringFling(false);
        wheel_font_color.setSelection(colorSelectPosition);
        adapter.setCilckedPosition(colorSelectPosition);
    }

    /**
     * Linear search comparing strings built by getInitColor. It returns the first matching index,
     * or 0 when none matches, so an unknown colour selects the first entry. The hex digits are
     * lower case, so "#FF0000" never equals "#ff0000".
     */
    private int getColorIndex(final ArrayList<Integer> values) {
        for (int i = 0; i < values.size(); i++) {
            int dest = values.get(i);

            int colorAt = mActivity.getResources().getColor(dest);
            String color = getInitColor(colorAt);

            if (fontColor.equals(color)) {
                return i;
            }
        }

        return 0;
    }

    private void setInitColor(int colorAt) {
        // Adding 16777216 (0x1000000) to an opaque ARGB value carries the 0xFF alpha byte out of
        // the int, leaving 0x00rrggbb: 0xFFFF0000 + 0x1000000 = 0x00FF0000, which gives "ff0000".
        // A colour with alpha below 0xFF keeps alpha digits and yields more than six digits; for
        // example, 0x80 alpha gives 0x81rrggbb.
        String color = Integer.toHexString(16777216 + colorAt);
        // toHexString has no leading zeros, so a string shorter than six digits is padded with
        // zeros: black's "0" gives "000000", 0x00acc1 gives "00acc1".
        if (color.length() < 6) {
            color = "000000".substring(color.length()) + color;
        }
        color = "#" + color;

        this.fontColor = color;
        // 设置字体颜色
        htmlManager.setColor(color);

    }

    /**
     * Same conversion as setInitColor, without storing or sending the result; getColorIndex uses
     * it so that lookups compare strings built the same way as fontColor.
     */
    private String getInitColor(int colorAt) {
        String color = Integer.toHexString(16777216 + colorAt);
        if (color.length() < 6) {
            color = "000000".substring(color.length()) + color;
        }
        color = "#" + color;
        return color;
    }
}
