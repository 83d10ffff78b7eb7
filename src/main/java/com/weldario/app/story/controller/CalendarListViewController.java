/*
 * Starts a new picture-story note from the calendar view, dated to the day selected in its pager.
 * A click on the write button builds a fixed theme description on a background task and posts it
 * to the main handler under GET_THEME_LIST_SUCCESS. processMainHandleMessage then checks the local
 * theme files and opens the template editor. The theme package must already be unpacked on disk;
 * this code only asks again for the theme script.
 */
package com.weldario.app.story.controller;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.weldario.app.note.activity.CalendarListViewActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.story.R;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.worker.TemplateWorker;

import java.io.File;

public class CalendarListViewController extends BaseController{


    private CalendarListViewActivity mActivity;

   //进入编辑页面
    private static final int GET_THEME_LIST_SUCCESS=10111;

    public CalendarListViewController(CalendarListViewActivity act){
        super(act);
    }

    @Override
    protected void initView(){
        mActivity=(CalendarListViewActivity)currAct;
        mActivity.iv_template.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener(){
        mActivity.iv_write_note.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_write_note:
                // The editor flow starts only when CommUtils.isCheckClickTime() returns true.
                if(CommUtils.isCheckClickTime()){
                    goToEditTheme();
                }
                break;
        }
    }
    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {

            case GET_THEME_LIST_SUCCESS:
                ThemeInfo themeInfo= (ThemeInfo) msg.obj;
                downTheme(themeInfo);
                break;

            default:
                break;
        }
    }
    //进入编辑基本主题
    private void goToEditTheme(){
        // The ThemeInfo is built off the main thread and delivered through sendMainHandlerMessage,
        // so downTheme and the activity start run on the main handler.
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo=new ThemeInfo();
                themeInfo.down_js="https://www.diary.example/SdkTheme/PictureStoryTheme/theme.js";
                themeInfo.down_url="https://www.diary.example/SdkTheme/PictureStoryTheme/PictureStoryOne.zip";
                themeInfo.theme_id="PictureStoryTheme";
                themeInfo.letter_paper="PictureStoryOne";
                sendMainHandlerMessage(GET_THEME_LIST_SUCCESS,themeInfo);
            }
        });
    }

    //下载主题以及配置文件
    private void downTheme(ThemeInfo themeInfo){
        // With the values set in goToEditTheme, this is
        // THEME_PATH/PictureStoryTheme/PictureStoryOne/index.html. If that file is absent, only a
        // toast is shown and the editor does not open.
        String path = ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id + File.separator + themeInfo.letter_paper + File.separator + "index.html";
        if (!new File(path).exists()) {
            CommUtils.showToast("组件初始化中...请稍后再试");
        }else {
            if (CommUtils.hasInternet()) {
                //判断配置文件是否下载好
                File file_json = new File(ResourceManager.THEME_PATH + File.separator + themeInfo.theme_id,"theme.js");
                // A theme.js that exists but is empty triggers a new download broadcast. A missing
                // file or one with content is left alone, and the editor opens in every case,
                // offline too.
                if(file_json.exists()&&file_json.length()==0){
                    TemplateWorker.broadcastDownloadThemeJs(mActivity, themeInfo.theme_id, themeInfo.down_js);
                }
            }
            loadThemeSuccess(themeInfo);
        }
    }

    //完成主题下载进入编辑页面
    private void loadThemeSuccess(ThemeInfo themeInfo){
        Intent intentAdd =new Intent(mActivity,WebTemplateEditActivity.class);
        intentAdd.putExtra("isNew",true);
        intentAdd.putExtra("baseThemeName",themeInfo.theme_id);
        intentAdd.putExtra("themeName",themeInfo.letter_paper);
        intentAdd.putExtra("editorNewAddForNotebookList","");
        intentAdd.putExtra("tagName","");//交互标签
        // The new note takes its creation time from the day selected in the calendar pager.
        intentAdd.putExtra("createTime",mActivity.cal_view_pager.getSelectedDayTimeInMillis());
        // Limiting the intent to this app's package keeps it from resolving outside the app.
        intentAdd.setPackage(mActivity.getPackageName());
        mActivity.startActivity(intentAdd);
    }
}
