package com.weldario.app.unit.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weldario.mark.common.component.OnDownloadCompleteListener;
import com.weldario.mark.model.entity.ThemeInfo;

/**
 * Downloads a theme's letter paper through the app's DataService (action
 * com.weldario.mark.app.theme.download, which installs it into THEME_PATH/theme_id/letter_paper)
 * and follows its progress broadcasts (com.weldario.mark.app.download_progress_template with
 * templateName &lt;letter_paper&gt;.zip): the progress bar, when there is one, shows the percent;
 * at 100 the listener is told, at -2 a toast says it failed.
 */
public class DownLoadThemeView {

	private final Context context;
	private final ProgressBar progressBar;
	private final ThemeInfo themeInfo;
	private OnDownloadCompleteListener listener;
	private BroadcastReceiver receiver;

	public DownLoadThemeView(Context context, ProgressBar progressBar, ThemeInfo themeInfo) {
		this.context = context;
		this.progressBar = progressBar;
		this.themeInfo = themeInfo;
	}

	/**
	 * Starts the download; a download of this view already under way is not started again.
	 */
	public void downloadTheme(OnDownloadCompleteListener listener) {
		this.listener = listener;
		// A second call only swaps in the new listener; the receiver already registered reports to
		// it.
		if (receiver != null) {
			return;
		}
		final String zipName = themeInfo.letter_paper + ".zip";
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Progress broadcasts for every template share one action, so only this theme's
				// zip name counts.
				if (!zipName.equals(intent.getStringExtra("templateName"))) {
					return;
				}
				// A missing extra reads as -3, which matches no branch; 0 and other negatives are
				// ignored too.
				int progress = intent.getIntExtra("progress_template", -3);
				if (progress == 100) {
					// Unregisters before telling the listener, so a listener that calls
					// downloadTheme again starts a fresh download.
					finish();
					if (DownLoadThemeView.this.listener != null) {
						DownLoadThemeView.this.listener.onDownloadComplete();
					}
				} else if (progress == -2) {
					finish();
					Toast.makeText(context, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
				} else if (progress > 0 && progressBar != null) {
					progressBar.setProgress(progress);
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.weldario.mark.app.download_progress_template");
		// Registered before the service starts so no early progress broadcast is missed.
		context.registerReceiver(receiver, filter);
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		Intent intent = new Intent("com.weldario.mark.app.theme.download");
		intent.putExtra("BaseName", themeInfo.theme_id);
		intent.putExtra("ThemeName", themeInfo.letter_paper);
		intent.putExtra("ThemeUrl", themeInfo.down_url);
		// Makes the intent explicit; recent Android versions reject implicit service intents.
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	private void finish() {
		if (receiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered.
			try {
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				// already gone with its context
			}
			receiver = null;
		}
	}
}
