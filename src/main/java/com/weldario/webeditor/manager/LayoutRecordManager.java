/*
 * Drives the editor's press-to-talk panel. Holding the mic image vibrates, waits 250 ms, then
 * starts the speech plugin writing to a new timestamped .wav file; releasing stops it.
 * MyRecognizerListener gathers the plugin's JSON results through parseJson and, on the last one,
 * inserts a voice item into the page through HtmlManager. The flags isRecord and isTranslate pick
 * what is inserted: the audio file only, the text only, or both. isDismiss is shared by the error
 * callback and the touch handler so that new presses can be blocked for a moment.
 */
package com.weldario.webeditor.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.weldario.mark.common.plugin.PluginManager;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.VoiceBean;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.mark.pluginlib.PluginSpeechListener;
import com.weldario.webeditor.R;
import com.weldario.webeditor.utils.EditorUtils;
import com.weldario.webeditor.view.DiaryWriteViewer;
import com.weldario.webeditor.view.WaterWaveView;
import com.google.gson.Gson;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class LayoutRecordManager {
    private Activity mActivity;
    private LayoutInflater mInflater;
    private View layout_record;
    private HtmlManager htmlManager;
    private WaterWaveView waterview;
    private TextView tv_record_tip;
    private LinearLayout ll_record_text;
    private DiaryWriteViewer diaryWriteViewer;
    private ImageView iv_record, iv_text, iv_yuyin;
    private String voicePathName;
    /**
     * Cleared by onError on code 10118 and set back by its one-second timer; while it is false,
     * ACTION_DOWN on the mic is ignored.
     */
    private boolean isDismiss = true;//是否可以响应按下说话
    private ImageButton rb_record, rb_board;
    private PluginSpeech pluginSpeech;
    private LayoutManager layoutManager;
    /**
     * isRecord keeps the audio file in the inserted item and isTranslate keeps the recognised
     * text; the toggles in initListener refuse to turn one off while the other is already off.
     */
    private boolean isRecord = true;
    private boolean isTranslate = true;
    private Vibrator vibrator;

    /**
     * Copies shared views and managers from LayoutManager, so those fields must already be set
     * there; the layout is inflated and listeners attached right away.
     */
    LayoutRecordManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        this.mActivity = layoutManager.mActivity;
        this.mInflater = layoutManager.mInflater;
        this.htmlManager = layoutManager.htmlManager;
        this.rb_record = layoutManager.rb_record;
        this.diaryWriteViewer = layoutManager.diaryWriteViewer;
        this.rb_board = layoutManager.rb_board;
        vibrator = (Vibrator) mActivity.getSystemService(Service.VIBRATOR_SERVICE);
        initRecord();
        initListener();
    }

    private void initRecord() {
        // Inflated without a parent; setOnRecordClick later hands this view to
        // LayoutManager.showLayout.
        layout_record = mInflater.inflate(R.layout.layout_record, null);
        iv_record = (ImageView) layout_record.findViewById(R.id.iv_record);
        tv_record_tip = (TextView) layout_record.findViewById(R.id.tv_record_tip);
        waterview = (WaterWaveView) layout_record.findViewById(R.id.waterview);
        ll_record_text = (LinearLayout) layout_record.findViewById(R.id.ll_record_text);
        iv_text = (ImageView) layout_record.findViewById(R.id.iv_text);
        iv_yuyin = (ImageView) layout_record.findViewById(R.id.iv_yuyin);
    }

    private void initListener() {
        iv_record.setOnTouchListener(new MyMicOnTouchListener());
        iv_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A toggle only happens while the other option is on. E.g. with both true, a click
                // here sets isTranslate false; a click on iv_yuyin then finds isTranslate false
                // and only shows the toast, so recording stays on.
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
     * Forces text-only mode: audio is dropped from inserted items, the audio toggle stops reacting
     * and the option row is hidden. With isRecord now false, iv_text clicks only show the toast,
     * so isTranslate keeps whatever value it had.
     */
    public void setOnlyText() {
        isRecord = false;
        iv_yuyin.setImageResource(R.mipmap.icon_record_unselect);
        iv_yuyin.setClickable(false);
        ll_record_text.setVisibility(View.GONE);
    }

    public void setPluginSpeech(PluginSpeech pluginSpeech) {
        this.pluginSpeech = pluginSpeech;
    }

    /**
     * Branches on rb_record's tag: with no tag, other panels are hidden and the record layout is
     * shown with the activated icon; with a tag, it switches to the keyboard state and either
     * reopens the soft keyboard on the editor, if the web view had focus, or hides the bottom
     * area.
     */
    public void setOnRecordClick() {
        if (rb_record.getTag() == null) {
            layoutManager.hideOthers(rb_record);
            layoutManager.showLayout(rb_record, layout_record, R.mipmap.btn_tape_activation);
        } else {
            layoutManager.hideOthersSaveKeyboard(rb_board);
            if (LayoutManager.webIsFocus) {
                EditorUtils.showKeyBoard(diaryWriteViewer);
            } else {
                layoutManager.hideBottom();
            }
        }
    }

    /**
     * 开始听写
     */
    private void listen() {
        // Nothing starts until setPluginSpeech has supplied a plugin, and the wave animation and
        // tip change only in that case. voicePathName must be set before this call, as the touch
        // handler does, and the current internet state is passed to the plugin.
        MyRecognizerListener mRecoListener = new MyRecognizerListener();// 语音识别回调

        if (pluginSpeech != null) {
            waterview.setStart(true);
            tv_record_tip.setText("正在倾听");
            pluginSpeech.startListening(mActivity, mRecoListener, voicePathName, CommUtils.hasInternet());
        }
    }

    // 当前状态下不能联网的情况
    private void onErrorChangeNetStaus(String staus) {
        tv_record_tip.setText("按住说话");
        if (isTranslate && !isRecord) {
            ToastUtil.makeText(mActivity, "当前网络不佳,不能转换成文字");
        } else if (!isTranslate && isRecord) {
            htmlManager.insertVoiceIcon("file://" + voicePathName, "");
        } else {
            ToastUtil.makeText(mActivity, staus);
            htmlManager.insertVoiceIcon("file://" + voicePathName, "");
        }
    }

    // 录音监听
    class MyRecognizerListener implements PluginSpeechListener {

        /**
         * Collects partial results until isLast; it is created lazily and replaced after each
         * final result, so the next utterance starts empty.
         */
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
        public void onResult(String result, boolean isLast) {
            CommLog.e("onResult", "onResult");
            if (sb == null) {
                sb = new StringBuilder();
            }
            // 进行语音转写
            String word = parseJson(result);
            sb.append(word);
            // On the last chunk the mode decides the inserted item: text-only passes an empty
            // path, audio-only passes empty text, and both passes the file URL with the joined
            // text.
            if (isLast) {
                CommLog.e("onResult", sb.toString());
                if (isTranslate && !isRecord) {
                    htmlManager.insertVoiceIcon("", sb.toString());
                } else if (!isTranslate && isRecord) {
                    htmlManager.insertVoiceIcon("file://" + voicePathName, "");
                } else {
                    htmlManager.insertVoiceIcon("file://" + voicePathName, sb.toString());
                }
                tv_record_tip.setText("按住说话");
                sb = new StringBuilder();
            }
        }

        @Override
        public void onError(int errorCode) {
            CommLog.e("onError", "onError");
            // 20002 and 10114 take the fallback with their own message; 10118 also blocks new
            // presses until the timer below runs.
            switch (errorCode) {
                case 20006://录音权限被禁用
                    CommUtils.showToast("请去安全中心权限管理中打开语音权限");
                    break;
                case 20002:
                    String str2 = "当前网络状态不佳，仅保留录音功能";
                    onErrorChangeNetStaus(str2);
                    break;
                case 10114:
                    String str = "当前无网络状态，仅保留录音功能";
                    onErrorChangeNetStaus(str);
                    break;
                case 10118:
                    // 没有任何有效语音输入时的错误代码为10118
                    isDismiss = false;
                    tv_record_tip.setText("没有听到声音哦!");
                    break;
                default:
                    break;
            }

            // Runs for every error code: one second later, on the UI thread, press-to-talk is
            // enabled again and the tip is reset.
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
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            CommLog.d("onEvent", "onEvent");
        }
    }

    /**
     * Joins the first candidate word of each ws segment in order; e.g. segments whose first
     * candidates are "he" and "llo" give "hello".
     */
    public String parseJson(String source) {
        Gson gson = new Gson();
        VoiceBean voiceBean = gson.fromJson(source, VoiceBean.class);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < voiceBean.ws.size(); i++) {
            String word = voiceBean.ws.get(i).cw.get(0).w;
            sb.append(word);
        }
        return sb.toString();
    }

    private class MyMicOnTouchListener implements View.OnTouchListener {
        /**
         * sdCardExist is read on ACTION_UP to decide whether stopListening is called; flag marks a
         * press that is still held, and timer is the pending 250 ms start.
         */
        boolean sdCardExist;
        Timer timer;
        Boolean flag = false;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean state = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CommLog.e("tag", "按下了！！！！！！！！！");

                    // Returning false here leaves the DOWN event unconsumed, so the rest of this
                    // gesture is not delivered to the listener.
                    if (isDismiss) {
                        flag = true;
                    } else {
                        return state;
                    }

                    sdCardExist = CommUtils.hasSDCard();

                    if (!sdCardExist) {
                        Toast.makeText(mActivity, "请插入SD卡！", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The pattern waits 250 ms and then vibrates for 50 ms; repeat index -1 plays
                    // it once.
                    long[] pattern = {250, 50};   // 延时 振动
                    vibrator.vibrate(pattern, -1);

                    timer = new Timer();
                    // Listening starts only if the finger is still down after 250 ms. ACTION_UP
                    // clears flag and cancels the timer, so a shorter tap records nothing. Each
                    // press gets a new file named by the current time in milliseconds.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag) {
                                        voicePathName = ResourceManager.FILES_ABSOLUTE_PATH + File.separator + System.currentTimeMillis() + ".wav";

                                        listen();
                                        flag = false;
                                    }
                                }
                            });

                        }
                    }, 250);
                    break;
                case MotionEvent.ACTION_UP:
                    CommLog.e("tag", "抬起了！！！！！！！！！");

                    String phoneInfo = PluginManager.getPhoneCPU();
                    waterview.setStart(false);
                    waterview.resetWave();
                    // Builds the expected plugin file path from the CPU string and the plugin
                    // suffix under the app's plugin_opt directory; if the file is absent, only a
                    // toast is shown and the release is still handled.
                    String apkDexPath = mActivity.getDir("plugin_opt", 0).getAbsolutePath() + File.separator + phoneInfo + PluginManager.PLUGIN_LAST_NAME;
                    File file = new File(apkDexPath);
                    if (!file.exists()) {
                        CommUtils.showToast("请去插件管理中加载语音插件");
                    }

                    if (flag) {

                    }

                    if (timer != null) {
                        timer.cancel();
                    }
                    flag = false;
                    vibrator.cancel();
                    // stopListening is called only when the press passed the SD card check and a
                    // plugin is set.
                    if (sdCardExist && pluginSpeech != null) {

                        pluginSpeech.stopListening();
                    }
                    break;
                default:
                    break;

            }
            // Consuming every handled event keeps the following events of the gesture, including
            // ACTION_UP, coming to this listener.
            return true;
        }
    }
}
