/*
 * Turns a list of templates into a grid with sticky section headers. Items share a header when
 * their type matches, or their template id when the type is empty. Each cell's ViewHolder is kept
 * as the view's tag and bound to one TemplateInfo. It registers with DownloadManager, so download
 * state and progress callbacks redraw the cell on the UI thread. Tapping a cell starts a download,
 * opens a share dialog or redraws, depending on the stored download state. The selected protocol
 * name sits in a static field that clicks and setSelectPosition write and downloaded cells read to
 * draw their selection mark.
 */
package com.tonicartos.widget.stickygridheaders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.app.unit.activity.TemplateDetailActivity;
import com.weldario.app.unit.activity.TemplateSelectActivity;
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.model.entity.TemplateConfigInfo;
import com.weldario.mark.model.manager.TemplateManager;
import com.weldario.webeditor.downloadmanager.DownloadInfo;
import com.weldario.webeditor.downloadmanager.DownloadManager;
import com.weldario.webeditor.downloadmanager.DownloadManager.DownloadObserver;
import com.weldario.webeditor.view.WaveView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Generic in T, but getHeaderId, getHeaderView and the click handlers cast items to TemplateInfo,
 * so in practice the list holds TemplateInfo objects.
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter
        implements StickyGridHeadersSimpleAdapter, OnClickListener {

    protected static final String TAG = StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();

    private TemplateSelectActivity context;

    private List<T> mItems;

    private LayoutInflater mInflater;

    private int mHeaderResId;

    private int mItemResId;

    /**
     * Static so the static nested ViewHolder can compare each cell against it; every instance of
     * this adapter shares one value.
     */
    private static String protocol_name = "";
    /**
     * Static and overwritten by each init call, so the options passed to the most recently built
     * adapter apply to every cell's image load.
     */
    private static DisplayImageOptions displayImageOptions;

    public StickyGridHeadersSimpleArrayAdapter(TemplateSelectActivity context,
                                               int headerResId, int itemResId, DisplayImageOptions displayImageOptions) {
        init(context, headerResId, itemResId, displayImageOptions);
    }

    public StickyGridHeadersSimpleArrayAdapter(TemplateSelectActivity context,
                                               T[] items, int headerResId, int itemResId,
                                               DisplayImageOptions displayImageOptions) {
        init(context, headerResId, itemResId, displayImageOptions);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        // mItems stays null until setTemplateList runs, so the grid shows nothing until then.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public long getHeaderId(int position) {
        // The id groups items under one header: it is the hash of the type when the type is
        // non-empty, otherwise the hash of template_id. For example, two items both typed
        // "festival" get the same id and sit under one header.
        long headId = 0;
        Object item = getItem(position);

        // Both branches cast, so an item that is not a TemplateInfo throws ClassCastException
        // here.
        TemplateInfo templateInfo = item instanceof TemplateInfo ? (TemplateInfo) item : (TemplateInfo) item;
        // template_id must be non-null even when a type is present, because its hash is taken
        // first.
        headId = templateInfo.template_id.hashCode();
        if (null != templateInfo.type && !templateInfo.type.isEmpty()) {
            headId = templateInfo.type.hashCode();
        }

        return headId;
    }

    @Override
    public View getHeaderView(int position, View convertView,
                              ViewGroup parent) {
        HeaderViewHolder holder;
        // Header views are recycled; the holder stored as the tag avoids repeating findViewById on
        // reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(mHeaderResId, parent, false);
            holder = new HeaderViewHolder();
            holder.head = (TextView) convertView.findViewById(R.id.head);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Object item = getItem(position);
        TemplateInfo templateInfo = item instanceof TemplateInfo ? (TemplateInfo) item : null;
        ArrayList<TemplateConfigInfo> templateConfigs;
        // The static isTheme flag chooses which config list names and colours the headers.
        if (DownloadManager.isTheme) {
            templateConfigs = TemplateManager.getThemeConfig();
        } else {
            templateConfigs = TemplateManager.getTemplateConfig();
        }

        // The first config whose type equals the item's non-empty type wins; failing that, a
        // config whose type equals the template id also matches, mirroring the grouping in
        // getHeaderId. On a match the item's type_name is overwritten and the colour applied. With
        // no match, the text keeps the item's existing type_name and the recycled view's previous
        // colour.
        for (TemplateConfigInfo templateConfigInfo : templateConfigs) {
            if (templateInfo.type != null && !templateInfo.type.isEmpty() && templateConfigInfo.type.equals(templateInfo.type)) {
                templateInfo.type_name = templateConfigInfo.name;
                String c = templateConfigInfo.color.toString();
                // Color.parseColor throws IllegalArgumentException if the config colour is not a
                // parsable colour string.
                holder.head.setTextColor(Color.parseColor(c));
                break;
            } else if (templateConfigInfo.type.equals(templateInfo.template_id)) {
                templateInfo.type_name = templateConfigInfo.name;
                String c = templateConfigInfo.color.toString();
                holder.head.setTextColor(Color.parseColor(c));
                break;
            }
        }
        holder.head.setText(templateInfo.type_name);
        return convertView;
    }

    @Override
    public T getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mItemResId, parent, false);
        }

        // A recycled view reuses its holder from the tag; only a freshly inflated view builds a
        // new holder, and that constructor registers another download observer.
        ViewHolder viewHolder = ViewHolder.getHolder(context, convertView, this);

        final T templateInfo = getItem(position);
        if (templateInfo instanceof TemplateInfo) {
            // Rebinding points the holder at this item, so later progress callbacks compare
            // downloads against the template now shown, not the one the view last displayed.
            viewHolder.setTemplateInfo((TemplateInfo) templateInfo);
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DownloadInfo downloadInfo = DownloadManager.getInstance()
                            .getDownloadInfo((TemplateInfo) templateInfo);
                    // The clicked template becomes the selection before branching, so a redraw
                    // triggered below marks it.
                    protocol_name = ((TemplateInfo) templateInfo).protocol_name;
                    // With no download record the template downloads. States 6 and 7 open the
                    // share dialog, state 4 only redraws so the new selection mark appears, and
                    // any other state starts the download again.
                    if (downloadInfo == null) {
                        DownloadManager.getInstance().download((TemplateInfo) templateInfo);
                    } else {
                        if (downloadInfo.getState() == 6) {
                            showShareDialog(downloadInfo);
                        } else if (downloadInfo.getState() == 7) {

                            showShareDialog(downloadInfo);
                        } else if (downloadInfo.getState() == 4) {
                            notifyDataSetChanged();
                        } else {  //下载
                            DownloadManager.getInstance().download((TemplateInfo) templateInfo);
                        }
                    }
                }
            });
            //查看模板详情----------
            viewHolder.iv_template_zoom.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context, TemplateDetailActivity.class);
                    // The whole list is passed, cast to Serializable, so the runtime list type
                    // must be serializable or this cast throws.
                    intent.putExtra("list", (Serializable) mItems);
                    intent.putExtra("index", position);
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    private String getTemplateName(Properties pro, String protocol_name) {
        String templateName = pro.getProperty(protocol_name);
        return templateName;
    }

    /**
     * Keeps templates whose protocol name maps, through pro, to the given name. Every template's
     * protocol name must be a key in pro, since getProperty returns null for a missing key and
     * equals would then throw.
     */
    private ArrayList<TemplateInfo> getTemplateList(Properties pro, ArrayList<TemplateInfo> templates, String protocol_name) {
        ArrayList<TemplateInfo> templateProDrawable = new ArrayList<TemplateInfo>();

        for (TemplateInfo templateInfo : templates) {
            String aliasName = pro.getProperty(templateInfo.protocol_name);
            if (aliasName.equals(protocol_name)) {
                templateProDrawable.add(templateInfo);
            }
        }
        return templateProDrawable;
    }


    /**
     * Holds one cell's views and acts as a DownloadManager observer. Callbacks arrive for every
     * download, so each holder filters them by comparing the download id with its bound template's
     * protocol name hash.
     */
    static class ViewHolder implements DownloadObserver {
        private TemplateInfo templateInfo;
        private Activity mContent;
        private StickyGridHeadersSimpleArrayAdapter arrayAdapter;
        public ImageView imageView;
        public ImageView selectMark;
        public FrameLayout fl_wave;
        public ImageView bg;
        public ImageView iv_template_down;
        public WaveView waveView;
        public ImageView selectBg;
        public TextView tv_tempalte_name;
        public ImageView iv_template_lock;
        public ImageView iv_template_zoom;

        public ViewHolder(Activity content, View convertView, StickyGridHeadersSimpleArrayAdapter arrayAdapter) {
            this.arrayAdapter = arrayAdapter;
            mContent = content;
            imageView = (ImageView) convertView.findViewById(R.id.iv_template_pic);
            selectMark = (ImageView) convertView.findViewById(R.id.iv_template_select);
            fl_wave = (FrameLayout) convertView.findViewById(R.id.fl_wave);
            bg = (ImageView) convertView.findViewById(R.id.iv_template_pic_bg);
            iv_template_down = (ImageView) convertView.findViewById(R.id.iv_template_down);
            selectBg = (ImageView) convertView.findViewById(R.id.iv_template_slid_select_bg);
            tv_tempalte_name = (TextView) convertView.findViewById(R.id.tv_tempalte_name);
            iv_template_lock = (ImageView) convertView.findViewById(R.id.iv_template_lock);
            iv_template_zoom = (ImageView) convertView.findViewById(R.id.iv_template_zoom);
            // The zoom button that opens the detail screen is hidden in theme mode.
            if (DownloadManager.isTheme) {
                iv_template_zoom.setVisibility(View.GONE);
            } else {
                iv_template_zoom.setVisibility(View.VISIBLE);
            }
            // Each holder inflates its own WaveView into fl_wave to show download progress.
            waveView = (WaveView) View.inflate(mContent, R.layout.view_waveview, null);
            fl_wave.addView(waveView);
            DownloadManager.getInstance().registerDownloadObserver(this);
        }

        /* 获取ViewHolder */
        public static ViewHolder getHolder(Activity mContent, View convertView, StickyGridHeadersSimpleArrayAdapter arrayAdapter) {
            // Views that never went through this method carry no holder tag, so one is built and
            // stored on first use.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (null == holder) {
                holder = new ViewHolder(mContent, convertView, arrayAdapter);
                convertView.setTag(holder);
            }
            return holder;
        }

        @Override
        public void onDownloadStateChange(final DownloadInfo downloadInfo) {

            // Callbacks can arrive off the main thread, so the refresh is posted. Each registered
            // holder posts its own notifyDataSetChanged, so one state change causes one redraw per
            // live holder.
            mContent.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    arrayAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onDownloadProgressChange(final DownloadInfo downloadInfo) {

            mContent.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // templateInfo is null until setTemplateInfo has run for this holder.
                    if (templateInfo != null) {
                        if (templateInfo.protocol_name.hashCode() == downloadInfo.getId()) {
                            waveView.setVisibility(View.VISIBLE);

                            bg.setVisibility(View.GONE);
                            iv_template_down.setVisibility(View.GONE);
                            // The percentage is bytes done over total; for example 512 of 2048
                            // bytes gives 25. A size of zero makes the float division Infinity or
                            // NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                            float progress = downloadInfo.getCurrentLength()
                                    * 100f / downloadInfo.getSize();
                            CommLog.e("download",downloadInfo.getTemplateName()+"::::::::"+(int) progress);
                            waveView.setProgress((int) progress);
                        }
                    }
                }
            });

        }

        /* 刷新Holder对应的templateInfo */
        private void setTemplateInfo(TemplateInfo templateInfo) {
            this.templateInfo = templateInfo;
            // initInfo supplies the download record for this template; the redraw only runs when
            // its id matches the template's protocol name hash.
            DownloadInfo downloadInfo = DownloadManager.getInstance()
                    .initInfo(templateInfo);

            if (downloadInfo != null
                    && downloadInfo.getId() == templateInfo.protocol_name.hashCode()) {
                refreshDownloadState(downloadInfo);
            }
        }

        private void refreshDownloadState(final DownloadInfo downloadInfo) {
            if (templateInfo == null) {
                return;
            }

            // Rechecked here because the holder may have been rebound to another template after
            // the record was fetched.
            if (templateInfo.protocol_name.hashCode() == downloadInfo.getId()) {
                // In states 4, 6 and 7 the thumbnail value is treated as a local file path and
                // checked with File.exists before loading.
                final String path = downloadInfo.getThumbnailUrl();

                mContent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (downloadInfo.getState()) {
                            case 0:
                                // 显示下载按钮
                                iv_template_lock.setVisibility(View.GONE);
                                selectMark.setVisibility(View.GONE);
                                selectBg.setVisibility(View.GONE);
                                bg.setVisibility(View.VISIBLE);
                                iv_template_down.setVisibility(View.VISIBLE);
                                tv_tempalte_name.setText(downloadInfo.getTemplateName());
                                // The image view's tag remembers the last loaded address, so
                                // rebinding the same template skips reloading the image.
                                if (!templateInfo.thumbnail_url.equals(imageView.getTag())) {
                                    imageView.setTag(downloadInfo.getThumbnailUrl());
                                    ImageLoader.getInstance().displayImage(downloadInfo.getThumbnailUrl(), imageView, displayImageOptions);
                                }
                                break;
                            case 4:
                                bg.setVisibility(View.GONE);
                                iv_template_lock.setVisibility(View.GONE);
                                waveView.setVisibility(View.GONE);
                                try {
                                    tv_tempalte_name.setText(templateInfo.template_name);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (new File(path).exists() && !path.equals(imageView.getTag())) {
                                    imageView.setTag(path);
                                    ImageLoader.getInstance().displayImage("file://" + path, imageView, displayImageOptions);
                                }
                                // Only the downloaded template matching the shared selection shows
                                // the selection mark, and it also copies its theme id and protocol
                                // name into TemplateSelectActivity's static fields.
                                if (protocol_name.equals(templateInfo.protocol_name)) {
                                    selectMark.setVisibility(View.VISIBLE);
                                    selectBg.setVisibility(View.VISIBLE);
                                    TemplateSelectActivity.mBaseTheme = templateInfo.theme_id;
                                    TemplateSelectActivity.templateName = templateInfo.protocol_name;
                                } else {
                                    selectMark.setVisibility(View.GONE);
                                    selectBg.setVisibility(View.GONE);
                                }
                                bg.setVisibility(View.GONE);
                                iv_template_down.setVisibility(View.GONE);
                                break;
                            case 6:
                            // States 6 and 7 draw the same locked look, preferring the local
                            // thumbnail and falling back to the remote address when the file is
                            // absent.
                            case 7:
                                // 上锁
                                iv_template_lock.setVisibility(View.VISIBLE);
                                selectMark.setVisibility(View.GONE);
                                selectBg.setVisibility(View.GONE);
                                waveView.setVisibility(View.GONE);
                                bg.setVisibility(View.VISIBLE);
                                iv_template_down.setVisibility(View.GONE);
                                tv_tempalte_name.setText(downloadInfo.getTemplateName());
                                if (new File(path).exists()) {
                                    if (!path.equals(imageView.getTag())) {
                                        imageView.setTag(path);
                                        ImageLoader.getInstance().displayImage("file://" + path, imageView, displayImageOptions);
                                    }
                                } else {
                                    if (!templateInfo.thumbnail_url.equals(imageView.getTag())) {
                                        imageView.setTag(downloadInfo.getThumbnailUrl());
                                        ImageLoader.getInstance().displayImage(downloadInfo.getThumbnailUrl(), imageView, displayImageOptions);
                                    }
                                }
                            default:
                                break;
                        }
                    }

                });
            }

        }

    }


    /**
     * Holds the one share dialog so the close button can dismiss it; a new call replaces the
     * reference.
     */
    private Dialog myDialog;

    /**
     * 显示分享框
     */
    private void showShareDialog(DownloadInfo downloadInfo) {
        myDialog = new Dialog(context, R.style.sharedialog);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lock_share, null);
        ImageView iv_close = (ImageView) dialogView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        // The activity's shareTemplateLock fills the dialog's content for this download and
        // receives the dialog itself.
        context.shareTemplateLock.setDialogLayout(dialogView, downloadInfo, myDialog);
        myDialog.setContentView(dialogView);
        Window dialogWindow = myDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        myDialog.show();
        // The dialog ignores back presses and outside touches, so the close icon handled in
        // onClick is the way to dismiss it.
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);

    }

    private void dismissLoadingmyDialog() {
        // The reference is cleared after dismissing, so a second call does nothing.
        if (myDialog != null && myDialog.isShowing()) {
            myDialog.dismiss();
            myDialog = null;
        }
    }

    protected class HeaderViewHolder {
        public TextView head;
    }


    /**
     * Only changes the shared selection; the mark moves on the next redraw, since nothing here
     * notifies the grid.
     */
    public void setSelectPosition(String name) {
        CommLog.e("模板名称：" + name);
        protocol_name = name;
    }

    private void init(TemplateSelectActivity context, int headerResId,
                      int itemResId, DisplayImageOptions displayImageOptions) {
        // The options are stored in a static field, replacing any set by another instance.
        StickyGridHeadersSimpleArrayAdapter.displayImageOptions = displayImageOptions;
        mHeaderResId = headerResId;
        mItemResId = itemResId;
        this.context = context;
        mInflater = LayoutInflater.from(context);


    }

    public void setTemplateList(List<T> items) {
        // The list reference is kept as given, so later changes to it appear after the next
        // notifyDataSetChanged.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // This adapter is the click listener only for the dialog's close icon, so other ids are
        // ignored.
        if (v.getId() == R.id.iv_close) {
            dismissLoadingmyDialog();
        }

    }
}
