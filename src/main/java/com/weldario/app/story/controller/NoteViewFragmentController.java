/*
 * Adjusts the note detail screen and offers a share dialog for a newly saved note. initView hides
 * the picture-share, save and shortcut buttons and schedules a check 1.5 seconds later. If the
 * screen is still open and the conditions hold, showShareDialog builds the dialog and makes this
 * controller the listener for its buttons. onClick then logs an analytics event per target and
 * shares the note through the activity's share helper. It closes the dialog first for every target
 * except copy-link.
 */
package com.weldario.app.story.controller;

import android.app.Dialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.story.R;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.UserManager;
import com.umeng.analytics.MobclickAgent;

//笔记详情
public class NoteViewFragmentController extends BaseController{

    private NoteViewFragmentActivity mActivity;
    /**
     * Holds the open share dialog. showShareDialog sets it, and dismissing resets it to null, so
     * later dismiss calls do nothing.
     */
    private Dialog myDialog;

    public NoteViewFragmentController(NoteViewFragmentActivity act) {
        super(act);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_weixin:
                //微信分享
                dismissLoadingmyDialog();
                // Each share target first closes the dialog, then records an analytics event, then
                // passes the target type and the note's data to the share helper.
                MobclickAgent.onEvent(mActivity,"保存后分享到微信");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.WEIX, mActivity.mDataInfo);
                break;
            case R.id.tv_friend:
                //朋友圈分享
                dismissLoadingmyDialog();
                MobclickAgent.onEvent(mActivity,"保存后分享到朋友圈");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.FRIEND, mActivity.mDataInfo);
                break;
            case R.id.tv_sina:
                //微博分享
                dismissLoadingmyDialog();
                MobclickAgent.onEvent(mActivity,"保存后分享到微博");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.SINA, mActivity.mDataInfo);
                break;
            case R.id.tv_qq:
                //qq分享
                dismissLoadingmyDialog();
                MobclickAgent.onEvent(mActivity,"保存后分享到QQ");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.QQ, mActivity.mDataInfo);
                break;
            case R.id.tv_qq_zone:
                //qq空间分享
                dismissLoadingmyDialog();
                MobclickAgent.onEvent(mActivity,"保存后分享到QQ空间");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.QZONE, mActivity.mDataInfo);
                break;
            // Copying the link does not dismiss the dialog, so it stays on screen afterwards.
            case R.id.tv_copy_link:
                //复制分享链接
                MobclickAgent.onEvent(mActivity,"保存后复制链接");
                mActivity.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.COPY, mActivity.mDataInfo);
                break;
            // Besides the share targets, the close icon is the only way to dismiss the dialog,
            // since back presses and outside taps are disabled.
            case R.id.iv_close:
                dismissLoadingmyDialog();
                break;
        }
    }

    @Override
    protected void initView() {
        mActivity=(NoteViewFragmentActivity)currFragAct;
        //隐藏分享和保存按钮
        mActivity.tv_pic_share.setVisibility(View.GONE);
        mActivity.tv_save_pic.setVisibility(View.GONE);
        mActivity.info_send_short_cut.setVisibility(View.GONE);
        //延时1.5秒弹出分享提示框
        Handler handler = new Handler();
        // The runnable checks the activity state again when it fires, because the user may have
        // left the screen during the 1500 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog appears only for a new note, with a network connection, with user
                // info loaded, and when UserManager's isDidUser() returns false.
                if (!mActivity.isFinishing() && mActivity.isNew && CommUtils.hasInternet() && UserManager.getInstance().getUserInfo()!=null && !UserManager.getInstance().isDidUser()){
                    showShareDialog();

                }
            }
        }, 1500);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEventListener() {


    }

    private void showShareDialog(){
        myDialog = new Dialog(mActivity,R.style.sharedialog);
        View dialog_save_story_share= LayoutInflater.from(mActivity).inflate(R.layout.dialog_save_story_share,null);
        ImageView iv_close=(ImageView) dialog_save_story_share.findViewById(R.id.iv_close);
        TextView tv_weixin=(TextView)dialog_save_story_share.findViewById(R.id.tv_weixin);
        TextView tv_friend=(TextView)dialog_save_story_share.findViewById(R.id.tv_friend);
        TextView tv_sina=(TextView)dialog_save_story_share.findViewById(R.id.tv_sina);
        TextView tv_qq=(TextView)dialog_save_story_share.findViewById(R.id.tv_qq);
        TextView tv_qq_zone=(TextView)dialog_save_story_share.findViewById(R.id.tv_qq_zone);
        TextView tv_copy_link=(TextView)dialog_save_story_share.findViewById(R.id.tv_copy_link);
        // All seven views share this controller as their listener; onClick tells them apart by
        // view id.
        iv_close.setOnClickListener(this);
        tv_weixin.setOnClickListener(this);
        tv_friend.setOnClickListener(this);
        tv_sina.setOnClickListener(this);
        tv_qq.setOnClickListener(this);
        tv_qq_zone.setOnClickListener(this);
        tv_copy_link.setOnClickListener(this);

        myDialog.setContentView(dialog_save_story_share);
        myDialog.getWindow().setGravity(Gravity.CENTER);
        myDialog.show();
        // Cancelling is turned off after show, so back presses and outside taps leave the dialog
        // open.
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);//false，点击屏幕不关闭
    }
    private void dismissLoadingmyDialog() {
        // Does nothing when no dialog exists or it is already hidden. Nulling the field means the
        // next showShareDialog creates a fresh dialog.
        if (myDialog != null && myDialog.isShowing()) {
            myDialog.dismiss();
            myDialog = null;
        }
    }
}
