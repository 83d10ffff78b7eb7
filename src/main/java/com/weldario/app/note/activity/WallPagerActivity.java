/*
 * Lets the user choose the home page wallpaper from a grid. onCreate builds the list of paths (the
 * built-in marker first, then the copied pictures), checks the current one from UserManager's
 * background, and wires the taps: the extra last cell opens the photo picker, and any other cell
 * saves its path. A picked photo is copied into the wallpaper folder under a timestamped name,
 * then saved like the others. setWallpaper writes the path to the user's settings, stores an empty
 * string for the built-in one, raises the application flag and closes.
 */
package com.weldario.app.note.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldario.app.note.R;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.compoment.NightModeToggle;
import com.weldario.mark.common.base.BaseActivity;
import com.weldario.mark.common.base.BaseController;
import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.utils.BitmapUtils;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.model.manager.DBManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.UserManager;
import com.weldario.multiphoto.ImageItem;
import com.weldario.multiphoto.PhotoMutiSelectActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Changes the home page wallpaper: the built-in one, one of the pictures added before (kept in
 * the "wallpaper" folder of the app files), or a new picture from the device. The choice is the
 * user's "background" setting, which UserManager.getBackground reads; the home page redraws
 * itself when it comes back (YinjiApplication.should_change_background).
 */
public class WallPagerActivity extends BaseActivity implements View.OnClickListener {

	/** Stands for the built-in wallpaper (assets/background/background_default.jpg). */
	public static final String DEFAULT_WALLPAPER = "assets://background/background_default.jpg";
	/**
	 * Path inside the assets used to open the built-in image; DEFAULT_WALLPAPER is only the marker
	 * kept in the list.
	 */
	private static final String DEFAULT_ASSET = "background/background_default.jpg";
	/** Key of the user setting that holds the wallpaper path; UserManager.getBackground reads it. */
	private static final String SETTING_BACKGROUND = "background";
	/**
	 * The picker result is accepted only with this request code and result code RESULT_PICTURES.
	 */
	private static final int REQUEST_PICK_PICTURE = 1201;
	private static final int RESULT_PICTURES = 1004;

	public WallPagerAdapter mAdapter;
	public GridView gv_wall_pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (NightModeToggle.getState()) {
			setTheme(R.style.NightTheme);
		} else {
			setTheme(R.style.DayTheme);
		}
		setContentView(R.layout.act_wall_pager);
		findViewById(R.id.tv_back).setOnClickListener(this);
		gv_wall_pager = (GridView) findViewById(R.id.gv_wall_pager);
		mAdapter = new WallPagerAdapter(this);
		mAdapter.setData(loadWallpapers());
		FileInfo current = UserManager.getInstance().getBackground();
		// With no background set, the built-in cell is checked. A stored path that is no longer in
		// the folder matches no cell, so nothing is checked.
		mAdapter.setClickPathName(current != null ? current.getPathFilename() : DEFAULT_WALLPAPER);
		gv_wall_pager.setAdapter(mAdapter);
		gv_wall_pager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the add cell, which has no path.
				if (mAdapter.isAddItem(position)) {
					pickPicture();
				} else {
					setWallpaper((String) mAdapter.getItem(position));
				}
			}
		});

		// the flavour's add-on, if any (it sees mAdapter filled)
		String packageName = getPackageName();
		if (!packageName.equals("")) {
			try {
				// The class name is the package name plus ".controller.WallPagerController", and
				// its constructor must take this activity. Any failure, such as the class being
				// absent, is printed and the screen works without it.
				Class<?> clazz = Class.forName(packageName + ".controller.WallPagerController");
				Constructor<?> constructor = clazz.getConstructor(WallPagerActivity.class);
				otherControllers.add((BaseController) constructor.newInstance(this));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The built-in wallpaper first, then the added ones, newest first. */
	private ArrayList<String> loadWallpapers() {
		ArrayList<String> list = new ArrayList<>();
		// The built-in marker is always first, so it keeps position 0.
		list.add(DEFAULT_WALLPAPER);
		File[] files = getWallpaperDir().listFiles();
		if (files != null) {
			// Files are sorted by path. Copied names are "wall_" plus milliseconds, so name order
			// is time order while the numbers have the same digit count; reversing puts wall_2000
			// before wall_1000.
			Arrays.sort(files);
			ArrayList<String> added = new ArrayList<>();
			for (File file : files) {
				// Subfolders are skipped.
				if (file.isFile()) {
					added.add(file.getAbsolutePath());
				}
			}
			Collections.reverse(added);
			list.addAll(added);
		}
		return list;
	}

	private File getWallpaperDir() {
		// Falls back to the app's internal files folder when ResourceManager's path is null.
		File dir = new File(ResourceManager.FILES_ABSOLUTE_PATH != null ? ResourceManager.FILES_ABSOLUTE_PATH
				: getFilesDir().getAbsolutePath(), "wallpaper");
		// Created on every call, so both listing and copying find the folder; mkdirs just returns
		// false when it already exists.
		dir.mkdirs();
		return dir;
	}

	private void pickPicture() {
		Intent intent = new Intent(this, PhotoMutiSelectActivity.class);
		// Single selection, so only items.get(0) is read in onActivityResult.
		intent.putExtra("moreSelect", false);
		startActivityForResult(intent, REQUEST_PICK_PICTURE);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other result code leaves the screen unchanged.
		if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_PICTURES && data != null) {
			ArrayList<ImageItem> items = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
			if (items != null && !items.isEmpty() && items.get(0).path != null) {
				File source = new File(items.get(0).path);
				String name = source.getName();
				int dot = name.lastIndexOf('.');
				// Keeps the source extension: "IMG.png" gives ".png", and a name without a dot
				// gets ".jpg".
				String suffix = dot >= 0 ? name.substring(dot) : ".jpg";
				// The timestamp name keeps copies from colliding and gives loadWallpapers its time
				// order.
				File target = new File(getWallpaperDir(), "wall_" + System.currentTimeMillis() + suffix);
				FileUtils.fileChannelCopy(source, target);
				// The copy is checked by the target file, not by a return value: a missing or
				// zero-length file counts as a failed read.
				if (target.isFile() && target.length() > 0) {
					setWallpaper(target.getAbsolutePath());
				} else {
					CommUtils.showToast("图片读取失败");
				}
			}
		}
	}

	/**
	 * Saves the choice and closes; the home page picks it up when it comes back.
	 */
	private void setWallpaper(String path) {
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		// With no logged-in user there is no setting to write, so the screen only closes.
		if (userInfo == null) {
			finish();
			return;
		}
		// The built-in wallpaper is stored as an empty value; any other choice as its absolute
		// path.
		String value = DEFAULT_WALLPAPER.equals(path) ? "" : path;
		// The setting is stored per user id.
		DBManager.getSettingDAO(CommUtils.getContext(), userInfo.userid).updateSetting(SETTING_BACKGROUND, value);
		YinjiApplication.should_change_background = true;
		CommUtils.showToast("壁纸设置成功");
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}

	/**
	 * The wallpapers (paths, DEFAULT_WALLPAPER for the built-in one) and, last, the item that adds
	 * a picture. The wallpaper whose path is the click path is marked.
	 */
	public static class WallPagerAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<String> mPaths = new ArrayList<>();
		private String mClickPathName = "";
		private int mThumbWidth;
		private int mThumbHeight;

		public WallPagerAdapter(Context context) {
			mContext = context;
			// Each thumbnail is a third of the screen width with a 16:9 portrait height, for
			// example 1080 px wide giving 360 × 640.
			mThumbWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
			mThumbHeight = mThumbWidth * 16 / 9;
		}

		public void setData(ArrayList<String> paths) {
			mPaths = paths;
			notifyDataSetChanged();
		}

		public void setClickPathName(String pathName) {
			// Null becomes "", so the equals check in getView never compares against null.
			mClickPathName = pathName == null ? "" : pathName;
			notifyDataSetChanged();
		}

		public boolean isAddItem(int position) {
			// The add cell sits one past the last path.
			return position == mPaths.size();
		}

		@Override
		public int getCount() {
			// One extra cell for adding a picture.
			return mPaths.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the add cell; onItemClick checks isAddItem before casting.
			return isAddItem(position) ? null : mPaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wall_pager, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.iv_wall_pager);
			TextView checked = (TextView) convertView.findViewById(R.id.tv_wall_pager_checked);
			TextView add = (TextView) convertView.findViewById(R.id.tv_wall_pager_add);
			if (isAddItem(position)) {
				// Clears any image left on a recycled view.
				image.setImageBitmap(null);
				checked.setVisibility(View.GONE);
				add.setVisibility(View.VISIBLE);
			} else {
				String path = mPaths.get(position);
				// Thumbnails are decoded again on every getView call; there is no cache.
				image.setImageBitmap(loadThumb(path));
				checked.setVisibility(path.equals(mClickPathName) ? View.VISIBLE : View.GONE);
				add.setVisibility(View.GONE);
			}
			return convertView;
		}

		private Bitmap loadThumb(String path) {
			if (DEFAULT_WALLPAPER.equals(path)) {
				InputStream in = null;
				try {
					in = mContext.getAssets().open(DEFAULT_ASSET);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at a quarter of the width and height, one sixteenth of the pixels.
					options.inSampleSize = 4;
					return BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					// An unreadable asset leaves the cell empty.
					return null;
				} finally {
					// The finally block closes the stream even after the return inside try.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Every path other than the built-in marker is a file path, decoded by BitmapUtils
			// against the thumbnail size.
			return BitmapUtils.getSampledBitmap(path, mThumbWidth, mThumbHeight);
		}
	}
}
