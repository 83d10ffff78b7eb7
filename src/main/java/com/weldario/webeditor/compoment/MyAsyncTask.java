package com.weldario.webeditor.compoment;

import android.content.Context;
import android.os.AsyncTask;

import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.multiphoto.ImageItem;
import com.weldario.webeditor.utils.EditorUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Copies picked pictures into the app's files folder, in the background, each under a new name
 * (the time plus its place in the list, with its own extension; gif byte for byte, others through
 * EditorUtils.copyFileToFile). The PostExecuteListener then gets the copies as one string of
 * "file://" addresses joined by commas, in the order picked; a picture that can't be copied is
 * left out.
 */
public class MyAsyncTask extends AsyncTask<ArrayList<ImageItem>, Void, String> {

	public interface PostExecuteListener {
		void postExecuteExe(String paths);
	}

	private final Context context;
	private PostExecuteListener listener;

	public MyAsyncTask(Context context) {
		this.context = context;
	}

	public void setListener(PostExecuteListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(ArrayList<ImageItem>... lists) {
		StringBuilder paths = new StringBuilder();
		// With no list, or a null one, the listener gets an empty string.
		ArrayList<ImageItem> images = lists.length > 0 ? lists[0] : null;
		if (images == null) {
			return "";
		}
		// One time serves the whole batch; the index keeps the names apart, e.g. "<time>_0.png",
		// "<time>_1.jpg".
		long time = System.currentTimeMillis();
		for (int i = 0; i < images.size(); i++) {
			String path = images.get(i).path;
			// A skipped entry still uses up its index, so a name keeps the picture's place in the
			// list.
			if (path == null || !new File(path).isFile()) {
				continue;
			}
			int dot = path.lastIndexOf('.');
			// The dot must follow the last separator: "/a.b/photo" gets ".jpg", not ".b/photo".
			String suffix = dot > path.lastIndexOf(File.separatorChar) ? path.substring(dot) : ".jpg";
			File to = new File(GlobalFileAccessor.getInstance().fileDir, time + "_" + i + suffix);
			try {
				// The case is ignored, so ".GIF" is copied byte for byte as well.
				if (suffix.equalsIgnoreCase(".gif")) {
					EditorUtils.fileChannelCopy(new File(path), to);
				} else {
					EditorUtils.copyFileToFile(context, new File(path), to);
				}
			} catch (Exception e) {
				// A picture that fails is left out of the result, and the others go on.
				continue;
			}
			// Commas go only between entries, so one copy gives a single address with no comma.
			if (paths.length() > 0) {
				paths.append(',');
			}
			paths.append("file://").append(to.getAbsolutePath());
		}
		return paths.toString();
	}

	@Override
	protected void onPostExecute(String paths) {
		// Without a listener the result is dropped.
		if (listener != null) {
			listener.postExecuteExe(paths);
		}
	}
}
