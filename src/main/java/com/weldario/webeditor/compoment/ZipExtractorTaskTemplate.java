package com.weldario.webeditor.compoment;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weldario.mark.common.component.OnDownloadCompleteListener;

import java.io.File;

/**
 * Unpacks a downloaded template zip (its files at the top) into the template's folder in the
 * background, then tells the listener; a zip that can't be unpacked gives a toast instead. With
 * replaceAll false, a folder that already holds files is left as it is.
 */
public class ZipExtractorTaskTemplate extends AsyncTask<Void, Void, Boolean> {

	private final File zipFile;
	private final String outDir;
	private final Context context;
	private final boolean replaceAll;
	private final OnDownloadCompleteListener listener;

	public ZipExtractorTaskTemplate(String zipIn, String dirOut, Context context, boolean replaceAll,
			OnDownloadCompleteListener listener) {
		this.zipFile = new File(zipIn);
		this.outDir = dirOut;
		this.context = context;
		this.replaceAll = replaceAll;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Uses the font task's rule: without replaceAll, a template folder that already has files
		// is reported as done.
		return ZipExtractorTaskFont.extract(zipFile, outDir, replaceAll);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		// The listener also runs when nothing was unpacked because the folder already had files.
		if (done) {
			if (listener != null) {
				listener.onDownloadComplete();
			}
		} else {
			// Shown from onPostExecute, on the main thread.
			Toast.makeText(context, "模板解压失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}
}
