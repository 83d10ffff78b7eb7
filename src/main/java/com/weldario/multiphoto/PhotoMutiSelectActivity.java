/*
 * onCreate reads the extras, wires the buttons, fills paths through loadPictures and then binds
 * the grid, whose taps go to onPictureTap. In single mode a tap hands one path straight to
 * deliver; in multi mode taps toggle entries in selected, and the grid and the title are redrawn
 * from that list after each change. deliver wraps the chosen paths as ImageItem objects, then
 * either starts the editor or sets the result, and finishes in both cases. The adapter reads paths
 * and selected directly, so both lists must be changed before notifyDataSetChanged is called.
 */
package com.weldario.multiphoto;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Lists the pictures on the device's external storage, newest first, and lets the user pick one
 * ("moreSelect" false: a tap picks it) or several ("moreSelect" true, at most "maxSelect" when
 * that is above 0; "完成" hands them back).
 * <p>
 * Started for a result, it returns the picks as an ArrayList of ImageItem under
 * "extra_result_items" with result code 1004. Started with "isStory" true (from a theme picker),
 * it instead opens the template editor with its own extras (theme, letter paper, notebook, tag,
 * time) plus the picks, and closes.
 */
public class PhotoMutiSelectActivity extends Activity {

	private static final String EXTRA_RESULT_ITEMS = "extra_result_items";
	private static final int RESULT_CODE_ITEMS = 1004;
	/** Opened in story mode; named by class so this package doesn't depend on the app screens. */
	private static final String TEMPLATE_EDITOR = "com.weldario.app.note.activity.WebTemplateEditActivity";
	private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

	private boolean moreSelect;
	private int maxSelect;
	private final List<String> paths = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private TextView titleView;
	private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_muti_select);
		moreSelect = getIntent().getBooleanExtra("moreSelect", false);
		maxSelect = getIntent().getIntExtra("maxSelect", 0);
		// A missing, zero or negative maxSelect means no limit: with Integer.MAX_VALUE the size
		// check in onPictureTap never refuses a pick, and updateTitle shows only the count,
		// without a total.
		if (maxSelect <= 0) {
			maxSelect = Integer.MAX_VALUE;
		}
		titleView = (TextView) findViewById(R.id.photo_muti_select_title);
		View done = findViewById(R.id.photo_muti_select_done);
		// The done button is needed only when several pictures can be picked, since single mode
		// delivers on the first tap.
		done.setVisibility(moreSelect ? View.VISIBLE : View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected.isEmpty()) {
					Toast.makeText(PhotoMutiSelectActivity.this, "请至少选择一张图片", Toast.LENGTH_SHORT).show();
				} else {
					deliver(selected);
				}
			}
		});
		findViewById(R.id.photo_muti_select_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// paths must be filled before the adapter is created, because the grid reads its count
		// from paths as soon as the adapter is set.
		loadPictures();
		GridView grid = (GridView) findViewById(R.id.photo_muti_select_grid);
		grid.setEmptyView(findViewById(R.id.photo_muti_select_empty));
		adapter = new PhotoAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position indexes paths directly, the same list the adapter's getItem
				// reads.
				onPictureTap(paths.get(position));
			}
		});
		updateTitle();
	}

	private void onPictureTap(String path) {
		if (!moreSelect) {
			ArrayList<String> one = new ArrayList<String>();
			one.add(path);
			deliver(one);
			return;
		}
		// A tap on a picked picture always unpicks it, even at the limit; a new pick is refused
		// once selected holds maxSelect entries, so with maxSelect 3 the fourth new tap only shows
		// the toast and leaves grid and title as they were.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxSelect) {
			Toast.makeText(this, "最多只能选择" + maxSelect + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	private void updateTitle() {
		if (!moreSelect) {
			titleView.setText("选择图片");
		} else if (maxSelect == Integer.MAX_VALUE) {
			titleView.setText("已选择" + selected.size() + "张");
		} else {
			titleView.setText("已选择" + selected.size() + "/" + maxSelect);
		}
	}

	private void deliver(List<String> picked) {
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		for (String path : picked) {
			items.add(new ImageItem(path));
		}
		// In story mode every extra of the incoming intent is copied to the editor first, and
		// isNew and the picks are put afterwards, so they replace any incoming extras of the same
		// names.
		if (getIntent().getBooleanExtra("isStory", false)) {
			Intent editor = new Intent();
			editor.setClassName(this, TEMPLATE_EDITOR);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				editor.putExtras(extras);
			}
			editor.putExtra("isNew", true);
			editor.putExtra(EXTRA_RESULT_ITEMS, items);
			startActivity(editor);
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT_ITEMS, items);
			// The result code is 1004 rather than RESULT_OK, so callers must test for that code to
			// read the picks.
			setResult(RESULT_CODE_ITEMS, data);
		}
		finish();
	}

	/**
	 * Fills paths, newest first, from the media store, or by walking the external storage when the
	 * media store gives nothing.
	 */
	private void loadPictures() {
		// times maps each path to its last-modified time; it filters duplicate rows from the media
		// store and is the sort key, so every path put in paths must also get an entry here.
		final HashMap<String, Long> times = new HashMap<String, Long>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					File file = path == null ? null : new File(path);
					// Rows without a path, or whose file is no longer on disk, are skipped.
					if (file != null && file.isFile() && !times.containsKey(path)) {
						paths.add(path);
						times.put(path, file.lastModified());
					}
				}
			} finally {
				cursor.close();
			}
		}
		// The storage walk runs only when the media store yields no usable file at all.
		if (paths.isEmpty()) {
			walk(Environment.getExternalStorageDirectory(), times);
		}
		Collections.sort(paths, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Comparing b to a sorts by descending time: a file modified at 2000 comes before
				// one modified at 1000.
				return times.get(b).compareTo(times.get(a));
			}
		});
	}

	private void walk(File dir, HashMap<String, Long> times) {
		// listFiles gives null for an unreadable folder or a plain file, which ends this branch of
		// the walk.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// A name starting with a dot is skipped, and for a folder that skips its whole
			// subtree.
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				walk(file, times);
			} else if (isPicture(file.getName())) {
				paths.add(file.getAbsolutePath());
				times.put(file.getAbsolutePath(), file.lastModified());
			}
		}
	}

	private static boolean isPicture(String name) {
		// Lower-casing with Locale.US makes "PHOTO.JPG" match ".jpg" whatever the device language.
		String lower = name.toLowerCase(Locale.US);
		for (String suffix : IMAGE_SUFFIXES) {
			if (lower.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	private class PhotoAdapter extends BaseAdapter {
		/**
		 * A third of the screen width, used both as the cell height and as the size asked of the
		 * image loader.
		 */
		private final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public String getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_photo_muti_select, parent, false);
				// Layout params are set only when a cell is inflated, since they are the same for
				// every position.
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
			}
			String path = paths.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.photo_muti_select_image);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.photo_muti_select_check);
			GlideImageLoader.displayImageMulti(path, image, cellSize, cellSize);
			// The check box is set on every bind because a recycled cell still shows the state of
			// its previous picture.
			check.setVisibility(moreSelect ? View.VISIBLE : View.GONE);
			check.setChecked(selected.contains(path));
			return convertView;
		}
	}
}
