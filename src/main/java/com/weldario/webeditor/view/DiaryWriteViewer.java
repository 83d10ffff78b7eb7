package com.weldario.webeditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView the editors write in. The page is assembled from local files (template, scripts,
 * fonts and pictures under the app's folders), so JavaScript and file access are on. The
 * viewer's own client reports every finished page to the WebViewClientListener; a client that a
 * caller sets with setWebViewClient is chained in (it gets every callback first), so the listener
 * keeps working.
 */
public class DiaryWriteViewer extends WebView {

	/**
	 * Told when a page has finished loading, so the editor can fill it.
	 */
	public interface WebViewClientListener {
		/**
		 * Called on every finished load, reloads included.
		 */
		void onPageFinished();
	}

	private WebViewClientListener webViewClientListener;

	/**
	 * A field, so it exists only after super(...) returns; each constructor installs it after
	 * that.
	 */
	private final ChainedClient client = new ChainedClient(new Runnable() {
		@Override
		public void run() {
			// A page that finished before a listener was set is not told.
			if (webViewClientListener != null) {
				webViewClientListener.onPageFinished();
			}
		}
	});

	public DiaryWriteViewer(Context context) {
		super(context);
		initSettings(this);
		// super, not this: the override would make client its own inner client, and every callback
		// would recurse.
		super.setWebViewClient(client);
	}

	public DiaryWriteViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSettings(this);
		super.setWebViewClient(client);
	}

	public DiaryWriteViewer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSettings(this);
		super.setWebViewClient(client);
	}

	/**
	 * Settings for a page built from local files: scripts on, file:// pages may load other
	 * file:// files (scripts, css, fonts, pictures), UTF-8 text.
	 */
	public static void initSettings(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("utf-8");
	}

	public void setWebViewClientListener(WebViewClientListener listener) {
		this.webViewClientListener = listener;
	}

	/**
	 * The given client gets every callback as usual; the viewer's own page-finished hook still
	 * runs after it.
	 */
	@Override
	public void setWebViewClient(WebViewClient webViewClient) {
		client.setInner(webViewClient);
		// Set again so the WebView keeps holding the chain. Passing null clears inner and keeps
		// the hook.
		super.setWebViewClient(client);
	}

	/**
	 * A WebViewClient that passes the callbacks to the client a caller set (if any) and then runs
	 * its own hook when a page has finished.
	 */
	public static class ChainedClient extends WebViewClient {

		private final Runnable onPageFinished;
		private WebViewClient inner;

		public ChainedClient(Runnable onPageFinished) {
			this.onPageFinished = onPageFinished;
		}

		public void setInner(WebViewClient inner) {
			this.inner = inner;
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Without an inner client this is false, and the WebView loads the URL itself.
			return inner != null && inner.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return inner != null && inner.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (inner != null) {
				inner.onPageStarted(view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Inner client first, then the hook, so the listener sees the page after the caller's
			// client has handled it.
			if (inner != null) {
				inner.onPageFinished(view, url);
			}
			onPageFinished.run();
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (inner != null) {
				inner.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			if (inner != null) {
				inner.onReceivedError(view, request, error);
			}
		}
	}
}
