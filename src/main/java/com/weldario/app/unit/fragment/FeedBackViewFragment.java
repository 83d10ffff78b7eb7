/*
 * Shows one feedback or system-message note inside a DiaryViewer web view and plays its voice
 * clips. Each resume reads the "dataInfo" and "tag" extras from the host activity and asks
 * NoteManager to load the note in the background. On success it posts NOTE_INIT_OK to the main
 * handler, which runs initView. A "system" note is loaded as raw HTML, while a "feedback" note is
 * merged by addTemplate into a local HTML template using jsoup. The page calls back through the
 * "playAudio" and "stopAudio" JavaScript objects, which drive one shared MediaPlayer whose
 * completion listener calls zss_editor.stopvideo() in the page.
 */
package com.weldario.app.unit.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.FeedBackAddActivity;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.DataInfo;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FeedBackViewFragment extends BaseFragment implements View.OnClickListener {

    private Activity activity;

    /**
     * Message code that ties the success callback in initData to the switch in
     * processMainHandleMessage, which then runs initView.
     */
    private static final int NOTE_INIT_OK = 33;

    private ImageView iv_back;
    private TextView feedback_add;
    private DiaryViewer feedback_container;
    private String mTag;

    private DataInfo info;

    /**
     * Ends with a separator so "index.html" can be appended directly, and it also serves as the
     * base URL for relative resources in the template.
     */
    private String templatePath = ResourceManager.TEMPLATE_PATH + File.separator + "TheWhite" + File.separator;

    private Dialog dialog;
    //分割线
    private View view_divider;
    private String whiteJsScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/video_look.js\"></script>\n";
    /**
     * Besides loading jQuery, it defines the page-global JS variable img_play_audio holding the
     * play-icon file URL.
     */
    private String jqueryScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js\"></script>\n" +
            "<script>var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH + "\";</script>\n";

    private String jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_CSS_PATH + "\">\n";

    private PopupWindow pop;

    private AlertDialog processbar;
    // 播放录音对象
    private MediaPlayer mediaPlayer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public void onSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_feed_back_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        feedback_container = (DiaryViewer) view.findViewById(R.id.feedback_container);
        feedback_container.setDrawingCacheEnabled(false);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        view_divider = view.findViewById(R.id.view_divider);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setText(R.string.feedback);

        initListener();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from FeedBackAddActivity reloads the note and
        // rebuilds the page.
        initData();
    }

    @Override
    public void onDestroy() {
        // Not set to null: a note load still queued may set its listener afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void refresh() {

    }

    private void initData() {
        info = (DataInfo) activity.getIntent().getSerializableExtra("dataInfo");
        mTag = activity.getIntent().getStringExtra("tag");

        // The player is reused across resumes so the page's audio calls always reach a single
        // instance; only its completion listener is set again.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // Success only posts a message, so initView runs from processMainHandleMessage rather than
        // inside this callback.
        NoteManager.asyncGetNoteInfo(info, new ICallBack() {
            @Override
            public void onSuccess(Object... msg) {
                // 加载成功
                sendMainHandlerMessage(NOTE_INIT_OK, null);
            }

            @Override
            public void onFailed(Object... msg) {
                // 加载失败
                CommUtils.showToast("反馈加载失败，请重试");
            }
        });

        // Must come after the player is created above, because it sets a listener on mediaPlayer.
        initAudioListener();

    }


    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);

        switch (msg.what) {
            case NOTE_INIT_OK:

                initView();

                break;

        }
    }


    @Override
    public void onClick(View view) {
        int clickId = view.getId();
        if (clickId == R.id.iv_back) {
            activity.onBackPressed();
        } else if (clickId == R.id.feedback_add) {// 添加新的反馈
            Intent intent = new Intent(activity, FeedBackAddActivity.class);
            activity.startActivity(intent);
        }
    }

    private void initView() {
        String result = info.fullContent;

        // mTag must be non-null. Any value other than "system" or "feedback" leaves the web view
        // without content.
        if (!mTag.isEmpty() && mTag.equals("system")) {
            // 系统消息传递进来的值 当这个值等于system时显示
            // 不显示分割线
            view_divider.setVisibility(View.GONE);
            // On a load error it shows a toast and loads the same raw HTML again with no base URL.
            feedback_container.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Toast.makeText(activity, "需要网络君才能使用哦", Toast.LENGTH_SHORT).show();
                    feedback_container.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
                }
            });
            feedback_container.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);

        } else if (!mTag.isEmpty() && mTag.equals("feedback")) {
            // 反馈传递的值 当这个值等于feedback时显示

            String finalResult = addTemplate();

            // An empty string from addTemplate means the template was missing or unreadable, so
            // the raw note HTML is shown instead.
            if (finalResult.isEmpty()) {
                feedback_container.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
            } else {
                // With the template folder as base URL, relative paths inside index.html resolve
                // against that folder.
                feedback_container.loadDataWithBaseURL("file://" + templatePath, finalResult, "text/html", "utf-8", null);
            }
        }
    }

    private String addTemplate() {
        String result = info.fullContent;

        // Null content becomes empty so that Jsoup.parse below always gets a string.
        if (result == null) {
            result = "";
        }

        Document newDoc = null;

        String finalResult;

        File indexFile = new File(templatePath + "index.html");

        // With no template on disk, it asks ResourceManager to fetch index.html and returns ""
        // this time. A later resume can use the template once the file exists.
        if (!indexFile.exists()) {
            ArrayList<String> loadFileList = new ArrayList<>();
            loadFileList.add("file://" + templatePath + "index.html");
            ResourceManager.getInstance().checkLoadFileList(loadFileList);
            finalResult = "";
        } else {
            // 读取模板文件
            try {
                // On IOException newDoc stays null, and the check below falls back to "".
                newDoc = Jsoup.parse(indexFile, "UTF-8", "");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 解析内容
            Document oriDoc = Jsoup.parse(result);

            if (newDoc == null) {
                // 显示原来的内容
                finalResult = "";
            } else {
                // 获取节点元素
                Element div = newDoc.getElementById("template_content");
                Element year = newDoc.getElementById("template_year");
                Element month_date = newDoc.getElementById("template_month_day");
                Element weeks = newDoc.getElementById("template_n_month_day");
                Element week = newDoc.getElementById("template_week");
                Element time = newDoc.getElementById("template_hour_minute");

                // The formatted time is split on the space into the date and "HH:mm", and the date
                // is then split on "/" into year, month and day.
                String year_date_time = CommUtils.paserTimeToYMD(info.createTime, "yyyy/MM/dd HH:mm");
                String year_date = year_date_time.split(" ")[0];
                String time_s = year_date_time.split(" ")[1];
                String[] arr = year_date.split("/");
                String Year = arr[0];
                String Month = arr[1];
                String Day = arr[2];
                String Week = CommUtils.getWeekOfDate(info.createTime);

                // 获得要显示的日记内容
                Document body = Jsoup.parseBodyFragment(oriDoc.body().toString());

                // 为内容里面的img添加点击事件
                for (Element bd : body.getElementsByTag("img")) {
                    if (!bd.attr("audiosrc").isEmpty()) {
                        bd.attr("class", "play_audio");
                        if (!bd.attr("onclick").isEmpty()) {
                            bd.attr("src", "file://" + ResourceManager.WEB_PLAY_AUDIO_PATH);
                            bd.removeAttr("onclick");
                        }
                    } else {
                        String img = bd.attr("src");
                        img = img.replace("file://", "");
                        File file = new File(img);
                        if (file.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(img);
                            if (bitmap != null) {
                                if (bitmap.getHeight() < 50 || bitmap.getWidth() < 50) {
                                    bd.attr("class", "imgT");
                                } else {
                                    bd.wrap("<a href=\"file://" + img + "\" data-lightbox=\"example-set\"></a>");
                                }
                            }
                        }
                    }
                }

                // 去除内容中所有的字体大小属性
                for (Element bd : body.getElementsByTag("font")) {
                    String font_tag = bd.attr("style");
                    // Only the exact style string "font-size:18px" is removed; any other style
                    // stays.
                    if (!font_tag.isEmpty() && font_tag.equals("font-size:18px")) {
                        bd.removeAttr("style");
                    }
                }

                // If the template has no element with id template_content, jsoup returns null and
                // this line throws.
                div.html(body.toString());

                // 解析字体
                Element headElement = newDoc.head();
                // fontName must be non-null. Empty or "def" keeps the template font; any other
                // name adds an @font-face from FONT_PATH/<name>.ttf and applies it to div.box
                // div.mess div.text.
                String fontName = info.metaDataNewNoteInfo.fontName;
                if (!fontName.isEmpty()) {
                    if (!fontName.equals("def")) {
                        headElement.append("<style type=\"text/css\">\n" +
                                "@font-face {font-family: '" + fontName + "';" +
                                "src: url('file://" + ResourceManager.FONT_PATH + File.separator + fontName + ".ttf');" +
                                "font-weight: normal;" +
                                "font-style: normal;" +
                                "}\n" +
                                "div.box div.mess div.text {" +
                                "font-family: '" + fontName + "';" +
                                "}\n" +
                                "</style>\n");
                    }
                }

                // 将jqueryCss加进body的第一变
                newDoc.body().prepend(jqueryScript);
                // Each prepend goes before the previous one, so the body starts with the CSS link,
                // then the jQuery scripts, then the template content.
                newDoc.body().prepend(jqueryCss);

                // 将白色视频播放的底部js加入body的尾部
                newDoc.body().append(whiteJsScript);
                // whiteJsScript was appended after all content, so it sits last in the body.
                finalResult = newDoc.toString();
            }
        }

        return finalResult;
    }

    private void initAudioListener() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 停止图片播放
                feedback_container.loadUrl("javascript:zss_editor.stopvideo()");
            }
        });
    }


    private void initListener() {
        iv_back.setOnClickListener(this);
        // 播放语音
        feedback_container.addJavascriptInterface(new PlayAudio(), "playAudio");
        // 停止语音
        feedback_container.addJavascriptInterface(new StopAudio(), "stopAudio");
    }

    class PlayAudio {

        @JavascriptInterface
        public void playAudio(String src) {
            // 播放音频
            String s = src.replace("file://", "");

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

    class StopAudio {
        @JavascriptInterface
        public void stopAudio() {
            CommLog.e("aaa", "停止播放");
            try {
                // Pauses rather than stops, and the next playAudio resets the player anyway.
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
