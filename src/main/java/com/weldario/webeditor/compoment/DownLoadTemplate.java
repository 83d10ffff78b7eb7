/*
 * Downloads one template archive by starting a service in this app with the archive's zip name and
 * URL, then follows progress broadcasts on an action separate from the font download's. A static
 * ProgressReceiver matches broadcasts by zip name, feeds percentages to the WaveView and posts
 * outcomes to a Handler, which unregisters the receiver on success or failure. On success the
 * archive in TEMPLATE_ZIP_PATH is unzipped into a folder named after protocol_name under
 * TEMPLATE_PATH. That is the folder TemplateGridViewAdapter reads thumbnails from for non-theme
 * items. Because every instance shares the one receiver, only one template download is followed at
 * a time.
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
import com.weldario.mark.model.entity.TemplateInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.view.WaveView;

import java.io.File;

/**
 * 模板、主题下载
 */
public class DownLoadTemplate {

	public static ProgressReceiver receiver;
	protected Context context;
	protected TemplateInfo mTemplateInfo;
	private WaveView mWaveView;
	private boolean isReceiverRegisted; // 广播接收者是否注册过
	private OnDownloadCompleteListener downloadCompleteListener;

	private boolean isDownloading = false;
	private static final int DOWNLOAD_OK = 221;
	private static final int DOWNLOAD_FAILED = 222;
	private static final int DOWNLOADING = 223;
	private int mProgress = -1;

	/**
	 * Leaves context and mTemplateInfo null, so downloadTemplate and doZipExtractorWork need them
	 * set first; the fields are protected so a subclass can set them.
	 */
	public DownLoadTemplate() {
		super();
	}

	public DownLoadTemplate(Context context, TemplateInfo templateInfo, WaveView waveView) {
		this.context = context;
		this.mTemplateInfo = templateInfo;
		this.mWaveView = waveView;
	}

	/**
	 * 开启模板下载 注册接收者
	 * @param downloadCompleteListener
	 */
	public void downloadTemplate(OnDownloadCompleteListener downloadCompleteListener) {
		this.downloadCompleteListener = downloadCompleteListener;
		// Skips the start while any instance's receiver is registered, so a second request is
		// dropped until the first succeeds or fails.
		if (null == receiver
				|| (null != receiver && !receiver.getRegisteFlag())) {
			Intent intent = new Intent();
			// This zip name is also the key onReceive matches against the "templateName" extra;
			// for example, protocol_name "a" gives "a.zip".
			intent.putExtra("templateName", mTemplateInfo.protocol_name + ".zip");
			intent.putExtra("templateUrl", mTemplateInfo.down_url);
			intent.setAction("com.weldario.mark.app.template.download");
			intent.setPackage(context.getPackageName());
			context.startService(intent);
			registerReceiver();
		} 
	}

	/**
	 * 注册广播接收者
	 */
	private void registerReceiver() {
		receiver = new ProgressReceiver();
		// Listens on the template progress action, so font progress broadcasts never reach this
		// receiver.
		IntentFilter filter = new IntentFilter("com.weldario.mark.app.download_progress_template");
		context.registerReceiver(receiver, filter);
		receiver.setRegisteFlag(true);
		isReceiverRegisted = true;
	}

	/**
	 * 反注册广播接收者
	 */
	public void unRegisterReceiver() {
		// Public so code outside can release the receiver; any exception from unregistering is
		// printed rather than thrown.
		try{
			if (null != receiver && isReceiverRegisted) {
				if (receiver.getRegisteFlag()) {
					context.unregisterReceiver(receiver);
					receiver.setRegisteFlag(false);
					isReceiverRegisted = false;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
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
				String template_theme_name = intent.getStringExtra("templateName");
				if (template_theme_name.equals
						(mTemplateInfo.protocol_name + ".zip")) {
					// Reads "progress_template", not "progress"; -2 means failure, 100 means done,
					// other positive values update the wave, and 0 or the default -3 are ignored.
					int progress = intent.getIntExtra("progress_template", -3);
					if (progress == -2) { // 下载失败
						handler.sendEmptyMessageDelayed(DOWNLOAD_FAILED, 100);
					}else if(progress==100){ // 停止，注销广播接收者
						handler.sendEmptyMessageDelayed(DOWNLOAD_OK, 100);
					} else if (progress > 0) { // 更新进度
						mProgress = progress;
						handler.sendEmptyMessageDelayed(DOWNLOADING, 5);
						CommLog.e("template","当前下载进度："+mProgress);
						mWaveView.setProgress(mProgress);
					}
				} else {
					// A broadcast for another template still marks this instance as downloading.
					mProgress = 0;
					handler.sendEmptyMessageDelayed(DOWNLOADING, 5);
				}
			} else {
				context.unregisterReceiver(receiver);
			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructs this object, so the toast and the
	 * extractor start on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case DOWNLOAD_OK:
					mProgress = -1;
					// Unregisters before extracting, so a new template download may start while
					// this archive is still being unzipped.
					unRegisterReceiver();
					isDownloading = false;
					doZipExtractorWork(downloadCompleteListener);
					break;
				case DOWNLOAD_FAILED:
					isDownloading = false;
					Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
					unRegisterReceiver();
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
		// Example: protocol_name "a" reads TEMPLATE_ZIP_PATH/a.zip and writes into
		// TEMPLATE_PATH/a; the listener is handed to ZipExtractorTaskTemplate rather than called
		// here.
		String pathIn = ResourceManager.TEMPLATE_ZIP_PATH + File.separator + mTemplateInfo.protocol_name + ".zip";
		String pathOut = ResourceManager.TEMPLATE_PATH + File.separator + mTemplateInfo.protocol_name;
		ZipExtractorTaskTemplate mTask = new ZipExtractorTaskTemplate(pathIn, pathOut, context, true, downloadCompleteListener);
		mTask.execute();
	}

	/**
	 * True only after a progress broadcast has been handled, and false again after success or
	 * failure.
	 */
	public boolean isDownloading(){
		return isDownloading;
	}

}
