/*
 * Supplies a Gallery with one picture per theme in the list it was given. getView reuses a
 * recycled ImageView or builds one sized from the screen width. It then loads the downloaded
 * rendering file when it exists on disk, and the thumbnail address when it does not.
 */
package com.weldario.app.note.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.weldario.mark.common.utils.ScreenUtils;
import com.weldario.mark.model.entity.ThemeInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.multiphoto.GlideImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Preview pictures of the themes in the template picker's gallery: the downloaded template's
 * rendering.png when there is one, else the theme's thumbnail address.
 */
public class TemplateSelectGalleryAdapter extends BaseAdapter {

	private final Activity mActivity;
	private final ArrayList<ThemeInfo> mThemes;

	public TemplateSelectGalleryAdapter(Activity activity, ArrayList<ThemeInfo> themes) {
		mActivity = activity;
		// A null list becomes an empty one, so getCount returns 0. A non-null list is kept as it
		// is, not copied.
		mThemes = themes == null ? new ArrayList<ThemeInfo>() : themes;
	}

	@Override
	public int getCount() {
		return mThemes.size();
	}

	@Override
	public Object getItem(int position) {
		return mThemes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		if (convertView instanceof ImageView) {
			iv = (ImageView) convertView;
		} else {
			iv = new ImageView(mActivity);
			// The width is 60% of the screen and the height is 1.42 times that. On a 1080 px wide
			// screen this gives 648 by 920 px.
			int width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.6f);
			iv.setLayoutParams(new Gallery.LayoutParams(width, (int) (width * 1.42f)));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}
		ThemeInfo theme = mThemes.get(position);
		// The path is THEME_PATH/theme_id/letter_paper/rendering.png, built from the theme's own
		// fields.
		File rendering = new File(ResourceManager.THEME_PATH + File.separator + theme.theme_id + File.separator
				+ theme.letter_paper + File.separator + "rendering.png");
		if (rendering.exists()) {
			GlideImageLoader.displayImageGif("file://" + rendering.getAbsolutePath(), iv);
		} else {
			GlideImageLoader.displayImageRound(theme.thumbnail_url, iv);
		}
		return iv;
	}
}
