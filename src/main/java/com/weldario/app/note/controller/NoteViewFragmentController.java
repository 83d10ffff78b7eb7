/*
 * Drives the note detail screen: it routes the screen's button taps to editors, tag and notebook
 * screens, sharing, picture preview, a creation-time picker, delete dialogs and a template
 * chooser. Most state sits on the host NoteViewFragmentActivity (mDataInfo, templateList, isTheme,
 * theme names, labels), and its animator opens and closes the bottom panels. After a change,
 * static reload flags on YinjiApplication are set so other lists can refresh. The template panel
 * is rebuilt each time it opens: tab titles go into mDatas, one inflated grid page per title into
 * mTabContents, and each page's adapter into adapterList so the highlight can be cleared across
 * pages. initView must run before any tap, because every handler reads mAct.
 */
package com.weldario.app.note.controller;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.weldario.app.note.R;
import com.weldario.app.note.activity.CollectMarkListActivity;
import com.weldario.app.note.activity.CollectTitleEditActivity;
import com.weldario.app.note.activity.InfoAddNoteBookActivity;
import com.weldario.app.note.activity.InfoAddTagActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.PreviewPictureActivity;
import com.weldario.app.note.activity.WebEditorActivity;
import com.weldario.app.note.activity.WebTemplateEditActivity;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.TemplateSelectActivity;
import com.weldario.app.unit.util.ShareContentUtils;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.base.BaseFragmentActivity;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.JsonDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.MarkDataManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.mark.model.manager.TrashManager;
import com.weldario.webeditor.adapter.TemplateGridViewAdapter;
import com.weldario.webeditor.adapter.ViewPagerAdapter;
import com.weldario.webeditor.calendar.CalendarUtil;
import com.weldario.webeditor.utils.EditorConst;
import com.weldario.webeditor.view.ViewPagerTemplateIndicator;
import com.bigkoo.pickerview.DatePickerView;
import com.bigkoo.pickerview.view.WheelDate;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class NoteViewFragmentController extends BaseController {

    /**
     * Set in initView and null before it; handlers read and write this activity's public fields
     * directly instead of keeping their own copies.
     */
    private NoteViewFragmentActivity mAct;

    /**
     * Tab titles of the template pager, one per category and in first-seen order; cleared and
     * refilled each time the panel is built.
     */
    private Vector<String> mDatas = new Vector<String>();
    /**
     * Both pickers are recreated on every date or time tab press, and the newest replaces the
     * previous reference.
     */
    private DatePickerView pvDate;
    private DatePickerView pvTime;
    private ViewPagerTemplateIndicator ll_template_type;
    private ViewPager template_type_viewpager;
    /**
     * Inflated template pages, one per entry of mDatas and in the same order; this list is handed
     * to ViewPagerAdapter.
     */
    private List<View> mTabContents = new ArrayList<View>();
    private ViewPagerAdapter mTemplateAdapter;
    /**
     * Grid adapters in the order initTemplateData creates them, so index i matches page i; used to
     * clear or set the selection highlight across every page.
     */
    private ArrayList<TemplateGridViewAdapter> adapterList = new ArrayList<TemplateGridViewAdapter>();


    public NoteViewFragmentController(BaseFragmentActivity act) {
        super(act);
    }

    @Override
    protected void initView() {
        // The cast throws ClassCastException if this controller is attached to any other activity
        // type.
        mAct = (NoteViewFragmentActivity) this.currFragAct;
        initListener(mAct);
    }

    @Override
    protected void initData() {
    }

    /**
     * Makes this controller the click listener for each listed view; a view that is not registered
     * here never reaches the branches of onClick.
     */
    private void initListener(NoteViewFragmentActivity act) {
        act.diary_edit.setOnClickListener(this);
        act.iv_note_view_add_tag.setOnClickListener(this);
        act.iv_note_view_share.setOnClickListener(this);
        act.iv_note_view_add_notebook.setOnClickListener(this);
        act.iv_note_view_more.setOnClickListener(this);
        act.info_send_short_cut.setOnClickListener(this);
        act.info_copy_note.setOnClickListener(this);
        act.info_copy_text.setOnClickListener(this);
        act.info_note_time.setOnClickListener(this);
        act.tv_cancel.setOnClickListener(this);
        act.tv_pic_share.setOnClickListener(this);
        act.tv_save_pic.setOnClickListener(this);
        act.tv_share_cancel.setOnClickListener(this);
        act.go_to_weixin.setOnClickListener(this);
        act.go_to_pengyouquan.setOnClickListener(this);
        act.go_to_sina.setOnClickListener(this);
        act.go_to_qq.setOnClickListener(this);
        act.go_to_qqzone.setOnClickListener(this);
        act.iv_pick_exit.setOnClickListener(this);
        act.iv_save_create_time.setOnClickListener(this);
        act.tv_pick_date.setOnClickListener(this);
        act.tv_pick_time.setOnClickListener(this);
        act.iv_save_create_time.setOnClickListener(this);
        act.info_delete.setOnClickListener(this);
        act.info_edit_collect_title.setOnClickListener(this);
        act.info_mark_num.setOnClickListener(this);
        act.info_collect_delete.setOnClickListener(this);
        act.tv_collect_cancel.setOnClickListener(this);
        act.iv_change_template.setOnClickListener(this);
    }

    /**
     * Dispatches on the tapped view's id. The notebook and tag branches only build `intent` and
     * leave launching to the end of the method; other branches start their own activity, show a
     * dialog, or only open and close panels.
     */
    @SuppressWarnings("static-access")
    @TargetApi(16)
    @Override
    public void onClick(View view) {

        int viewId = view.getId();

        Intent intent = null;
        if (viewId == R.id.iv_note_view_add_notebook) { // 查看笔记本
            MobclickAgent.onEvent(mAct, "详情页点击查看笔记本");
            intent = new Intent(mAct, InfoAddNoteBookActivity.class);
            // dataCategory must be non-null here, or equals throws; for category "1006" the extra
            // "from"="collect" is added so the target screen receives it.
            if (mAct.mDataInfo.dataCategory.equals("1006")) {
                intent.putExtra("from", "collect");
            }
            // The whole data object travels as an extra, so BaseDataInfo must be Serializable or
            // Parcelable for this putExtra call.
            intent.putExtra("basedatainfo", mAct.mDataInfo);
        }

        else if (viewId == R.id.iv_note_view_add_tag) { // 查看标签
            MobclickAgent.onEvent(mAct, "详情页点击查看标签");
            intent = new Intent(mAct, InfoAddTagActivity.class);
            if (mAct.mDataInfo.dataCategory.equals("1006")) {
                intent.putExtra("from", "collect");
            }
            intent.putExtra("basedatainfo", mAct.mDataInfo);
        }

        else if (viewId == R.id.diary_edit) { // 编辑
            diaryEditClick(false);
        }

        // 分享
        else if (viewId == R.id.iv_note_view_share) {
            MobclickAgent.onEvent(mAct, "点击分享按纽");
            mAct.noteViewFragmentInitAnimator.selectShare(true);
        }

        // 更多功能
        else if (viewId == R.id.iv_note_view_more) {
            MobclickAgent.onEvent(mAct, "详情页点击查看更多");
            BaseDataInfo dataInfo = mAct.mDataInfo;

            // 收藏夹
            if (dataInfo.dataCategory.equals("1006")) {
                // For "1006" items no panel opens here; the marks load asynchronously and the
                // result goes to the main handler as message 12346.
                getAllMarks(dataInfo.dataId);
            }
            // 笔记
            else {
                // Order matters: the picker is seeded from the stored createTime, then the date,
                // weekday and lunar labels are filled, then the word count, and only then does the
                // panel slide in showing current values.
                initDatePicker(mAct);
                setCreateTime(dataInfo.createTime, mAct);
                getTextCount(mAct);
                mAct.noteViewFragmentInitAnimator.selectMoreInformation(true, false);
            }
        } else if (viewId == R.id.info_send_short_cut) { // 加入快捷
            // Only a confirmation dialog is shown; the panel closes at once, whatever the user
            // answers later.
            sendShortCut(mAct.mDataInfo.dataId);
            mAct.noteViewFragmentInitAnimator.selectMoreInformation(false, false);
        }

        // 编辑 - 复制笔记
        else if (viewId == R.id.info_copy_note) {
            diaryEditClick(true);
        }

        // 编辑 - 复制内容
        else if (viewId == R.id.info_copy_text) {
            // This branch does nothing besides closing the panel.
            mAct.noteViewFragmentInitAnimator.selectMoreInformation(false, false);
        }

        // 编辑 - 修改笔记时间
        else if (viewId == R.id.info_note_time) {
            MobclickAgent.onEvent(mAct, "详情页点击修改时间");
            // The time picker opens first, then the more panel is closed with its second argument
            // set to true.
            mAct.noteViewFragmentInitAnimator.showChangeTime(true);
            mAct.noteViewFragmentInitAnimator.selectMoreInformation(false, true);
        }

        // 编辑 - 取消
        else if (viewId == R.id.tv_cancel) {
            mAct.noteViewFragmentInitAnimator.selectMoreInformation(false, false);
        }

        // 收藏夹编辑--查看摘记
        else if (viewId == R.id.info_mark_num) {
            // The mark list screen receives only the id, while the title editor below receives the
            // whole object.
            Intent markIntent = new Intent(mAct, CollectMarkListActivity.class);
            markIntent.putExtra("dataId", mAct.mDataInfo.dataId);
            mAct.startActivity(markIntent);
        }

        // 收藏夹编辑--编辑收藏夹
        else if (viewId == R.id.info_edit_collect_title) {
            Intent editIntent = new Intent(mAct, CollectTitleEditActivity.class);
            editIntent.putExtra("favoriteInfo", mAct.mDataInfo);
            mAct.startActivity(editIntent);
        }

        // 收藏夹编辑--删除
        else if (viewId == R.id.info_collect_delete) {
            // The dialog is shown and the panel closed at once; deletion happens only if the
            // positive button is pressed.
            showDeleteCollectDialog(mAct.mDataInfo.dataId);
            mAct.noteViewFragmentInitAnimator.selectMoreCollectInformation(false);
        }

        // 收藏夹编辑--取消
        else if (viewId == R.id.tv_collect_cancel) {
            mAct.noteViewFragmentInitAnimator.selectMoreCollectInformation(false);
        }

        // 分享 === 取消
        else if (viewId == R.id.tv_share_cancel) {
            MobclickAgent.onEvent(mAct, "详情页点击取消分享");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
        }

        // 分享 === 以图片分享
        else if (viewId == R.id.tv_pic_share) {
            MobclickAgent.onEvent(mAct, "以图片分享");
            goToPreview("pic_share", mAct);
        }

        // 分享 === 保存为图片
        else if (viewId == R.id.tv_save_pic) {
            MobclickAgent.onEvent(mAct, "保存为图片");
            goToPreview("pic_save", mAct);
        }

        // 分享 === 分享到微信
        else if (viewId == R.id.go_to_weixin) {
            MobclickAgent.onEvent(mAct, "分享到微信");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
            // Each share target closes the share panel first, then hands the current item to
            // shareLink with its own ShareType.
            mAct.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.WEIX, mAct.mDataInfo);
        }

        // 分享 === 分享到朋友圈
        else if (viewId == R.id.go_to_pengyouquan) {
            MobclickAgent.onEvent(mAct, "分享到朋友圈");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
            mAct.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.FRIEND, mAct.mDataInfo);
        }

        // 分享 === 分享到新浪微博
        else if (viewId == R.id.go_to_sina) {
            MobclickAgent.onEvent(mAct, "分享到微博");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
            mAct.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.SINA, mAct.mDataInfo);
        }

        // 分享 === 分享到QQ
        else if (viewId == R.id.go_to_qq) {
            MobclickAgent.onEvent(mAct, "分享到QQ");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
            mAct.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.QQ, mAct.mDataInfo);
        }

        // 分享 === 分享到QZone
        else if (viewId == R.id.go_to_qqzone) {
            MobclickAgent.onEvent(mAct, "分享到QZone");
            mAct.noteViewFragmentInitAnimator.selectShare(false);
            mAct.shareLoadUrlUtils.shareLink(ShareContentUtils.ShareType.QZONE, mAct.mDataInfo);
        }

        // 背景
        else if (viewId == R.id.view_bg) {
            // Closes whichever panels the animator's flags mark as open; each flag is checked on
            // its own, so one tap can close several panels.
            NoteViewFragmentInitAnimator noteViewFragmentInitAnimator = mAct.noteViewFragmentInitAnimator;
            if (noteViewFragmentInitAnimator.isOpenChangeTemplate) {
                noteViewFragmentInitAnimator.showChangeTemplates(false);
            }
            if (noteViewFragmentInitAnimator.isOpenMore) {
                noteViewFragmentInitAnimator.selectMoreInformation(false, false);
            }
            if (noteViewFragmentInitAnimator.isOpenCollectMore) {
                noteViewFragmentInitAnimator.selectMoreCollectInformation(false);
            }
            if (noteViewFragmentInitAnimator.isOpenShare) {
                noteViewFragmentInitAnimator.selectShare(false);
            }
            if (noteViewFragmentInitAnimator.isOpenPickerTime) {
                noteViewFragmentInitAnimator.showChangeTime(false);
            }
        }

        // === 日
        else if (viewId == R.id.tv_pick_date) {
            // A fresh date picker is built, then the tab highlight swaps: the date tab gets white
            // text and the left-rounded background, and the time tab returns to template text
            // color with no background.
            initDatePicker(mAct);
            mAct.tv_pick_date.setTextColor(mAct.getResources().getColor(R.color.white));
            mAct.tv_pick_date.setBackground(mAct.getResources().getDrawable(R.drawable.shape_pick_left_click));
            mAct.tv_pick_time.setTextColor(mAct.getResources().getColor(R.color.template_text_color));
            mAct.tv_pick_time.setBackground(null);

        }

        // === 时间
        else if (viewId == R.id.tv_pick_time) {
            // Mirror of the date tab: a fresh hours-and-minutes picker, with the right-rounded
            // background moved to the time tab.
            initTimePicker(mAct);

            mAct.tv_pick_time.setTextColor(mAct.getResources().getColor(R.color.white));
            mAct.tv_pick_time.setBackground(mAct.getResources().getDrawable(R.drawable.shape_pick_right_click));

            mAct.tv_pick_date.setTextColor(mAct.getResources().getColor(R.color.template_text_color));
            mAct.tv_pick_date.setBackground(null);
        }

        // === 确定
        else if (viewId == R.id.iv_save_create_time) {
            BaseDataInfo dataInfo = mAct.mDataInfo;
            // The new time is read back from the two labels rather than from the pickers, joined
            // by one space so it matches the pattern used just below.
            String date = mAct.tv_date.getText() + " " + mAct.tv_time.getText().toString();
            mAct.noteViewFragmentInitAnimator.showChangeTime(false);

            long time = CommUtils.stringToTime(date, "yyyy-M-d HH:mm:ss");
            // createTime changes in memory for any item, but only a NoteDataInfo is saved: the
            // update runs asynchronously, the three flags mark note, shortcut and story lists for
            // reload, and resetData refreshes this screen.
            dataInfo.createTime = time;
            if(dataInfo instanceof NoteDataInfo) {
                NoteManager.asyncUpdateNote((NoteDataInfo) dataInfo);
                YinjiApplication.should_load_note_again = true;
                YinjiApplication.should_load_short_cut_again = true;
                YinjiApplication.should_load_story_again = true;

                mAct.resetData();
            }
        }

        // === 退出
        else if (viewId == R.id.iv_pick_exit) {
            mAct.noteViewFragmentInitAnimator.showChangeTime(false);
        }

        else if (viewId == R.id.info_delete) {
            MobclickAgent.onEvent(mAct, "详情页删除笔记");
            // Same pattern as the collect delete: the dialog is shown and the panel closed right
            // away; the trash move waits for confirmation.
            showDeleteDialog(mAct.mDataInfo.dataId);
            mAct.noteViewFragmentInitAnimator.selectMoreInformation(false, false);
        }

        else if (viewId == R.id.iv_change_template) {
            // In theme mode only the native templates of mBaseThemeName are offered; otherwise
            // getAllNativeTemplateList(null) supplies the list.
            if(mAct.isTheme) {
                ArrayList<TemplateInfo> themeList = TemplateManager.getAllNativeThemeTemplates(mAct.mBaseThemeName);
                showTemplateLayout(themeList);
            }
            else {
                ArrayList<TemplateInfo> list = TemplateManager.getAllNativeTemplateList(null);
                showTemplateLayout(list);
            }
        }

        // Only the notebook and tag branches assign `intent`, so only they are launched here.
        if (intent != null) {
            mAct.startActivity(intent);
        }
    }

    /**
     * A null list keeps the previous templateList and pages and shows a toast; the panel is opened
     * in both cases, possibly with stale pages.
     */
    private void showTemplateLayout(ArrayList<TemplateInfo> list) {
        if(list != null) {
            mAct.templateList = list;
            initTemplateFragment(mAct);
        }else{
            CommUtils.showToast(mAct.getResources().getString(R.string.template_no_user));
        }
        mAct.noteViewFragmentInitAnimator.showChangeTemplates(true);
    }

    /**
     * The picker draws into ll_picker_time and starts at the stored createTime, not at the label
     * text. On each selection it rewrites the date label and then recomputes the weekday and lunar
     * labels from the date label plus the unchanged time label.
     */
    private void initDatePicker(final NoteViewFragmentActivity activity) {
        pvDate = new DatePickerView(mAct, WheelDate.Type.YEAR_MONTH_DAY, activity.ll_picker_time);
        pvDate.setTime(CommUtils.longToDate(activity.mDataInfo.createTime,"yyyy-MM-dd HH:mm:ss"));
        pvDate.setCyclic(true);
        pvDate.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                activity.tv_date.setText(CommUtils.DateToString(date, "yyyy-M-d"));
                long createTimeL = CommUtils.stringToTime(activity.tv_date.getText() + " " + activity.tv_time.getText().toString(), "yyyy-MM-dd HH:mm:ss");
                String week = CommUtils.getWeekOfDate(createTimeL);
                activity.tv_week.setText(" " + week + " ");
                activity.tv_calendar_china.setText(getcurrentChinaDate(createTimeL, mAct.calCalendar));
            }
        });
    }

    private void initTimePicker(final NoteViewFragmentActivity activity) {
        // Only the time label changes on selection; the weekday and lunar labels depend on the
        // date alone and stay as they are.
        pvTime = new DatePickerView(activity, WheelDate.Type.HOURS_MINS, activity.ll_picker_time);
        pvTime.setTime(CommUtils.longToDate(activity.mDataInfo.createTime,"yyyy-MM-dd HH:mm:ss"));
        pvTime.setCyclic(true);
        pvTime.setOnTimeSelectListener(new DatePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                activity.tv_time.setText(CommUtils.DateToString(date, "HH:mm:ss"));
            }
        });
    }

    /**
     * Fills the date, time, weekday and lunar labels from a millisecond value; the save branch in
     * onClick later parses the date and time labels back.
     */
    private void setCreateTime(long time, NoteViewFragmentActivity activity) {
        activity.tv_date.setText(CommUtils.formatDate(time, "yyyy-M-d"));
        activity.tv_time.setText(CommUtils.formatDate(time, "HH:mm:ss"));

        String week = CommUtils.getWeekOfDate(time);
        activity.tv_week.setText(" " + week + " ");
        activity.tv_calendar_china.setText(getcurrentChinaDate(time, mAct.calCalendar));
    }

    /**
     * Sets the activity's shared calCalendar to `time` and leaves it there, then builds "农历 " +
     * converted year + "年 " + month-day from CalendarUtil's results.
     */
    private String getcurrentChinaDate(long time, Calendar calCalendar) {
        calCalendar.setTime(new Date(time));
        String year = CalendarUtil.getCurrentChinaYear(calCalendar);
        String monthDay = CalendarUtil.getChinaMonthDay(calCalendar);
        CommUtils.getChinaYear(year);
        return "农历 " + CommUtils.getChinaYear(year) + "年 " + monthDay;
    }

    /**
     * 编辑笔记 - 可直接复制笔记
     * 
     * @param isCopy 是否是复制笔记
     */
    private void diaryEditClick(boolean isCopy) {
        // Chooses the editor from the item. Category "1009" shows a toast and opens nothing. A
        // "1001" NoteDataInfo whose ntype is non-empty and not "note" opens
        // WebTemplateEditActivity with its theme names. Any other category opens
        // WebEditorActivity. isCopy adds one extra.
        Intent i = null;
        final BaseDataInfo dataInfo = mAct.mDataInfo;

        // 图片故事，暂时尚不支持编辑
        if (dataInfo.dataCategory.equals("1009")) {
            ToastUtil.makeText(mAct, "图片故事暂时无法编辑，尽情期待");
        }

        else {
            // 笔记
            if (dataInfo.dataCategory.equals("1001")) {
                if (dataInfo instanceof NoteDataInfo) {
                    // 主题笔记
                    if (((NoteDataInfo) dataInfo).ntype != null && !((NoteDataInfo) dataInfo).ntype.isEmpty() && !((NoteDataInfo) dataInfo).ntype.equals("note")) {
                        // JsonDataInfo is filled from the note only to read its ntype and
                        // templateName for the theme extras.
                        JsonDataInfo jsonDataInfo = new JsonDataInfo();
                        jsonDataInfo.init((NoteDataInfo) dataInfo);

                        i = new Intent(mAct, WebTemplateEditActivity.class);
                        i.putExtra("baseThemeName", jsonDataInfo.ntype);
                        i.putExtra("themeName", jsonDataInfo.templateName);
                    }
                    // 系统自带结构
                    else {
                        i = new Intent(mAct, WebEditorActivity.class);
                    }
                }
            }
            // 其他情况
            else {
                i = new Intent(mAct, WebEditorActivity.class);
            }
            // Extras shared by both editors: the current id, the activity's dataIds, and
            // isNew=false.
            i.putExtra("dataInfoId", mAct.mDataInfo.dataId);
            i.putExtra("dataInfoIds", mAct.dataIds);
            i.putExtra("isNew", false);
            // Keeps a static reference to this screen on the application class before the editor
            // starts.
            YinjiApplication.tempActivity = mAct;

            // The "isCopy" extra is added only on the copy path and is absent otherwise.
            if (isCopy) {
                i.putExtra("isCopy", true);
            }
            mAct.startActivity(i);
        }
    }

    /**
     * Async lookup of the marks whose content id is dataId; on success the first result is posted
     * to the main handler as message 12346.
     */
    private void getAllMarks(String dataId) {
        MarkDataManager.asyncGetMarkDataListByContentId(new ICallBackManager() {

            @Override
            public void onSuccess(Object... msg) {
                sendMainHandlerMessage(12346, msg[0]);
            }
        }, dataId);
    }

    /**
     * Asks for confirmation first; on the positive button the single id is wrapped in a list for
     * the batch API, then the toast and the shortcut reload flag follow right after the call
     * returns.
     */
    private void sendShortCut(final String dataId) {
        new MaterialDialog.Builder(mAct)
                .content("是否将这篇笔记添加至我的快捷？")
                .positiveText(R.string.template_delete_yes)
                .negativeText(R.string.template_delete_no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        ArrayList<String> ids = new ArrayList<String>();
                        ids.add(dataId);
                        NoteManager.addToShortcutBatch(ids);
                        CommUtils.showToast("添加成功");
                        YinjiApplication.should_load_short_cut_again = true;
                    }
                }).show();
    }

    /**
     * 获取笔记的字数并显示
     * 
     * @param activity
     */
    private void getTextCount(final NoteViewFragmentActivity activity) {
        // Counts come from a static map keyed by dataId. If the map or the item is null the label
        // is left untouched; a missing or empty entry shows "无统计".
        if (NoteViewFragmentActivity.textCountMap != null && activity.mDataInfo != null) {
            String s = NoteViewFragmentActivity.textCountMap.get(activity.mDataInfo.dataId);
            if (s != null && !s.isEmpty()) {
                activity.info_text_count.setText(s);
            }
            else {
                activity.info_text_count.setText("无统计");
            }
        }
    }

    /**
     * Moves the note to trash asynchronously. The toast, four reload flags and finish happen only
     * in onSuccess; onFailed does nothing, so on failure the screen stays open with no message.
     */
    private void showDeleteDialog(final String dataId) {
        new MaterialDialog.Builder(mAct).content("确认删除这篇笔记?").positiveText("删除").positiveColor(Color.RED).negativeText(R.string.template_delete_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        ArrayList<String> deleteList = new ArrayList<String>();
                        deleteList.add(dataId);

                        TrashManager.asyncMoveToTrashBatch(deleteList, new ICallBack() {

                            @Override
                            public void onSuccess(Object... msg) {
                                CommUtils.showToast("删除成功");
                                YinjiApplication.should_load_short_cut_again = true;
                                YinjiApplication.should_load_note_again = true;
                                YinjiApplication.should_load_collect_again = true;
                                YinjiApplication.should_load_story_again = true;
                                mAct.finish();
                            }

                            @Override
                            public void onFailed(Object... msg) {
                            }
                        });
                    }
                }).show();
    }

    /**
     * 删除收藏夹弹框
     * 
     * @param dataId
     */
    private void showDeleteCollectDialog(final String dataId) {
        // Unlike the note delete, deleteTrashData is called directly and the toast, the
        // collect-book, story and collect flags, and finish follow at once, without waiting for a
        // result.
        new MaterialDialog.Builder(mAct).content("确认删除这篇收藏?").positiveText("删除").positiveColor(Color.RED).negativeText(R.string.template_delete_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        ArrayList<String> deleteList = new ArrayList<String>();
                        deleteList.add(dataId);

                        TrashManager.deleteTrashData(deleteList);

                        CommUtils.showToast("删除成功");
                        YinjiApplication.should_load_collect_book_again = true;
                        YinjiApplication.should_load_story_again = true;
                        YinjiApplication.should_load_collect_again = true;
                        mAct.finish();

                    }
                }).show();
    }

    /**
     * Closes the share panel, then opens the picture preview. The template is the note's
     * templateName, falling back to "TheOne" when it is null or empty or the item is not a
     * NoteDataInfo. `tag` ("pic_share" or "pic_save") passes the requested action along.
     */
    private void goToPreview(String tag, NoteViewFragmentActivity activity) {
        activity.noteViewFragmentInitAnimator.selectShare(false);
        String template = "";
        Intent intent = new Intent(activity, PreviewPictureActivity.class);
        if (activity.mDataInfo instanceof NoteDataInfo) {
            template = ((NoteDataInfo) activity.mDataInfo).templateName;
        }

        if (template == null || template.length() <= 0) {
            template = "TheOne";
        }
        intent.putExtra("shareDataInfo", activity.mDataInfo);
        intent.putExtra("shareTemplate", template);
        intent.putExtra("tag", tag);
        activity.startActivity(intent);
    }

    @Override
    protected void initEventListener() {

    }

    public void initTemplateFragment(final NoteViewFragmentActivity activity) {
        // The more-templates button lives inside the animator's template layout. It is hidden when
        // there is no network, and the click checks again because connectivity can change while
        // the panel is open.
        TextView more = (TextView) activity.noteViewFragmentInitAnimator.layout_edit_template.findViewById(R.id.iv_show_more_template);
        // 无网络时，不显示模板更多按钮
        if (!CommUtils.hasInternet()) {
            more.setVisibility(View.GONE);
        }
        // Reassigned on every build, so only the latest listener is active. Non-note items do
        // nothing on tap. Theme mode uses request code 1232 with the base theme and theme name;
        // otherwise code 1231 with the note's template (default "TheClassic"), the global theme
        // and isBrower=true. The codes let onActivityResult tell the two launches apart.
        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!CommUtils.hasInternet()) {
                    CommUtils.showToast("当前无网络哦");
                }
                else {
                    if (activity.mDataInfo instanceof NoteDataInfo) {
                        Intent intentTemplate = new Intent(activity, TemplateSelectActivity.class);
                        // 主题模板
                        if(activity.isTheme) {
                            intentTemplate.putExtra("mBaseTheme", activity.mBaseThemeName);
                            intentTemplate.putExtra("templateName", activity.mThemeName);
                            activity.startActivityForResult(intentTemplate, 1232);
                        }
                        // 普通的全局模板
                        else {
                            if (((NoteDataInfo) activity.mDataInfo).templateName != null && !((NoteDataInfo) activity.mDataInfo).templateName.isEmpty()) {
                                intentTemplate.putExtra("templateName", ((NoteDataInfo) activity.mDataInfo).templateName);// 模板名称
                            }
                            else {
                                intentTemplate.putExtra("templateName", "TheClassic");// 模板名称
                            }
                            intentTemplate.putExtra("theme", activity.mSysCurrentTheme);// 全局主题
                            intentTemplate.putExtra("isBrower", true);
                            activity.startActivityForResult(intentTemplate, 1231);
                        }
                    }
                }

            }
        });

        // initTemplateDatas must run before the titles and adapter are set, since it rebuilds
        // mDatas and mTemplateAdapter; the indicator is then bound starting at page 0.
        template_type_viewpager = (ViewPager) activity.noteViewFragmentInitAnimator.layout_edit_template.findViewById(R.id.template_type_viewpager);
        ll_template_type = (ViewPagerTemplateIndicator) activity.noteViewFragmentInitAnimator.layout_edit_template.findViewById(R.id.ll_template_indicator);
        initTemplateDatas();

        ll_template_type.setTabItemTitles(mDatas);
        template_type_viewpager.setAdapter(mTemplateAdapter);// 设置适配器
        ll_template_type.setViewPager(template_type_viewpager, 0);

    }

    /**
     * Clears the old pages, then picks the layout. Theme mode, or a missing template properties
     * file, gives one tab holding all of templateList; otherwise templates are grouped into
     * category tabs read from that file. A new ViewPagerAdapter wraps the rebuilt pages each time.
     */
    private void initTemplateDatas() {
        if (mTabContents.size() != 0) {
            mTabContents.clear();
        }
        if(mAct.isTheme) {
            getAllNativeTemplate();
        }
        else {
            if (new File(EditorConst.TEMPLATE_PROPERTY_PATH).exists()) {
                getAllTemplateName();
            }
            else {
                getAllNativeTemplate();
            }
        }

        mTemplateAdapter = new ViewPagerAdapter(mTabContents, mAct);
    }

    /**
     * 加载本地模板的名字到viewpager
     * */
    private void getAllNativeTemplate() {
        // mDatas gets exactly one title here, so the loop inflates a single page holding the whole
        // templateList.
        if (mDatas.size() > 0) {
            mDatas.clear();
        }

        if (adapterList.size() > 0) {
            adapterList.clear();
        }

        mDatas.add("已下载");

        for (int i = 0; i < mDatas.size(); i++) {
            View layout_template_viewpager = LayoutInflater.from(mAct).inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, mAct.templateList);
            mTabContents.add(layout_template_viewpager);// 加入viewList集合
        }

    }

    /**
     * Builds category tabs. The properties file, read as UTF-8, maps a template's protocol_name to
     * a category name, which is written into that template's template_id on the shared list. If
     * loading throws, the exception is printed, prop stays empty, and no tabs or pages result.
     */
    private void getAllTemplateName() {
        if (mDatas.size() > 0) {
            mDatas.clear();
        }

        if (adapterList.size() > 0) {
            adapterList.clear();
        }
        Properties prop = new Properties();
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(EditorConst.TEMPLATE_PROPERTY_PATH), "UTF-8"));
            prop.load(buffer);
            buffer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        for (TemplateInfo templateInfo : mAct.templateList) {
            if (prop.containsKey(templateInfo.protocol_name)) {
                String name = prop.getProperty(templateInfo.protocol_name);
                templateInfo.template_id = name;
                // 分类名不重复加入
                if (!mDatas.contains(templateInfo.template_id)) {
                    mDatas.add(templateInfo.template_id);
                }
            }
        }

        // Each page gets the templates of its category whose info.json exists under
        // TEMPLATE_PATH/protocol_name; a template without that file appears on no page.
        for (int i = 0; i < mDatas.size(); i++) {
            ArrayList<TemplateInfo> arrayList = new ArrayList<TemplateInfo>();
            for (TemplateInfo templateInfo : mAct.templateList) {
                File file = new File(ResourceManager.TEMPLATE_PATH + File.separator + templateInfo.protocol_name + File.separator + "info.json");
                if (file.exists() && mDatas.get(i).equals(templateInfo.template_id)) {
                    arrayList.add(templateInfo);
                }
            }

            View layout_template_viewpager = LayoutInflater.from(mAct).inflate(R.layout.layout_template_viewpager, null);
            initTemplateData(layout_template_viewpager, arrayList);

            // 定位
            for (TemplateInfo templateInfo : arrayList) {
                if (mAct.mDataInfo instanceof NoteDataInfo) {
                    if (templateInfo.protocol_name.equals(((NoteDataInfo) mAct.mDataInfo).templateName)) {
                        ViewPagerTemplateIndicator.currtAdapter = i;
                    }
                }
            }

            mTabContents.add(layout_template_viewpager);// 加入viewList集合
        }

        // initTemplateData highlighted the note's template on every page, so every page except
        // currtAdapter is cleared here, leaving one highlighted page.
        for (int i = 0; i < adapterList.size(); i++) {
            if (i != ViewPagerTemplateIndicator.currtAdapter) {
                adapterList.get(i).setSelectPosition("");
            }

        }

    }

    /**
     * Lays the grid out as a single horizontal row: one column per template, each 110dp converted
     * to pixels, with 25px reserved per item. For example, density 2 and four templates give 220px
     * columns and a grid width of 4 × 245 = 980px. An empty list gives width 0 and zero columns.
     */
    private void initTemplateData(View view, final ArrayList<TemplateInfo> list) {
        GridView grid = (GridView) view.findViewById(R.id.grid);

        int size = list.size();
        int length = 110;
        DisplayMetrics dm = new DisplayMetrics();
        mAct.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int butmWidth = (int) (length * density);
        int gridviewWidth = size * (butmWidth + 25);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid.setLayoutParams(params);
        grid.setColumnWidth(butmWidth);
        grid.setHorizontalSpacing(20);
        grid.setStretchMode(GridView.NO_STRETCH);
        grid.setNumColumns(size);

        // Appended to adapterList as the page is created, so adapter order matches page order.
        final TemplateGridViewAdapter templateGridViewAdapter = new TemplateGridViewAdapter(mAct, list, mAct.isTheme);
        adapterList.add(templateGridViewAdapter);
        grid.setAdapter(templateGridViewAdapter);

        // 对当前正在使用的模板高亮显示
        if (mAct.mDataInfo instanceof NoteDataInfo) {
            // The adapter is given the template's name rather than a position; a name absent from
            // this page's list gives that page no highlight.
            templateGridViewAdapter.setSelectPosition(((NoteDataInfo) mAct.mDataInfo).templateName);
        }

        // 保存选中的模板并高亮显示
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long l) {
                // Taps are handled only when CommUtils.isCheckClickTime(1000) returns true.
                if (CommUtils.isCheckClickTime(1000)) {

                    TemplateInfo templateInfo = list.get(position);
                    // In theme mode the chosen template also becomes the activity's base theme and
                    // theme name, so a later more-templates launch carries them.
                    if(mAct.isTheme) {
                        mAct.mBaseThemeName = templateInfo.theme_id;
                        mAct.mThemeName = templateInfo.protocol_name;
                    }

                    // The template is saved by protocol name, every page's highlight is cleared,
                    // and then only this page's adapter highlights the choice, so at most one item
                    // is lit across pages. Non-note items are saved and cleared but get no
                    // highlight.
                    mAct.isClicked = true;
                    mAct.saveTemplate(templateInfo.protocol_name);
                    for (int i = 0; i < adapterList.size(); i++) {
                        adapterList.get(i).setSelectPosition("");
                    }

                    if (mAct.mDataInfo instanceof NoteDataInfo) {
                        templateGridViewAdapter.setSelectPosition(templateInfo.protocol_name);
                    }
                }
            }
        });

    }

}
