package com.weldario.app.note.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.app.note.R;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.LocalLogManager;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 类描述：图片预览、分享页面
 */
public class PreviewPictureActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_share, rl_save;
    private TextView diary_save_pic, diary_share_pic;
    private DiaryViewer diary_preview_container;
    private BaseDataInfo mDataInfo;
    private TextView go_to_weixin, go_to_pengyouquan, go_to_sina, go_to_qq, go_to_qqzone;
    private LinearLayout layout_pic_share;
    private TextView tv_share_cancel;
    private View view_bg;
    private ValueAnimator animator;
    private String mTemplateName = "";
    private String tag = "";

    /**
     * Template names that force the weight layout in onCreate; empty entries are skipped.
     */
    private String[] templateNames = {"ShuiMoMeiHua"}; // 使用 weight 布局的模板名称
    /**
     * Created by markPic; once non-null, save and share clicks reuse it instead of capturing the
     * page again.
     */
    private Bitmap picBitmap;
    private LoadImageTask mLoadImageTask;
    /**
     * Captured from the viewer on the UI thread; markPic reads its size and savePic draws it into
     * picBitmap.
     */
    private Picture snapShot;
    /**
     * Absolute path of the JPEG written by savePic, read by the share calls; it stays empty until
     * a save has run with external storage present.
     */
    private String path = "";
    private ProgressDialog mTaskDialog;
    /**
     * Set when a typed note goes through initTheme, so the load-finish listener uses mHtml and
     * mFontface and the theme editor call instead of mDataInfo.
     */
    private boolean isTheme=false;//标识是否为主题日记
    private String mHtml="";
    private String mFontface="";
    /**
     * Full height of the share panel, measured once in onCreate; selectShare animates between 0
     * and this value.
     */
    private int shareHeight;


    //收藏
    private String collectionTemplateName = "TheFavorite";

    /* 主题使用 */
    public String jsBasePath = "";
    /**
     * Theme-only script tags; initloadUrl appends them after the template body.
     */
    private String newBrowsterScript = "<script src=\"file://" +
            ResourceManager.SCRIPT_PATH + "/new_browster.js\"></script>\n";
    public String themeScript = "";
    public String jsBrowsedPagePath = "";
    //主题模板解析得到的文档
    private org.jsoup.nodes.Document loadDoc;

    private String jqueryScript = "<script src=\"file://" +
            ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js\"></script>\n" + "<script>var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";</script>\n";

    /* 主题样式css */
    private String themejqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://"
            + ResourceManager.WEB_THEME_CSS_PATH + "\">\n";

    private String bugPrePicScript = "<script src=\"file://" +
            ResourceManager.SCRIPT_PATH + "/yinji_common.js\"></script>\n";
    /**
     * Appended at the end of the body by both loaders, so it runs after the template content; it
     * calls jietubegin and shows the element with id yinji_defoult_logo when that element exists.
     */
    private String footerPreScript = "\n<script type=\"text/javascript\">jietubegin();" +
            "if(document.getElementById(\"yinji_defoult_logo\")){\n  document.getElementById(\"yinji_defoult_logo\").style.display = \"inline\";\n}</script>";
    //用户时间戳脚本
    private String footerNewTemplateVersionScript;


    private String baseCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" +
            ResourceManager.SCRIPT_PATH + "/base.css\">\n";

    /**
     * Relative href, resolved against the template directory passed as the base URL in initShow.
     */
    private String indexCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style/index.css\"> \n";

    //注入字体
    private String fontTypeface =
            "<style type=\"text/css\">\n" +
                    "@font-face {" +
                    "font-family: \"def\";" +
                    "src:url(\"file://" +
                    ResourceManager.FONT_PATH +
                    "/def.ttf\") format('truetype');" +
                    "}\n" +

                    "@font-face {" +
                    "font-family: \"young\";" +
                    "src:url(\"file://" +
                    ResourceManager.FONT_PATH +
                    "/young.ttf\") format('truetype');" +
                    "}\n" +

                    "@font-face {" +
                    "font-family: \"kai\";" +
                    "src:url(\"file://" +
                    ResourceManager.FONT_PATH +
                    "/kai.ttf\") format('truetype');" +
                    "}\n" +

                    "@font-face {" +
                    "font-family: \"xingkai\";" +
                    "src:url(\"file://" +
                    ResourceManager.FONT_PATH +
                    "/xingkai.ttf\") format('truetype');" +
                    "}\n" +
                    "</style>\n";

    //注入 video_look 脚本
    private String whiteJsScript = "<script src=\"file://" +
            ResourceManager.SCRIPT_PATH + "/video_look_v7.js\"></script>\n";

    /**
     * Only initShow uses this sheet; themed pages get themejqueryCss instead.
     */
    private String jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://"
            + ResourceManager.WEB_CSS_PATH + "\">\n";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default layout is replaced by the weight layout when the item is a note with a
        // non-empty ntype, or when the template name appears in templateNames.
        int resId = R.layout.activity_preview_picture;
        mTemplateName = getIntent().getStringExtra("shareTemplate");
        // Must run before the checks below, which read mDataInfo, and before the tag check.
        initData();
        if (mDataInfo != null) {
            if (mDataInfo.dataCategory.equals("1001")) {
                NoteDataInfo mNoteDataInfo = NoteManager.getNoteDataInfoById(mDataInfo.dataId);
                // 带类型的笔记使用 weight 布局
                if (mNoteDataInfo != null && mNoteDataInfo.ntype != null && !mNoteDataInfo.ntype.isEmpty())
                    resId = R.layout.activity_preview_picture_weight;
            }
        }
        for (String name : templateNames) {
            if (name.isEmpty())
                continue;
            if (name.equals(mTemplateName)) {//风格的布局
                resId = R.layout.activity_preview_picture_weight;
            }
        }
        setContentView(resId);
        initView();
        // Measured after initView so layout_pic_share is bound; this is the target height for the
        // slide-up animation.
        shareHeight = CommUtils.getMeasureHeight(layout_pic_share);
        initListener();

        // tag picks which bottom bar shows; any other value, null included, leaves both bars as
        // the layout declares them.
        if ("pic_save".equals(tag)) {
            rl_share.setVisibility(View.GONE);
            rl_save.setVisibility(View.VISIBLE);
        } else if ("pic_share".equals(tag)) {
            rl_share.setVisibility(View.VISIBLE);
            rl_save.setVisibility(View.GONE);
        }
        // With no item or an empty template name nothing is loaded and the viewer stays blank.
        if (mDataInfo != null && !mTemplateName.isEmpty()) {
            if (mDataInfo.dataCategory.equals("1001")) {
                NoteDataInfo mNoteDataInfo = NoteManager.getNoteDataInfoById(mDataInfo.dataId);
                // If no note is found for the id, nothing is loaded.
                if (mNoteDataInfo != null) {
                    // A non-empty ntype other than "note" goes to the theme loader; for example
                    // ntype "note" or "" falls through to initShow. The content and font are
                    // stored for the load-finish listener, which runs only after the page has
                    // loaded.
                    if (mNoteDataInfo.ntype != null && !mNoteDataInfo.ntype.isEmpty()  && !mNoteDataInfo.ntype .equals("note")) {
                        JsonDataInfo jsonDataInfo = new JsonDataInfo();
                        jsonDataInfo.init(mNoteDataInfo);
                        initTheme(jsonDataInfo.ntype, jsonDataInfo.templateName);
                        mHtml=jsonDataInfo.dataContent;
                        mFontface = jsonDataInfo.fontName;
                        isTheme=true;
                    }else {
                        initShow();
                    }

                }
            } else if (mDataInfo.dataCategory.equals("1006")) {
                //收藏
                addCollections(collectionTemplateName);
            } else {
                //pic模板展示
                initShow();
            }
        }

    }


    //收藏获取数据
    private void addCollections(String collectionTemplateName) {
        // The viewer builds the page from the FavoriteInfo; the base URL is that template's folder
        // so its relative resources resolve.
        String doc = diary_preview_container.getCollectDoc(this, (FavoriteInfo) mDataInfo, collectionTemplateName);
        if (doc != null && !doc.isEmpty()) {
            diary_preview_container.loadDataWithBaseURL(
                    "file://"
                            + ResourceManager.COLLECTION_TEMPLATE_PATH + File.separator +
                            collectionTemplateName + File.separator,
                    doc, "text/html", "utf-8", null);
        } else {
            CommUtils.showToast("模板加载出错");
        }
    }

    //pic 模板加载
    private void initShow() {
        // Loads TEMPLATE_PATH/<mTemplateName>/index.html, injects the shared scripts, fonts and
        // styles, swaps the head style sheets for baseCss and indexCss, and hands the result to
        // the viewer.
        org.jsoup.nodes.Document newDoc = null;


        String tempPath = ResourceManager.TEMPLATE_PATH +
                File.separator + mTemplateName + File.separator + "index.html";
        File fileTemplate = new File(tempPath);
        //用户时间戳
        footerNewTemplateVersionScript = "\n<script type=\"text/javascript\">\nvar yinji_js_timestamp = \"" + mDataInfo.createTime + "\";\n" +
                "</script>\n" +
                "<script type=\"text/javascript\" " +
                "src=\"file://" + ResourceManager.SCRIPT_PATH + "/share_common_v1.js\"></script>\n";


        // On a parse failure newDoc stays null and the check below shows the error toast.
        try {
            newDoc = Jsoup.parse(fileTemplate, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (newDoc == null) {
            CommUtils.showToast("模板加载出错");
            return;
        }

        //插入jquery
        newDoc.body().prepend(jqueryScript);

        newDoc.body().prepend(jqueryCss);
        //添加 video_look js
        newDoc.body().append(whiteJsScript);
        //注入字体
        newDoc.body().prepend(fontTypeface);


        // Each prepend puts its tag first, so the body ends up starting bugPrePicScript,
        // fontTypeface, jqueryCss, jqueryScript, then the template content, then whiteJsScript and
        // footerPreScript.
        newDoc.body().prepend(bugPrePicScript);

        newDoc.body().append(footerPreScript);


        //用户时间戳
        if (footerNewTemplateVersionScript != null && !footerNewTemplateVersionScript.isEmpty()) {
            // Appended to the Document node rather than the body, so the timestamp variable and
            // share_common_v1.js come after the template's root element.
            newDoc.append(footerNewTemplateVersionScript);
        }

        //移除模板中的css文件
        Elements elements = newDoc.head().select("link");
        // Every link tag in the head is removed first, so only the two sheets appended next stay.
        for (Element element : elements) {
            element.remove();
        }
        //插入新css
        newDoc.head().append(baseCss);
        newDoc.head().append(indexCss);

        //如果是笔记
        if (mDataInfo instanceof NoteDataInfo) {
            // A note's own style markup goes last in the head, after baseCss and indexCss.
            String style = ((NoteDataInfo) mDataInfo).contentStyle;
            if (style != null && !style.isEmpty()) {
                newDoc.head().append(style);
            }
        }


        if (newDoc != null) {
            //web容器加载document文档
            ResourceManager.getInstance();
            // The base URL ends with a separator so relative paths such as style/index.css resolve
            // inside the template folder.
            diary_preview_container.loadDataWithBaseURL(
                    "file://" + ResourceManager.TEMPLATE_PATH + File.separator +
                            mTemplateName + File.separator,
                    newDoc.toString(), "text/html", "utf-8", null);
        } else {
            CommUtils.showToast("模板加载出错");
        }
    }

    /**
     * Builds paths from ntype and template name: baseTheme "a" with templateName "b" gives
     * THEME_PATH/a/b/, scripts THEME_PATH/a/b/js/browsedPage.js and THEME_PATH/a/theme.js. These
     * fields must be set before initloadUrl, which reads them; when index.html is absent only the
     * error toast shows.
     */
    private void initTheme(String baseTheme, String templateName) {
        baseTemplatePath = ResourceManager.THEME_PATH + File.separator +
                baseTheme + File.separator + templateName + File.separator;
        jsBasePath = baseTemplatePath + "js";
        jsBrowsedPagePath = "<script src=\"file://" + jsBasePath + "/browsedPage.js\"></script>\n";
        themeScript = "<script src=\"file://" +
                ResourceManager.THEME_PATH + File.separator + baseTheme + "/theme.js\"></script>\n";
        File file = new File(baseTemplatePath + "index.html");
        if (file.exists()) {
            initloadUrl(file);
        } else {
            CommUtils.showToast("模板加载出错");
        }
    }


    //模板路径
    private String baseTemplatePath;

    private void initloadUrl(File file) {

        // If parsing throws, loadDoc keeps its earlier value, null on first use, and nothing is
        // loaded and no toast shows.
        try {
            loadDoc = Jsoup.parse(file, "UTF-8", "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (loadDoc != null) {

            loadDoc.body().prepend(jqueryScript);

            loadDoc.body().prepend(themejqueryCss);
            loadDoc.body().append(newBrowsterScript);

            loadDoc.body().append(themeScript);

            //注入字体
            loadDoc.body().prepend(fontTypeface);
            loadDoc.body().append(jsBrowsedPagePath);

            loadDoc.body().prepend(bugPrePicScript);

            // After all steps the body order is bugPrePicScript, fontTypeface, themejqueryCss,
            // jqueryScript, template content, newBrowsterScript, themeScript, jsBrowsedPagePath,
            // footerPreScript.
            loadDoc.body().append(footerPreScript);


            diary_preview_container.loadDataWithBaseURL(
                    "file://" + baseTemplatePath,
                    loadDoc.toString(), "text/html", "utf-8", null);

        }
    }

    /*
    flag为0只保存，为1则分享，type为分享平台
     */
    public void loadImage(int flag, ShareContentUtils.ShareType type) {
        // A running capture is cancelled before a new one starts; type is null for plain saves.
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
        if (type == null) {
            mLoadImageTask = new LoadImageTask(flag);
        } else {
            mLoadImageTask = new LoadImageTask(flag, type);
        }
        mLoadImageTask.execute();
    }

    /**
     * 根据截图生成位图并保存
     */
    private void markPic(final int flag) {

        // Runs on the UI thread from onPostExecute. Height over width uses integer division: width
        // 1080 with height 21600 gives 20 and passes, height 22680 gives 21 and is refused with a
        // toast. An OutOfMemoryError while allocating gives the same toast.
        try {
            if (snapShot != null) {
                int w = snapShot.getWidth();
                int h = snapShot.getHeight();

                if (h / w > 20) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PreviewPictureActivity.this,
                                    "图片太大,无法生成", Toast.LENGTH_SHORT).show();
                            if (mTaskDialog != null && mTaskDialog.isShowing())
                                mTaskDialog.dismiss();
                        }
                    });
                    return;
                }
                // RGB_565 uses two bytes per pixel, so 1080×21600 needs about 46.7 MB.
                picBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

            }
        } catch (OutOfMemoryError e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PreviewPictureActivity.this, "图片太大,无法生成", Toast.LENGTH_SHORT).show();
                    if (mTaskDialog != null && mTaskDialog.isShowing())
                        mTaskDialog.dismiss();
                }
            });
            e.printStackTrace();
            return;
        }

        // If snapShot is null no new bitmap is made here and picBitmap keeps any earlier value.
        if (picBitmap != null) savePic(flag);
        diary_preview_container.setDrawingCacheEnabled(false);
    }

    /**
     * Only the wait runs off the UI thread; the dialog, the capture, bitmap creation, saving and
     * sharing all happen on the UI thread.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Void> {
        int flag = -1;
        ShareContentUtils.ShareType type;

        public LoadImageTask(int flag) {
            this.flag = flag;
        }

        public LoadImageTask(int flag, ShareContentUtils.ShareType type) {
            this.flag = flag;
            this.type = type;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Waits 500 ms, then posts the capture to the UI thread instead of calling the viewer
            // from this background thread.
            SystemClock.sleep(500);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snapShot = diary_preview_container.capturePicture();
                }
            });

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so it stays until onPostExecute or markPic's error paths dismiss it.
            mTaskDialog = new ProgressDialog(PreviewPictureActivity.this);
            mTaskDialog.setCancelable(false);
            mTaskDialog.setMessage("图片生成中...");
            mTaskDialog.show();
            diary_preview_container.setDrawingCacheEnabled(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            markPic(flag);
            // Sharing happens only for flag 1 and only when a bitmap exists; markPic has already
            // called savePic, which sets path.
            if (picBitmap != null) {
                if (flag == 1) {//分享
                    sharePicPlatform(type);
                }
            }
            mTaskDialog.dismiss();
        }
    }

    private void initData() {
        // Both extras come from the starting intent; the template name is read separately in
        // onCreate.
        mDataInfo = (BaseDataInfo) getIntent().getSerializableExtra("shareDataInfo");
        tag = getIntent().getStringExtra("tag");
    }

    private void initView() {
        rl_share = (RelativeLayout) findViewById(R.id.rl_share);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save);
        diary_save_pic = (TextView) findViewById(R.id.diary_save_pic);
        diary_share_pic = (TextView) findViewById(R.id.diary_share_pic);
        diary_preview_container = (DiaryViewer) findViewById(R.id.diary_preview_container);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        go_to_weixin = (TextView) findViewById(R.id.go_to_weixin);
        go_to_pengyouquan = (TextView) findViewById(R.id.go_to_pengyouquan);
        go_to_sina = (TextView) findViewById(R.id.go_to_sina);
        go_to_qq = (TextView) findViewById(R.id.go_to_qq);
        go_to_qqzone = (TextView) findViewById(R.id.go_to_qqzone);
        layout_pic_share = (LinearLayout) findViewById(R.id.layout_pic_share);
        tv_share_cancel = (TextView) findViewById(R.id.tv_share_cancel);
        view_bg = findViewById(R.id.view_bg);
    }


    private void initListener() {
        diary_save_pic.setOnClickListener(this);
        go_to_weixin.setOnClickListener(this);
        go_to_pengyouquan.setOnClickListener(this);
        go_to_sina.setOnClickListener(this);
        go_to_qq.setOnClickListener(this);
        go_to_qqzone.setOnClickListener(this);
        tv_share_cancel.setOnClickListener(this);
        diary_share_pic.setOnClickListener(this);
        view_bg.setOnClickListener(this);
        diary_preview_container.setLoadFinishListener(new DiaryViewer.LoadFinishListener() {
            @Override
            public void loadFinish() {
                // The theme page gets the stored theme HTML through cj_editor.init; every other
                // page gets the item's content through zss_editor.setHTML, plus a font only when
                // the item is a note.
                if(isTheme) {
                    String html = CommUtils.formatThemeHtml(mHtml);
                    diary_preview_container.loadUrl("javascript:cj_editor.init('" + html + "','android')");
                    //字体设置
                    diary_preview_container.loadUrl("javascript:zss_editor.setFontFaMily('" + escapeJsString(mFontface) + "')");
                }else {
                    String html = CommUtils.formatHtml(mDataInfo.dataContent);
                    diary_preview_container.loadUrl("javascript:zss_editor.setHTML('" + html + "')");

                    if (mDataInfo instanceof NoteDataInfo) {
                        //字体设置
                        diary_preview_container.loadUrl("javascript:zss_editor.setFontFaMily('" + escapeJsString(((NoteDataInfo) mDataInfo).fontName) + "')");
                    }
                }
            }
        });
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.go_to_weixin) {
            sharePic(ShareContentUtils.ShareType.WEIX);
        } else if (id == R.id.go_to_pengyouquan) {
            sharePic(ShareContentUtils.ShareType.FRIEND);
        } else if (id == R.id.go_to_sina) {
            sharePic(ShareContentUtils.ShareType.SINA);
        } else if (id == R.id.go_to_qq) {
            sharePic(ShareContentUtils.ShareType.QQ);
        } else if (id == R.id.go_to_qqzone) {
            sharePic(ShareContentUtils.ShareType.QZONE);
        } else if (id == R.id.diary_save_pic) {
            // With a bitmap already made, the file is rewritten and the save logged at once;
            // otherwise a capture starts and that path writes no log entry.
            if (picBitmap != null) {
                savePic(0);
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToLocal");
            } else {
                loadImage(0, null);
            }
        } else if (id == R.id.diary_share_pic) {
            // The share button and the cancel and backdrop clicks only slide the panel; the
            // platform buttons go through sharePic.
            selectShare(true);
        } else if (id == R.id.tv_share_cancel) {
            selectShare(false);
        } else if (id == R.id.view_bg) {
            selectShare(false);
        }
    }

    private void selectShare(boolean isUp) {
        // The backdrop appears or hides at once, while the panel height animates over 300 ms.
        if (isUp) {
            animator = ValueAnimator.ofInt(0, shareHeight);
            view_bg.setVisibility(View.VISIBLE);

        } else {
            animator = ValueAnimator.ofInt(shareHeight, 0);
            view_bg.setVisibility(View.GONE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animator.getAnimatedValue();
                // Changing the layout height needs requestLayout for the new value to take effect
                // on each frame.
                layout_pic_share.getLayoutParams().height = currentValue;
                layout_pic_share.requestLayout();
            }
        });

        animator.setDuration(300);
        animator.start();

    }

    /**
     * 分享图片
     *
     * @param type
     */
    private void sharePic(ShareContentUtils.ShareType type) {

        // The panel closes before the network check, so it also closes when sharing is refused.
        selectShare(false);

        if (!CommUtils.hasInternet()) {
            CommUtils.showToast("分享需要联网");
            return;
        }

        // With a bitmap already present, sharing uses the existing path; otherwise a capture with
        // flag 1 saves first and then shares.
        if (picBitmap != null) {
            sharePicPlatform(type);
        } else {
            loadImage(1, type);
        }
    }

    private void savePic(int flag) {
        // The snapshot is drawn again each call, so picBitmap must be non-null and sized from
        // snapShot by markPic.
        Canvas canvas = new Canvas(picBitmap);
        snapShot.draw(canvas);

        if (CommUtils.hasSDCard()) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            // Without external storage nothing is written and path keeps its earlier value.
            String fileName = sdCardDir.getAbsolutePath() + File.separator + "YinJiNote";
            File file = new File(fileName + File.separator);
            if (!file.exists()) {
                file.mkdirs();
            }
            // One file per item id, so saving the same item again replaces the earlier image.
            File f = new File(file, "yinji_" + mDataInfo.dataId + ".jpg");
            path = f.getAbsolutePath();
            try {
                if (f.exists()) {
                    f.delete();
                }
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream out;
            try {
                out = new FileOutputStream(f);
                // JPEG at quality 100; only a plain save (flag 0) shows the path and asks for a
                // media scan.
                picBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                if (flag == 0) {
                    CommUtils.showToast("路径保存为：" + path);
                    fileScan(path);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    * 通知更新媒体库
    * */
    public void fileScan(String file) {
        Uri data = Uri.parse("file://" + file);
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    /**
     * 分享本地图片到平台
     */
    private void sharePicPlatform(ShareContentUtils.ShareType type) {
        // Each case writes a log entry and then shares; the SINA case passes the item itself,
        // while the other cases pass the saved path.
        switch (type) {
            case WEIX:
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToWeixin");
                ShareContentUtils.sharePictoFriend(PreviewPictureActivity.this, true, path);
                break;
            case FRIEND:
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToTimeline");
                ShareContentUtils.sharePictoFriend(PreviewPictureActivity.this, false, path);
                break;
            case SINA:
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToWeibo");
                ShareContentUtils.shareContentToSINA(PreviewPictureActivity.this, mDataInfo, "from_pic");
                break;
            case QQ:
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToQQ");
                ShareContentUtils.shareFileImageToQQ(PreviewPictureActivity.this, path);
                break;
            case QZONE:
                LocalLogManager.getInstance().doLogShareMail(UserManager.getInstance().getUserInfo().loginname, mDataInfo.dataId, "PicToQZone");
                ShareContentUtils.shareImageToQZone(PreviewPictureActivity.this, path);
                break;
        }
    }

    //系统分享
    public void shareSingleImage(String imagePath) {
        Uri imageUri = Uri.fromFile(new File(imagePath));

        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        shareIntent.setType("image/*");

        startActivity(Intent.createChooser(shareIntent, "分享到"));

    }

}
