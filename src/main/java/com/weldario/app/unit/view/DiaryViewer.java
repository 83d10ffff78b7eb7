package com.weldario.app.unit.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.view.DiaryWriteViewer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The read-only WebView that shows a note, a theme note or a collected page. Like the editor's
 * view it runs the page's scripts and loads local files. When a page has finished it first fills
 * the note's title (setDiaryTitle) and then tells the LoadFinishListener, which puts the content
 * in; a client set with setWebViewClient is chained in front of that.
 */
public class DiaryViewer extends WebView {

	/**
	 * Told when a page has finished loading.
	 */
	public interface LoadFinishListener {
		void loadFinish();
	}

	private LoadFinishListener loadFinishListener;
	private String title;
	private String titleState;
	private String titleHeight;

	/**
	 * This runs when a page has finished, after any inner client set with setWebViewClient.
	 */
	private final DiaryWriteViewer.ChainedClient client = new DiaryWriteViewer.ChainedClient(new Runnable() {
		@Override
		public void run() {
			// title stays null until setDiaryTitle. After that it is at least "", so init_title
			// runs on every later page.
			if (title != null) {
				// Each argument sits in a double-quoted JavaScript literal inside a javascript:
				// URL, so all three are escaped. A null state or height becomes "".
				loadUrl("javascript:zss_editor.init_title(\"" + escapeJs(title) + "\", \"" + escapeJs(titleState)
						+ "\", \"" + escapeJs(titleHeight) + "\")");
			}
			if (loadFinishListener != null) {
				loadFinishListener.loadFinish();
			}
		}
	});

	public DiaryViewer(Context context) {
		super(context);
		DiaryWriteViewer.initSettings(this);
		// super is called directly. The override would make client its own inner client.
		super.setWebViewClient(client);
	}

	public DiaryViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		DiaryWriteViewer.initSettings(this);
		super.setWebViewClient(client);
	}

	public DiaryViewer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		DiaryWriteViewer.initSettings(this);
		super.setWebViewClient(client);
	}

	public void setLoadFinishListener(LoadFinishListener listener) {
		this.loadFinishListener = listener;
	}

	@Override
	public void setWebViewClient(WebViewClient webViewClient) {
		// The given client becomes the inner one. client stays registered, so the title and the
		// listener still follow every page.
		client.setInner(webViewClient);
		super.setWebViewClient(client);
	}

	/**
	 * The title shown at the top of a note page: given to the page's zss_editor.init_title(title,
	 * state, height) each time a page has finished, before the LoadFinishListener runs.
	 */
	public void setDiaryTitle(String title, String state, String height) {
		this.title = title == null ? "" : title;
		this.titleState = state;
		this.titleHeight = height;
	}

	/**
	 * The page of a collected web page: COLLECTION_TEMPLATE_PATH/templateName/index.html (restored
	 * from its zip when missing) with the collection's title, source, address, date and content
	 * put into the elements #template_title, #template_from, #template_url, #template_time and
	 * #template_content, and jQuery, the editor's image globals and css added. Empty when the
	 * template can't be had.
	 */
	public String getCollectDoc(Activity activity, FavoriteInfo favoriteInfo, String templateName) {
		File file = new File(ResourceManager.COLLECTION_TEMPLATE_PATH + File.separator + templateName, "index.html");
		// A missing template is requested again from its zip. If the file is still absent, the
		// parse throws and the page is "".
		if (!file.exists()) {
			ArrayList<String> files = new ArrayList<String>();
			files.add("file://" + file.getAbsolutePath());
			ResourceManager.getInstance().checkLoadFileList(files);
		}
		Document doc;
		try {
			doc = Jsoup.parse(file, "UTF-8", "");
		} catch (IOException e) {
			return "";
		}
		setText(doc, "template_title", favoriteInfo.dataTitle);
		setText(doc, "template_from", favoriteInfo.from);
		setText(doc, "template_time", CommUtils.formatDate(favoriteInfo.createTime, "yyyy-MM-dd HH:mm"));
		Element url = doc.getElementById("template_url");
		if (url != null) {
			// text() escapes markup. The address shows as plain text and is a link only on an a
			// element.
			url.text(favoriteInfo.url);
			if ("a".equals(url.tagName())) {
				url.attr("href", favoriteInfo.url);
			}
		}
		Element content = doc.getElementById("template_content");
		if (content != null) {
			// The collected content is inserted as HTML, so its markup is kept.
			content.html(favoriteInfo.dataContent == null ? "" : favoriteInfo.dataContent);
		}
		// Put first in the body, so jQuery and the image globals exist before any script of the
		// template body runs.
		doc.body().prepend("<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/jquery-1.11.3.min.js\"></script>\n"
				+ "<script>var img_btn_delete = \"file://" + ResourceManager.WEB_DELETE_PATH + "\";var img_btn_cut = \"file://"
				+ ResourceManager.WEB_CUT_PATH + "\";var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH
				+ "\";</script>\n");
		doc.head().append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_CSS_PATH + "\">\n");
		return doc.toString();
	}

	private static void setText(Document doc, String id, String text) {
		Element element = doc.getElementById(id);
		if (element != null) {
			element.text(text == null ? "" : text);
		}
	}

	/**
	 * The text as the content of a JavaScript string literal in either quote.
	 */
	private static String escapeJs(String value) {
		String s = value == null ? "" : value;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Backslash and both quotes are escaped, so the value fits a literal in either quote.
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '%' || c == '<' || c == '>' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
