/*
 * Hosts a rich-text feedback editor in a web view and submits its content as a feedback record.
 * Pressing save asks the editor manager for HTML. HTML that page scripts pass to the injected
 * showSource bridge is checked by checkHtml, may first go through a contact dialog for users not
 * logged in, and is then posted as GET_HTML_FINSH to processMainHandleMessage, which calls
 * saveFeedback. saveFeedback fills the shared dataInfo record, hands it to FeedbackManager and
 * posts SUBMIT_SUCCESS, which replaces the loading dialog with a thank-you dialog that finishes
 * the activity. If the voice plugin is still downloading when the view is built, a receiver waits
 * for its load broadcast before voice input is wired in.
 */
package com.weldario.app.unit.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.FeedBackAddActivity;
import com.weldario.webeditor.view.MyDialog;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.plugin.DownLoadPlugin;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.FeedbackManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.mark.pluginlib.PluginSpeech;
import com.weldario.webeditor.manager.EditorManager;
import com.weldario.webeditor.toolbar.HorizontalYJToolbar;
import com.weldario.webeditor.view.DiaryWriteViewer;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 反馈界面
 */

public class FeedBackAddFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Message codes switched on in processMainHandleMessage: SUBMIT_FAILED only closes the loading
     * dialog, while SUBMIT_SUCCESS closes it and opens the thank-you dialog.
     */
    private static final int SUBMIT_FAILED = 88;
    private static final int SUBMIT_SUCCESS = 89;
    /**
     * Carries the accepted HTML string in msg.obj to saveFeedback; it is posted either directly
     * from showSource or from the contact dialog's confirm button.
     */
    public static final int GET_HTML_FINSH = 10012;
    private FeedBackAddActivity activity;
    private PluginReceiver receiver;
    private TextView tv_save;
    public DiaryWriteViewer dwv_diary_view;
    public TextView tv_no_height_tip;
    private HorizontalYJToolbar yj_web_toolbar;
    private LinearLayout view_bottom;

    public EditorManager editorManager;

    public PluginSpeech pluginSpeech;
    /*退出选中按钮*/
    private ImageView iv_back;
    private MaterialDialog mDialog;

    private LinearLayout toolbar_container;
    /**
     * One record is reused across submits: checkHtml sets its description, and saveFeedback sets
     * its font, content and file list, so values from an earlier attempt stay unless they are
     * overwritten.
     */
    private NoteDataInfo dataInfo = new NoteDataInfo();
    /**
     * Set by the contact dialog's confirm button and kept for later saves; when non-empty,
     * saveFeedback appends it as a footer to the submitted HTML.
     */
    private String contact;
    private String template = "TheClassic";

    /**
     * Guards unRegisterReceiver, so a second unregister call is a no-op instead of an error from
     * the platform.
     */
    private boolean isReceiverRegisted=false;

    private ProgressDialog mTaskDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a FeedBackAddActivity, or the cast fails; mCurrentTheme and the
        // broadcast registration both go through this reference.
        activity = (FeedBackAddActivity) getActivity();
    }

    @Override
    public void onSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_feed_back_add, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        tv_save = (TextView) view.findViewById(R.id.tv_save);
        view_bottom=(LinearLayout)view.findViewById(R.id.view_bottom);
        toolbar_container=(LinearLayout)view.findViewById(R.id.toolbar_container);
        dwv_diary_view=(DiaryWriteViewer)view.findViewById(R.id.dwv_diary_view);
        yj_web_toolbar = (HorizontalYJToolbar)view.findViewById(R.id.yj_web_toolbar);
        tv_no_height_tip = (TextView) view.findViewById(R.id.tv_no_height_tip);

        /*向webview的js文件注入对象*/
        dwv_diary_view.addJavascriptInterface(new InJavaScriptLocalObj(), "getHtml");
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        // The editor manager has to exist before initToolbar registers the toolbar and before
        // initVoice hands it the speech plugin, so this call comes first.
        initEditorManager();
        initToolbar();

        // While the voice plugin is still downloading, voice setup is deferred: a receiver and a
        // non-cancelable progress dialog wait until PluginReceiver sees the load broadcast.
        if(DownLoadPlugin.isDownloading){
            registerReceiver();
            //显示下载弹窗
            showLoadPluginDialog();
        }else{
            initVoice();
        }
    }

    private void initEditorManager() {
        editorManager = new EditorManager(activity,view_bottom,dwv_diary_view,null,null,null,toolbar_container,tv_no_height_tip,-1L,false,null,null);
        editorManager.setThemeValue(activity.mCurrentTheme);
        editorManager.loadWriteTemplate(template);
    }

    private void registerReceiver(){
        receiver=new PluginReceiver();
        // Only broadcasts with this action reach PluginReceiver.
        IntentFilter intentFilter=new IntentFilter("com.weldario.mark.app.VOICE_PLUGIN");
        activity.registerReceiver(receiver,intentFilter);
        isReceiverRegisted=true;
    }

    public void unRegisterReceiver(){
        if(receiver!=null && isReceiverRegisted){
            activity.unregisterReceiver(receiver);
            isReceiverRegisted=false;
        }
    }

    private void showLoadPluginDialog() {

        mTaskDialog = new ProgressDialog(activity);
        // Back cannot close this dialog; it is closed only by dismissLoadPluginDialog.
        mTaskDialog.setCancelable(false);
        mTaskDialog.setMessage("语音控件初始化中...");
        mTaskDialog.show();

    }

    private void dismissLoadPluginDialog() {

        if (mTaskDialog!=null && mTaskDialog.isShowing()){
            mTaskDialog.dismiss();
        }
    }

    private void initVoice() {
        PluginResource pluginResource=PluginResource.getInstance();
        pluginSpeech=pluginResource.getPluginSpeech();
        // Needs editorManager already built, since the speech plugin is handed to its record
        // layout manager.
        editorManager.layoutRecordManager.setPluginSpeech(pluginSpeech);
    }




    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /*初始化数据*/
    private void initData() {
    }

    @Override
    public void onClick(View v) {
        // Back defers to the activity; save starts the submit flow by asking the editor for its
        // HTML.
        int i = v.getId();
        if (i == R.id.iv_back) {
            activity.onBackPressed();
        } else if (i == R.id.tv_save) {
            /*获取网页内容*/
            editorManager.getHtml();
        }
    }

    private void initToolbar() {
        // The toolbar is registered only when the layout contains it.
        if(yj_web_toolbar != null){
            editorManager.registerToolbar(yj_web_toolbar, null);
        }
    }

    /**
     * 添加反馈
     * @param html 提交的反馈的内容
     */
    private void saveFeedback(String html) {
        // The HTML is filtered through CommUtils before it is stored; the loading dialog opened
        // here is closed when SUBMIT_SUCCESS is handled.
        String temp = CommUtils.filterUnicodeFromUTF8(html);
        showLoadingDialog();
        if (null != dataInfo) {
            // 如果提交该记录,需要对该记录的fontName也做相应的处理
            if (null != editorManager.getTypeFaceName()
                    && !editorManager.getTypeFaceName().isEmpty()) {
                dataInfo.fontName = editorManager.getTypeFaceName();
            }
            // With contact "12345678", the stored content is the filtered HTML, then a newline,
            // then a right-floated div ending in that contact text.
            if (contact != null && contact.length() > 0) {
                dataInfo.dataContent = temp + "\n<div style='float:right;padding-top:20dp;font-size:10pt;line-height:25pt;color:#98A8AA'><br/><br/>联系方式:" + contact + "</div>";
            } else {
                dataInfo.dataContent = temp;
            }

            ArrayList<String> ImgPathLists = CommUtils.getPicSrc(dataInfo.dataContent);
            ArrayList<String> voicePathNameList = CommUtils.getAudioSrc(dataInfo.dataContent);
            // The list is cleared first so a repeated submit keeps no files from an earlier
            // attempt; image sources are added before audio sources, each wrapped in a FileInfo
            // holding its path.
            dataInfo.filelist.clear();
            if (ImgPathLists.size() > 0) {
                for (String path : ImgPathLists) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(path);
                    dataInfo.filelist.add(fileInfo);
                }
            }
            if (voicePathNameList.size() > 0) {
                for (String path : voicePathNameList) {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFile(path);
                    dataInfo.filelist.add(fileInfo);
                }
            }
            // SUBMIT_SUCCESS is posted as soon as addFeedbackNew returns.
            FeedbackManager.addFeedbackNew(dataInfo);
            sendMainHandlerMessage(SUBMIT_SUCCESS, null);
        }
    }

    private void showAddPhoneDialog(final String html) {
        final MyDialog myDialog = new MyDialog(activity);

        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor outside taps close this dialog; only the no button, or the yes button
        // with a valid contact, does.
        myDialog.showDialog(R.layout.layout_feedback_dialog, 0, 0);

        TextView no = (TextView) myDialog.findViewById(R.id.on);
        TextView yes = (TextView) myDialog.findViewById(R.id.yes);
        final EditText et_contact = (EditText) myDialog.findViewById(R.id.et_contact);
        final TextView tv_tip = (TextView) myDialog.findViewById(R.id.tv_tip);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling drops this submit because nothing is posted, so the user has to press
                // save again.
                myDialog.dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact = et_contact.getText().toString().trim();
                // A trimmed contact shorter than 8 characters, empty included, shows the tip and
                // keeps the dialog open. For example, "1234567" is refused, while "12345678"
                // dismisses the dialog and posts the HTML as GET_HTML_FINSH. A refused value still
                // stays in contact.
                if (contact.length() > 0) {
                    if (contact.length() < 8) {
                        tv_tip.setVisibility(View.VISIBLE);
                    } else {
                        myDialog.dismiss();
                        sendMainHandlerMessage(GET_HTML_FINSH, html);
                    }
                } else {
                    tv_tip.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean checkHtml(String html) {

        boolean isOk = false;
        // Validity is judged on the body's visible text, so markup with no text, such as a lone
        // image, counts as empty.
        Document document = Jsoup.parse(html);
        Element elemnet = document.body();
        String text = elemnet.text();
        // Both failure branches post SUBMIT_FAILED, whose handler closes the loading dialog if one
        // is showing.
        if (text.isEmpty()) {
            ToastUtil.makeText(activity, "内容不能为空哦……");
            sendMainHandlerMessage(SUBMIT_FAILED, null);
        } else if (text.length() < 5) {
            sendMainHandlerMessage(SUBMIT_FAILED, null);
            ToastUtil.makeText(activity, "最好写5个字以上吧");
        } else {
            if (null != dataInfo) {
                // A 40-character text keeps its first 32 characters plus "...", 35 characters in
                // all; texts of 5 to 32 characters are stored whole.
                if (text.length() > 32) {
                    dataInfo.dataDescribe = text.substring(0, 32) + "...";
                } else {
                    dataInfo.dataDescribe = text;
                }
                isOk = true;
            }
        }
        return isOk;
    }

    private void showLoadingDialog() {

        mDialog = new MaterialDialog.Builder(activity)
                .title("请稍后")
                .content("正在处理....")
                .progress(true, 0)
                .show();
    }

    private void dismissLoadingDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // The field is cleared so a later dismiss call finds no dialog.
            mDialog = null;
        }
    }

    @Override
    protected void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        // Runs the steps that GET_HTML_FINSH, SUBMIT_FAILED and SUBMIT_SUCCESS stand for; any
        // other code gets only the base handling.
        switch (msg.what) {
            case GET_HTML_FINSH:
                String reuslt = (String) msg.obj;

                saveFeedback(reuslt);
                break;
            case SUBMIT_FAILED:
                dismissLoadingDialog();
                break;
            case SUBMIT_SUCCESS:
                dismissLoadingDialog();
                openTipDialog();
                break;
        }
    }

    private void openTipDialog() {
        // The dialog is not cancelable, so OK is the only way out, and it finishes the activity.
        mDialog = new MaterialDialog.Builder(activity)
                .title("谢谢")
                .iconRes(R.mipmap.ico_feedback_ok)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .content(getResources().getString(R.string.feedback_submit_ok_dialog))
                .positiveText("OK")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        activity.finish();
                    }
                }).show();
    }

    private void showUnLoginDialog() {
        // Unlike openTipDialog, this dialog is cancelable; its OK button also finishes the
        // activity.
        mDialog = new MaterialDialog.Builder(activity)
                .title("谢谢")
                .iconRes(R.mipmap.ico_feedback_ok)
                .content("感谢您给我们提出的宝贵建议。由于您还没有登录，本次反馈将无法收到我们的回复。建议您登录后再反馈，可及时查看我们的回复。")
                .positiveText("OK")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        activity.finish();
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor gets first claim on the result, and the default handling runs only when there
        // is no editor or the editor returns false.
        if (null==editorManager || !editorManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class PluginReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without isLoaded, or with it set to false, are ignored, so the progress
            // dialog and the receiver stay in place.
            boolean isLoad=intent.getBooleanExtra("isLoaded",false);
            if(isLoad){
                // Voice setup and dialog dismissal run on the UI thread, and the receiver is
                // unregistered in the same run so it acts only once.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initVoice();
                        dismissLoadPluginDialog();
                        unRegisterReceiver();
                    }
                });
            }
        }
    }


    /**
     * Registered on the web view under the name getHtml, so page scripts can call showSource with
     * the editor's HTML.
     */
    class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(final String html) {
            // Methods marked JavascriptInterface run on a background thread, not the UI thread, so
            // the contact dialog is opened through runOnUiThread.
            boolean isOk = checkHtml(html);

            if (isOk) {
                // A user counts as logged in when user info exists and its id differs from the
                // device id; such users skip the contact dialog.
                if (UserManager.getInstance().getUserInfo() != null && !UserManager.getInstance().getUserInfo().userid.equals(CommUtils.getDeviceId())) {
                    // 已登录不提示联系方式
                    sendMainHandlerMessage(GET_HTML_FINSH, html);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAddPhoneDialog(html);
                        }
                    });
                }
            }
        }
    }

}
