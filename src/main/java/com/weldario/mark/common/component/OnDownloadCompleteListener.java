package com.weldario.mark.common.component;

/**
 * Callback run when a download has finished.
 */
public interface OnDownloadCompleteListener {

	/**
	 * Takes no arguments: no file or result comes with the call.
	 */
	void onDownloadComplete();
}
