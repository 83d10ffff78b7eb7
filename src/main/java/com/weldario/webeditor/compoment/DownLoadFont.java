/*
 * Starts a font download by sending an explicit intent with the zip name to a service in this app,
 * then listens for progress broadcasts. ProgressReceiver updates the WaveView and posts messages
 * to a Handler. When progress reaches 100, the Handler unregisters the receiver and unzips the
 * archive into Const.FONT_PATH, passing the listener on to the extractor. The receiver reference
 * is static, so while any instance has it registered, no new font download can start.
 */
package com.weldario.webeditor.compoment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.Const;
import com.weldario.webeditor.view.WaveView;

import java.io.File;

/**
 * 字体下载
 */
public class DownLoadFont {

	/**
	 * Shared by all instances; its flag, not whether this reference is null, tells whether a
	 * download is being followed.
	 */
	public static ProgressReceiver receiver;
	private Context context;
	private WaveView wave_view_font;
	private String mFontName = "";
	/**
	 * Lets only the instance that registered the receiver unregister it.
	 */
	private boolean isReceiverRegisted; // 广播接收者是否注册过
	private OnDownloadCompleteListener downloadCompleteListener;

	private boolean isDownloading = false;
	private int ringWidth = 10;
	private static final int DOWNLOAD_OK = 221;
	private static final int DOWNLOAD_FAILED = 222;
	private static final int DOWNLOADING = 223;
	/**
	 * -1 when idle, 0 after a broadcast for another font, and otherwise the last percentage
	 * received.
	 */
	private int mProgress = -1;

	public DownLoadFont(Context context, String fontName,WaveView wave_view_font) {
		this.context = context;
		this.wave_view_font = wave_view_font;
		// Kept with the .ttf suffix because onReceive matches it against the broadcast's "tag"
		// extra.
		this.mFontName = fontName + ".ttf";
	}

	/**
	 * 开启字体下载 注册接收者
	 * @param downloadCompleteListener
	 */
	public void downloadFont(OnDownloadCompleteListener downloadCompleteListener) {
		this.downloadCompleteListener = downloadCompleteListener;
		// Does nothing while the shared receiver is registered, so a second call, even for another
		// font, is dropped until the first download succeeds or fails.
		if (null == receiver || (null != receiver && !receiver.getRegisteFlag())) {
			Intent intent = new Intent();
			// replace swaps the "ttf" text, so "kai.ttf" becomes "kai.zip".
			String fontName = mFontName.replace("ttf", "zip");
			intent.putExtra("fontName", fontName);
			intent.setAction("com.weldario.mark.app.font.download");
			String pkgNameString = context.getPackageName();
			// setPackage makes the intent explicit, which newer Android versions require for
			// startService.
			intent.setPackage(context.getPackageName());
			context.startService(intent);
			registerReceiver();
		}
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceiver() {
		// A new receiver replaces the static one each time; downloadFont calls this only when the
		// old one is null or already unregistered.
		receiver = new ProgressReceiver();
		IntentFilter filter = new IntentFilter("com.weldario.mark.app.download_progress");
		context.registerReceiver(receiver, filter);
		receiver.setRegisteFlag(true);
		isReceiverRegisted = true;
	}

	/**
	 * 反注册广播接收者
	 */
	private void unRegisterReceiver() {
		// Unregistering a receiver twice throws IllegalArgumentException, so the shared flag
		// guards against that, while the instance flag limits unregistering to the registering
		// instance.
		if (null != receiver && isReceiverRegisted) {
			if (receiver.getRegisteFlag()) {
				context.unregisterReceiver(receiver);
				receiver.setRegisteFlag(false);
				isReceiverRegisted = false;
			}
		}
	}

	/**
	 * 接收者
	 */
	public class ProgressReceiver extends BroadcastReceiver {

		private boolean flag = false;

		public boolean getRegisteFlag() {
			return this.flag;
		}

		public void setRegisteFlag(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (handler != null) {
				String theme_font_name = intent.getStringExtra("tag");
				// Progress codes: -2 means failure, 100 means done, and any other positive value
				// updates the wave; 0 and the default -3 used when the extra is missing are
				// ignored.
				if (theme_font_name.equals(mFontName)) {
					int progress = intent.getIntExtra("progress", -3);
					if (progress == -2) { // 下载失败
						handler.sendEmptyMessageDelayed(DOWNLOAD_FAILED, 100);
					}else if(progress==100){ // 停止，注销广播接收者
						handler.sendEmptyMessageDelayed(DOWNLOAD_OK, 100);
					} else if (progress > 0) { // 更新进度
						mProgress = progress;
						wave_view_font.setProgress(mProgress);
						handler.sendEmptyMessageDelayed(DOWNLOADING, 5);
						CommLog.e("font","当前下载进度："+mProgress);
					} 
				} else {
					// A broadcast for another font still marks this instance as downloading, with
					// progress 0.
					mProgress = 0;
					handler.sendEmptyMessageDelayed(DOWNLOADING, 5);
				}
			} 
		}
	}

	/**
	 * Bound to the looper of the thread that constructs this object, which must have one; the
	 * toast and the unzip task start on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case DOWNLOAD_OK:	
				// Resets progress and frees the shared receiver before extracting, so another
				// download may begin while unzipping runs.
				mProgress = -1;
				unRegisterReceiver();
				isDownloading = false;
				doZipExtractorWork(downloadCompleteListener);
				break;
			case DOWNLOAD_FAILED: 
				// A failure unregisters the receiver, so a later downloadFont can start a new
				// download.
				unRegisterReceiver();
				isDownloading = false;
				Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				break;	
			case DOWNLOADING: 
				isDownloading = true;
				break;	
			default:
				break;
			}
		};
	};

	public void doZipExtractorWork(OnDownloadCompleteListener downloadCompleteListener) {
		// Example: "kai.ttf" reads FONT_PATH/kai.zip and extracts into FONT_PATH itself.
		String mZipName = mFontName.replace("ttf", "zip");
		String pathIn = Const.FONT_PATH + File.separator + mZipName;
		String pathOut = Const.FONT_PATH + File.separator;
		// 解压字体
		ZipExtractorTaskFont mTask = new ZipExtractorTaskFont(pathIn, pathOut, context, true,downloadCompleteListener);
		mTask.execute();
	}
	
	/**
	 * True from the first handled progress broadcast until success or failure; it is still false
	 * between downloadFont and that first broadcast.
	 */
	public boolean isDownloading(){
		return isDownloading;
	}
	
}
