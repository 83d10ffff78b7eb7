/*
 * Drives the template-picking screen of ThemeSelectActivity. It waits for a handler message
 * carrying the template list, then fills the gallery and attaches its listeners, so no gallery or
 * button handler is wired before the list arrives. Selecting a gallery item stores its position in
 * currentTheme and refreshes the download-or-use bar by checking whether the template's index.html
 * exists on disk. Clicking the already selected item, or one of the bar's views, either downloads
 * the template or opens a browse, photo-select or edit screen, always for the template at
 * currentTheme.
 */
package com.weldario.app.note.controller;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.ThemeSelectActivity;
import com.weldario.app.note.activity.WebTemplateBrowseActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.note.adapter.TemplateSelectGalleryAdapter;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import java.io.File;
import java.util.ArrayList;

public class TemplateSelectController extends BaseController {

    private static String TAG = "TemplateSelectController";
    /**
     * Set in initView by casting the base activity, so this controller only works when attached to
     * a ThemeSelectActivity; every view, field and intent below is read from it.
     */
    private ThemeSelectActivity mActivity;
    private int currentTheme = 0;// 代表现在正在选中默认主题,如果点击之后默认为该主题
    /**
     * Filled only when the success message arrives; the handlers all index it with currentTheme,
     * so they expect at least one entry.
     */
    private ArrayList<ThemeInfo> themeInfos = new ArrayList<ThemeInfo>();

    public TemplateSelectController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        mActivity = (ThemeSelectActivity) currAct;

    }

    @Override
    protected void initData() {

    }

    /**
     * The unchecked cast relies on the sender of message 100011 putting an ArrayList of ThemeInfo
     * in obj.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void processMainHandleMessage(Message msg) {
        super.processMainHandleMessage(msg);
        switch (msg.what) {
            // 模板列表获取成功
            case 100011:
                // Clearing before addAll makes a repeated success message replace the list rather
                // than append to it; initListener then builds a fresh adapter over the new
                // contents.
                themeInfos.clear();
                themeInfos.addAll((ArrayList<ThemeInfo>)msg.obj);
                initListener();
                break;
            // 模板列表获取失败
            case 100012:
                // Only the error layout is shown here; if no list arrived earlier, the gallery
                // gets no adapter and no listeners.
                mActivity.rl_net_error.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

    }

    private void initListener() {
        mActivity.gl_wheel_template.setAdapter(new TemplateSelectGalleryAdapter(
                mActivity, themeInfos));
        // All three click targets share this controller's onClick, which tells them apart by view
        // id.
        mActivity.view_down_bg.setOnClickListener(this);
        mActivity.iv_back.setOnClickListener(this);
        mActivity.view_down_success_bg.setOnClickListener(this);

        mActivity.gl_wheel_template.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                CommLog.e(TAG, "选择了" + position);
                // Selection, not clicking, is what moves currentTheme and refreshes the bottom
                // bar.
                currentTheme = position;
                checkisDownloaded();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mActivity.gl_wheel_template
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        // Clicks on any position other than the current selection are ignored, so
                        // only the already selected template is opened or downloaded.
                        if (currentTheme == position) {
                            final ThemeInfo themeInfo = themeInfos.get(currentTheme);
                            CommLog.e(TAG, "点击了" + position);
                            // The layout is THEME_PATH/theme_id/letter_paper/index.html; for
                            // theme_id a and letter_paper b this gives THEME_PATH/a/b/index.html.
                            // checkisDownloaded builds the same path, so both must change
                            // together.
                            String path = ResourceManager.THEME_PATH
                                    + File.separator + themeInfo.theme_id
                                    + File.separator + themeInfo.letter_paper
                                    + File.separator + "index.html";
                            File file = new File(path);
                            if (file.exists()) {
                                // The browse screen gets this activity through a static field,
                                // which must be set before it starts.
                                WebTemplateBrowseActivity.activity = mActivity;
                                Intent intentAdd = new Intent(
                                        mActivity,
                                        WebTemplateBrowseActivity.class);
                                intentAdd.putExtra("baseThemeName",
                                        themeInfo.theme_id);
                                intentAdd.putExtra("themeName",
                                        themeInfo.letter_paper);
                                intentAdd.putExtra("editorNewAddForNotebookList",mActivity.mBookId);
                                intentAdd.putExtra("tagName",mActivity.mTagName);
                                intentAdd.putExtra("createTime",mActivity.createTime);
                                mActivity.startActivity(intentAdd);
                            } else {
                                // Passes true here, while the download button passes false for the
                                // same template.
                                mActivity.downLoadTemplate(themeInfo,true);
                            }

                        }
                    }
                });

    }

    /**
     * Mirrors the on-disk state of the selected template: a present index.html hides the download
     * view and progress and shows the use view, otherwise the reverse. Title and description are
     * refreshed in both cases.
     */
    private void checkisDownloaded() {
        ThemeInfo themeInfo = themeInfos.get(currentTheme);
        String path = ResourceManager.THEME_PATH + File.separator
                + themeInfo.theme_id + File.separator + themeInfo.letter_paper
                + File.separator + "index.html";
        File file = new File(path);
        if (file.exists()) {
            // 存在
            mActivity.view_down_bg.setVisibility(View.GONE);
            mActivity.tv_template_down.setText("立即使用");
            mActivity.theme_progress.setVisibility(View.GONE);
            mActivity.view_down_success_bg.setVisibility(View.VISIBLE);
        } else {
            mActivity.view_down_bg.setVisibility(View.VISIBLE);
            mActivity.tv_template_down.setText("下载");
            mActivity.theme_progress.setVisibility(View.VISIBLE);
            mActivity.view_down_success_bg.setVisibility(View.GONE);

        }
        mActivity.tv_template_title.setText(themeInfo.theme_name);
        mActivity.tv_template_des.setText(themeInfo.theme_desc);
    }

    @Override
    protected void initEventListener() {

    }

    @Override
    public void onClick(View v) {
        // view_down_bg and view_down_success_bg are the two states toggled by checkisDownloaded,
        // so only one of them is visible at a time.
        int id = v.getId();
        if (id == R.id.iv_back) {
            mActivity.finish();
        } else if (id == R.id.view_down_bg) {
            // A download starts only when a network is available; otherwise a toast is shown and
            // nothing else changes.
            if (CommUtils.hasInternet()){
                final ThemeInfo themeInfo = themeInfos.get(currentTheme);
                mActivity.downLoadTemplate(themeInfo,false);
            }else{
                CommUtils.showToast("当前无可使用的网络");
            }
        } else if (id == R.id.view_down_success_bg) {
            ThemeInfo themeInfo = themeInfos.get(currentTheme);
            // Only the letter paper named exactly PictureStoryOne goes through multi-photo
            // selection as a story; every other template opens the web editor as a new note.
            if ("PictureStoryOne".equals(themeInfo.letter_paper)) {
                Intent intent = new Intent(mActivity, PhotoMutiSelectActivity.class);
                intent.putExtra("baseThemeName",
                        themeInfo.theme_id);
                intent.putExtra("themeName",
                        themeInfo.letter_paper);
                intent.putExtra("editorNewAddForNotebookList",mActivity.mBookId);
                intent.putExtra("tagName",mActivity.mTagName);
                intent.putExtra("createTime",mActivity.createTime);
                intent.putExtra("isStory", true);
                intent.putExtra("moreSelect", true);
                mActivity.startActivity(intent);
            } else {
                Intent intentAdd = new Intent(
                        mActivity,
                        WebTemplateEditActivity.class);
                intentAdd.putExtra("isNew", true);
                intentAdd.putExtra("baseThemeName",
                        themeInfo.theme_id);
                intentAdd.putExtra("themeName",
                        themeInfo.letter_paper);
                intentAdd.putExtra("editorNewAddForNotebookList",mActivity.mBookId);
                intentAdd.putExtra("tagName",mActivity.mTagName);
                intentAdd.putExtra("createTime",mActivity.createTime);
                mActivity.startActivity(intentAdd);
            }
            // Finishing after either launch removes the picker from the back stack, so returning
            // from the next screen skips it.
            mActivity.finish();
        }

    }

}
