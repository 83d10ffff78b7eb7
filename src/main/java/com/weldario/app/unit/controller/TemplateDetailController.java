/*
 * Drives the template detail screen: a gallery of templates whose selection updates the title and
 * the action button, and a button that downloads, applies or opens share-unlocking for the chosen
 * template, depending on its download state. The controller registers itself as a DownloadManager
 * observer when listeners are set up and unregisters in onDestroy. Progress and state callbacks
 * only touch the views when the info id equals the hashCode of mTemplateInfo's protocol_name.
 * Applying a downloaded template returns its protocol name to the selection activity and closes
 * both screens.
 */
package com.weldario.app.unit.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.TemplateDetailActivity;
import com.weldario.app.unit.activity.TemplateSelectActivity;
import com.weldario.app.unit.adapter.TemplateDetailGalleryAdapter;
import com.weldario.app.unit.compoment.ShareTemplateLock;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.AsyncTaskUtils;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.webeditor.downloadmanager.DownloadInfo;
import com.weldario.webeditor.downloadmanager.DownloadManager;

/**
 *详情
 */
public class TemplateDetailController extends BaseController implements DownloadManager.DownloadObserver {
    private static String TAG = TemplateDetailController.class.getSimpleName();
    private TemplateDetailActivity mActivity;
    /**
     * Template last passed to selectTemplate; it is null until the first button click. Gallery
     * scrolling does not change it, so download callbacks follow the clicked template rather than
     * the one currently shown.
     */
    private TemplateInfo mTemplateInfo;
    private TemplateDetailGalleryAdapter arrayAdapter;
    /**
     * Share-unlock dialog currently shown, if any; it is replaced on each showShareDialog call and
     * nulled when closed.
     */
    private Dialog myDialog;

    public TemplateDetailController(BaseActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        // Every later method reaches the activity's views and fields through this cast, so
        // initView must run before initEventListener.
        mActivity = (TemplateDetailActivity) currAct;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEventListener() {
        //        调用Adapter的构造方法实例化一个imageAdapter对象
        arrayAdapter = new TemplateDetailGalleryAdapter(mActivity, mActivity.mList);
        //        为Gallery组件添加Adapter对象
        mActivity.gl_wheel_template.setAdapter(arrayAdapter);
        // Starts the gallery at the index the activity was opened with; onItemSelected then keeps
        // mIndex in step with the user's scrolling.
        mActivity.gl_wheel_template.setSelection(mActivity.mIndex);
        mActivity.rl_template_down.setOnClickListener(this);
        // This registration is undone only in onDestroy.
        DownloadManager.getInstance().registerDownloadObserver(this);
        mActivity.gl_wheel_template.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onClick picks its template by mIndex, so mIndex is updated before the null
                // check; a null list entry leaves the title and button as they were.
                mActivity.mIndex = position;
                TemplateInfo templateInfo = mActivity.mList.get(position);
                if (templateInfo != null) {
                    mActivity.tv_template_title.setText(templateInfo.template_name);
                    setTemplateInfo(templateInfo);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mActivity.shareTemplateLock.setRefreshTemplateLockListener(new ShareTemplateLock.RefreshTemplateLockListener() {
            @Override
            public void refreshTemplateLock() {
                refreshTemplateLockSuccess();
            }
        });
    }

    /**
     * After an unlock succeeds, this clears every cached download info, marks the current template
     * unlocked with lock "0" and rebuilds its info. It then refreshes the gallery and button on
     * the UI thread. Nothing happens if no template has been clicked yet.
     */
    private void refreshTemplateLockSuccess() {
        if (mTemplateInfo != null && arrayAdapter != null && DownloadManager.getInstance().downloadInfoMap != null) {
            DownloadManager.getInstance().downloadInfoMap.clear();
            mTemplateInfo.lock = "0";
            DownloadManager.getInstance().initInfo(mTemplateInfo);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arrayAdapter.notifyDataSetChanged();
                    setTemplateInfo(mTemplateInfo);
                }
            });
        }
    }

    /**
     * 根据下载信息刷新当前模板的下载状态
     * @param templateInfo
     */
    private void setTemplateInfo(TemplateInfo templateInfo) {
        // Only a cached info whose id equals the protocol name's hashCode updates the button;
        // otherwise the button keeps its previous label.
        DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadInfo(templateInfo);
        if (downloadInfo != null && downloadInfo.getId() == templateInfo.protocol_name.hashCode()) {
            refreshDownloadState(templateInfo, downloadInfo);
        }
    }


    /**
     * 更新下载状态
     * @param templateInfo
     * @param downloadInfo
     */
    private void refreshDownloadState(final TemplateInfo templateInfo, final DownloadInfo downloadInfo) {
        if (templateInfo.protocol_name.hashCode() == downloadInfo.getId()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.view_download_success_bg.setVisibility(View.VISIBLE);
                    mActivity.template_progress.setVisibility(View.GONE);
                    // States not listed here keep the current label, while the progress bar is
                    // still hidden and the success background shown.
                    switch (downloadInfo.getState()) {
                        case 0:
                            mActivity.tv_template_down.setText("立即下载");
                            break;
                        case 4:
                            mActivity.tv_template_down.setText("立即使用");
                            break;
                        case 6:
                            mActivity.tv_template_down.setText("立即解锁");
                            break;
                        case 7:
                            mActivity.tv_template_down.setText("立即解锁");
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_template_down) {
            TemplateSelectActivity.should_notify_again = true;
            // Acts on the template at mIndex, which is the gallery's current selection.
            selectTemplate(mActivity.mList.get(mActivity.mIndex));
        } else if (id == R.id.iv_close) {
            // The close icon belongs to the share dialog built in showShareDialog.
            dismissLoadingmyDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.shareTemplateLock.bindOAuthResume();
        mActivity.shareTemplateLock.showIsBind();
        // Waits 500 ms off the UI thread, after the bind steps above have run, before asking
        // shareTemplateLock to check the lock.
        AsyncTaskUtils.execute(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                mActivity.shareTemplateLock.checkIsLock();
            }
        });
    }

    /**
     * 选择模板
     * @param templateInfo
     */
    private void selectTemplate(TemplateInfo templateInfo) {
        mTemplateInfo = templateInfo;
        DownloadInfo downloadInfo = DownloadManager.getInstance().getDownloadInfo(templateInfo);
        // A template the manager has no info for starts a download; states other than 4, 6 and 7
        // also fall through to a download.
        if (downloadInfo == null) { // 没有下载信息
            DownloadManager.getInstance().download(templateInfo);
        } else {
            // 6、7：需要分享解锁；4：已下载
            if (downloadInfo.getState() == 6) {
                showShareDialog(downloadInfo);
            } else if (downloadInfo.getState() == 7) {
                showShareDialog(downloadInfo);
            } else if (downloadInfo.getState() == 4) {
                saveTemplate(downloadInfo);
            } else {
                DownloadManager.getInstance().download(templateInfo);
            }
        }
    }

    /**
     * 应用皮肤
     * @param downloadInfo
     */
    private void saveTemplate(DownloadInfo downloadInfo) {
        Intent intent = new Intent();
        intent.putExtra("template_save_name", downloadInfo.getprotocol_name());
        if (TemplateSelectActivity.activity != null){
            // Hands the protocol name back to the selection screen under "template_save_name" with
            // result code 1120; if that static reference is null, only this screen closes.
            TemplateSelectActivity.activity.setResult(1120, intent);
            TemplateSelectActivity.activity.finish();
        }
        mActivity.finish();
    }

    /**
     * 弹出分享锁模板
     */
    private void showShareDialog(DownloadInfo downloadInfo) {
        myDialog = new Dialog(mActivity, R.style.sharedialog);
        View dialog_lock_share = LayoutInflater.from(mActivity).inflate(R.layout.dialog_lock_share, null);
        ImageView iv_close = (ImageView) dialog_lock_share.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        // shareTemplateLock fills in the inflated layout and is given the dialog itself along with
        // the download info.
        mActivity.shareTemplateLock.setDialogLayout(dialog_lock_share, downloadInfo, myDialog);

        myDialog.setContentView(dialog_lock_share);
        myDialog.getWindow().setGravity(Gravity.CENTER);
        myDialog.show();
        // Back presses and outside touches cannot dismiss the dialog; the close icon does, through
        // onClick.
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissLoadingmyDialog() {
        if (myDialog != null && myDialog.isShowing()) {
            // Nulling the field makes a second close click a no-op.
            myDialog.dismiss();
            myDialog = null;
        }
    }

    @Override
    public void onDownloadStateChange(DownloadInfo downloadInfo) {
        // State changes before any button click are ignored; refreshDownloadState posts its view
        // updates to the UI thread itself.
        if (mTemplateInfo != null) {
            refreshDownloadState(mTemplateInfo, downloadInfo);
        }
    }

    @Override
    public void onDownloadProgressChange(final DownloadInfo downloadInfo) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTemplateInfo != null && mTemplateInfo.protocol_name.hashCode() == downloadInfo.getId()) {
                    mActivity.template_progress.setVisibility(View.VISIBLE);
                    mActivity.view_download_success_bg.setVisibility(View.GONE);
                    mActivity.tv_template_down.setText("下载中...");
                    // Progress is shown as a whole percent: a current length of 512 out of a size
                    // of 2048 gives 512 * 100.0f / 2048 = 25.0, which is set as 25.
                    float percent = downloadInfo.getCurrentLength() * 100.0f / downloadInfo.getSize();
                    CommLog.e("download", downloadInfo.getTemplateName() + "::::::::" + (int) percent);
                    mActivity.template_progress.setProgress((int) percent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops progress and state callbacks once the screen is destroyed.
        DownloadManager.getInstance().unregisterDownloadObserver(this);
    }
}
