/*
 * Shows a list of local image paths in a full-screen dialog with a swipeable pager, a one-based
 * "current/total" counter and a bottom sheet for saving the shown image. The constructor builds
 * everything through init, so show only has to display the dialog. Paging updates mPosition, which
 * savePic later reads to pick the file to copy. The long press, the more icon, the save and cancel
 * buttons and the background all go through selectLongClick, which animates the sheet height
 * between zero and its measured height and shows or hides the dim background.
 */
package com.weldario.app.unit.view.zoomimage;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldario.app.unit.R;
import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.manager.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 类描述： 观看图片工具类
 */
public class ImagPagerUtil {

    private Activity mActivity;
    private Dialog dialog;
    private List<String> mPicList;
    private int mPosition;
    private TextView tv_img_current_index;
    private View view_bg;
    private int lookHeight;
    private LinearLayout layout_pic_look;
    private ValueAnimator animator;
    private TextView tv_pic_save;
    private TextView tv_cancel;
    private ImageView iv_white_more;
    /**
     * Holds whether the save sheet is open; it is set on each selectLongClick call.
     */
    public boolean isClickShare = false;
    private ViewPager mViewPager;
    private int screenWidth;

    public ImagPagerUtil(Activity activity, ArrayList<String> picList , int position){
        mPicList = picList;
        mActivity = activity;
        mPosition= position;
        init();
    }

    public void show(){
        dialog.show();
    }

    /** 初始化*/
    private void init() {
        dialog = new Dialog(mActivity, R.style.fullDialog);
        RelativeLayout contentView = (RelativeLayout) View.inflate(mActivity, R.layout.view_dialogpager_img, null);
        layout_pic_look = getView(contentView,R.id.layout_pic_look);
        view_bg = getView(contentView,R.id.view_bg);
        tv_pic_save = getView(contentView,R.id.tv_pic_save);
        tv_cancel = getView(contentView,R.id.tv_cancel);

        // Measured once here; selectLongClick animates to and from this height, so later changes
        // to the sheet's content don't change how far it opens.
        lookHeight = CommUtils.getMeasureHeight(layout_pic_look);

        mViewPager = getView(contentView,R.id.view_pager);
        iv_white_more = getView(contentView,R.id.iv_white_more);
        tv_img_current_index = getView(contentView,R.id.tv_img_current_index);

        dialog.setContentView(contentView);
        initListener();

        // The counter is one-based: position 2 in a list of 5 shows "3/5". With position 0 an
        // empty list shows "1/0", and a null list throws here.
        tv_img_current_index.setText((mPosition+1)+"/"+mPicList.size());
        initViewPager();
    }

    private void initListener() {
        tv_pic_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save runs before the sheet closes, so the toast from savePic appears while
                // the sheet slides down.
                savePic();
                selectLongClick(false);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLongClick(false);
            }
        });
        view_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLongClick(false);
            }
        });
        iv_white_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLongClick(true);
            }
        });
    }

    /**
     * Copies the current page's file byte for byte into ResourceManager.YINJINOTE_PATH, using a
     * name built from the current millisecond time, then asks the media scanner to index it.
     * Nothing happens when the global sd path is empty.
     */
    private void savePic() {
        if(!GlobalFileAccessor.getInstance().sdPath.equals("")){
            String s = mPicList.get(mPosition).replace("file://", "");
            String oriPath= s;

            String savePath = ResourceManager.YINJINOTE_PATH + File.separator+"yinji_"+System.currentTimeMillis()+".jpg";
            File f=new File(savePath);
            try {
                // Any file already at the generated path is replaced by a fresh empty one; a
                // failure to create it is only logged.
                if(f.exists()){
                    f.delete();
                }
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileChannel fcin;
            FileChannel fcout;
            try {
                FileInputStream fin=new FileInputStream(new File(oriPath));
                FileOutputStream fout=new FileOutputStream(f);
                fcin=fin.getChannel();
                fcout=fout.getChannel();
                //大小
                ByteBuffer buffer=ByteBuffer.allocateDirect(1024);

                while(true){
                    buffer.clear();

                    int r=0;
                    try {
                        // A read error shows the error toast and returns, so there is no success
                        // toast and no media scan.
                        r=fcin.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        CommUtils.showToast("保存出错");
                        return;
                    }
                    if(r==-1){
                        break;
                    }
                    buffer.flip();
                    try {
                        fcout.write(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                CommUtils.showToast("保存出错");
                return;
            }catch (NullPointerException e){
                e.printStackTrace();
                CommUtils.showToast("保存出错");
                return;
            }

            CommUtils.showToast("路径保存为："+savePath);
            fileScan(savePath);//更新图库
        }
    }

    //发广播，让图库更新
    public void fileScan(String file) {
        // Builds a file URI from the absolute save path and broadcasts
        // ACTION_MEDIA_SCANNER_SCAN_FILE, so the gallery picks up the new image.
        Uri data = Uri.parse("file://"+ file);
        mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
    }

    private void initViewPager(){
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Keeps mPosition in step with the visible page, so savePic copies the image the
                // user is looking at.
                mPosition = pos;
                tv_img_current_index.setText((pos+1)+"/"+mPicList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        MyImagPagerAdapter myImagPagerAdapter = new MyImagPagerAdapter();
        mViewPager.setAdapter(myImagPagerAdapter);
        // Called after the adapter is set, so the pager can jump straight to the requested page.
        mViewPager.setCurrentItem(mPosition);
    }

    /**
     * Builds one page per list entry from the pager layout and decodes the bitmap on the calling
     * thread; tapping a page closes the dialog and a long press opens the save sheet.
     */
    class MyImagPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View v = LayoutInflater.from(mActivity).inflate(
                    R.layout.pager, null);
            final ImageView imageView = (ImageView) v.findViewById(R.id.zoomimageview);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    selectLongClick(true);
                    return true;
                }
            });
            // If loading throws, the inflated view is returned without being added to the
            // container.
            try {
                imageView.setImageBitmap(getLoacalBitmap(mPicList.get(position).replace("file://","")));
            } catch (Exception e) {
                return v;
            }
            view.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Returns zero for a null or empty list, otherwise its size.
            return mPicList != null && mPicList.size() > 0 ? mPicList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own view, because instantiateItem returns the inflated
            // view as the key.
            return view == object;
        }
    }

    /**
     * Decodes a bitmap from a plain file path; returns null when the file can't be opened or
     * BitmapFactory can't decode the stream.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Each call builds a new 300 ms animator that writes the animated value straight into the
     * sheet's layout height. Opening runs from 0 to lookHeight and shows the background; closing
     * runs from lookHeight to 0 and hides the background at once.
     */
    public void selectLongClick(boolean isShow){
        isClickShare = isShow;
        if(isShow){
            animator = ValueAnimator.ofInt(0,lookHeight);
            view_bg.setVisibility(View.VISIBLE);
        }else {
            animator = ValueAnimator.ofInt(lookHeight,0);
            view_bg.setVisibility(View.GONE);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animator.getAnimatedValue();
                layout_pic_look.getLayoutParams().height = value;
                layout_pic_look.requestLayout();
            }
        });
        animator.setDuration(300).start();
    }


    /**
     * Generic findViewById whose result type is taken from the assignment target, which spares a
     * cast at each call.
     */
    public static final <E extends View> E getView(View parent, int id) {
        try {
            return (E) parent.findViewById(id);
        } catch (ClassCastException ex) {
            Log.e("ImagPageUtil", "Could not cast View to concrete class \n"
                    + ex.getMessage());
            throw ex;
        }
    }
}
