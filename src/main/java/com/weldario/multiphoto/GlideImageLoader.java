/*
 * Wraps Glide in static methods that load an image from a URL or path string into an ImageView,
 * showing a failure drawable on error and cross-fading the result in. init must run first with a
 * Context, because every method passes the stored static context to Glide.with, and it is null
 * until then. The displayImage, displayImageDialog and displayImageMulti variants load through an
 * ImageViewTarget that stores Glide's Request in the view's tag under R.id.adapter_item_tag_key.
 * That leaves the plain tag free for the caller; TemplateGridViewAdapter keeps its thumbnail path
 * there. clearMemoryCache empties Glide's memory cache only when it is called on the main thread.
 */
package com.weldario.multiphoto;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.ImageViewTarget;

public class GlideImageLoader {
    private LoadingComplateListener listener;  
    /**
     * Context shared by every load; it stays null until init stores one.
     */
    private static Context mContext;

    /**
     * Call once before any display method, since all of them read the context stored here.
     */
    public static void init(Context context){
        mContext = context;
    }

    /**
     * No placeholder is set, so the view keeps its previous image until the new drawable or the
     * failure drawable replaces it.
     */
    public static void displayImage(String urlStr, final ImageView imageView) {
        Glide.with(mContext).load(urlStr)
                            .error(R.mipmap.listpic_loadingpic_fail)
                            .crossFade()
                            .into(new ImageViewTarget<GlideDrawable>(imageView) {
                                // Glide calls this with the decoded drawable; it replaces whatever
                                // the view showed.
                                @Override
                                protected void setResource(GlideDrawable resource) {
                                    imageView.setImageDrawable(resource);
                                }

                                @Override
                                public void setRequest(Request request) {
                                    // Glide keeps the request on the target so it can cancel an
                                    // earlier load into the same view; the tag key keeps this
                                    // apart from the view's plain tag.
                                    imageView.setTag(R.id.adapter_item_tag_key , request);
                                }

                                @Override
                                public Request getRequest() {
                                    // Returns the request stored by setRequest, or null if the
                                    // view has none, so Glide can clear a previous load before
                                    // starting this one.
                                    return (Request) imageView.getTag(R.id.adapter_item_tag_key);
                                }
                            });
    }

    public interface LoadingComplateListener {
        public void onLoadingComplete() ;
    }  

    private void setLoadingComplateListener(LoadingComplateListener listener){
        this.listener = listener;
    }

    /**
     * Same load as displayImage, but the listener is notified after the drawable is set; it may be
     * null, and on failure Glide shows the error drawable without calling setResource, so the
     * listener is not notified then.
     */
    public static void displayImageDialog(String imageUrl, final ImageView imageView, final LoadingComplateListener listener){
        Glide.with(mContext).load(imageUrl)
                .error(R.mipmap.listpic_loadingpic_fail)
                .crossFade()
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    @Override
                    protected void setResource(GlideDrawable resource) {
                        imageView.setImageDrawable(resource);
                        if (null != listener) {
                            listener.onLoadingComplete();
                        }
                    }

                    @Override
                    public void setRequest(Request request) {
                        imageView.setTag(R.id.adapter_item_tag_key , request);
                    }

                    @Override
                    public Request getRequest() {
                        return (Request) imageView.getTag(R.id.adapter_item_tag_key);
                    }
                });
    }

    /**
     * The view goes straight to Glide, so request tracking uses Glide's default view target
     * instead of the keyed tag.
     */
    public static void displayImageGif(String urlStr, final ImageView imageView) {
        Glide.with(mContext).load(urlStr)
                .error(R.mipmap.listpic_loadingpic_fail)
                .crossFade()
                .into(imageView);
    }

    public static void displayImageListGif(String urlStr, final ImageView imageView) {
        Glide.with(mContext).load(urlStr)
                .error(R.mipmap.listpic_loadingpic_fail)
                .crossFade()
                .into(imageView);
    }

    /**
     * Shows a loading placeholder while fetching, and uses a different failure drawable from the
     * other methods.
     */
    public static void displayImageRound(String urlStr, final ImageView imageView){
        Glide.with(mContext).load(urlStr)
                .placeholder(R.mipmap.pic_loadingdefoult_loading)
                .error(R.mipmap.pic_loadingdefoult_fail)
                .crossFade()
                .into(imageView);
    }

    /**
     * override makes Glide decode at the given pixel size rather than the view's measured size;
     * for example, 200 and 200 give a 200x200 image whatever the view's layout size.
     */
    public static void displayImage(String urlStr, final ImageView imageView, int width, int height)
    {
        Glide.with(mContext).load(urlStr)
                            .placeholder(R.mipmap.img_loading)
                            .error(R.mipmap.listpic_loadingpic_fail)
                            .override(width,height)
                            .crossFade()
                            .into(new ImageViewTarget<GlideDrawable>(imageView) {
                                @Override
                                protected void setResource(GlideDrawable resource) {
                                    imageView.setImageDrawable(resource);
                                }

                                @Override
                                public void setRequest(Request request) {
                                    imageView.setTag(R.id.adapter_item_tag_key , request);
                                }

                                @Override
                                public Request getRequest() {
                                    return (Request) imageView.getTag(R.id.adapter_item_tag_key);
                                }
                            });
    }

    public static void displayImageMulti(String urlStr, final ImageView imageView, int width, int height)
    {
        // Uses the same keyed-tag target as displayImage.
        Glide.with(mContext).load(urlStr)
                .error(R.mipmap.listpic_loadingpic_fail)
                .crossFade()
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    @Override
                    protected void setResource(GlideDrawable resource) {
                        imageView.setImageDrawable(resource);
                    }

                    @Override
                    public void setRequest(Request request) {
                        imageView.setTag(R.id.adapter_item_tag_key , request);
                    }

                    @Override
                    public Request getRequest() {
                        return (Request) imageView.getTag(R.id.adapter_item_tag_key);
                    }
                });
    }

    /**
     * Glide's clearMemory must run on the main thread, so calls from any other thread do nothing.
     */
    public static void clearMemoryCache()
    {
        try
        {
            if(Looper.myLooper() == Looper.getMainLooper())
            {
                Glide.get(mContext).clearMemory();
            }
        }
        catch(Exception e)
        {
            // Any exception from Glide is printed rather than passed to the caller.
            e.printStackTrace();
        }
    }
}
