package com.weldario.webeditor.compoment;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.file.ZipFileProcess;

import java.io.File;

/**
 * Unpacks a downloaded font zip (&lt;name&gt;.zip holding &lt;name&gt;.ttf) into the font folder in
 * the background, then tells the listener; a zip that can't be unpacked gives a toast instead.
 * With replaceAll false, a folder that already holds files is left as it is.
 */
public class ZipExtractorTaskFont extends AsyncTask<Void, Void, Boolean> {

	private final File zipFile;
	private final String outDir;
	private final Context context;
	private final boolean replaceAll;
	private final OnDownloadCompleteListener listener;

	public ZipExtractorTaskFont(String zipIn, String dirOut, Context context, boolean replaceAll,
			OnDownloadCompleteListener listener) {
		this.zipFile = new File(zipIn);
		this.outDir = dirOut;
		this.context = context;
		this.replaceAll = replaceAll;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Runs off the main thread; only the outcome goes to onPostExecute.
		return extract(zipFile, outDir, replaceAll);
	}

	@Override
	protected void onPostExecute(Boolean done) {
		// A folder that extract left as it is also counts as done, so the listener runs then too.
		if (done) {
			if (listener != null) {
				listener.onDownloadComplete();
			}
		} else {
			// Shown from onPostExecute, on the main thread.
			Toast.makeText(context, "字体解压失败，请稍后重试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unpacks zipFile into outDir (ZipFileProcess.unZip). Without replaceAll a folder that
	 * already holds files is left as it is.
	 */
	static boolean extract(File zipFile, String outDir, boolean replaceAll) {
		// list() is null when outDir doesn't exist or isn't a directory; the zip is then unpacked.
		String[] present = new File(outDir).list();
		// The zip isn't opened in this case, so a broken zip goes unnoticed while the folder has
		// files.
		if (!replaceAll && present != null && present.length > 0) {
			return true;
		}
		// With replaceAll the zip is unpacked whatever the folder already holds.
		return ZipFileProcess.unZip(zipFile, outDir);
	}
}
