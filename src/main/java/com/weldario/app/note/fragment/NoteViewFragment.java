/*
 * Shows one stored entry, chosen by position from a list of ids, as an HTML page in a DiaryViewer
 * web view. onViewCreated looks the entry up, picks the theme or the note path, and posts a
 * message. processMainHandleMessage then builds the page on the main thread: it parses a local
 * template with Jsoup, injects shared scripts, styles and fonts, loads the result, and registers
 * JavaScript bridge objects. When the page reports it has loaded, the entry's content, font and
 * counts are pushed in through javascript: URLs. Page scripts call back through the bridges to
 * play audio, open the image pager, store counts, save edited HTML and open marks; bridges that
 * touch views hop to the UI thread by runOnUiThread or a handler message. Taps and swipes are
 * reported to a TopBottomHiddenListener so the host can show or hide its bars.
 */
package com.weldario.app.note.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.weldario.app.note.R;
import com.weldario.app.note.activity.MarkViewActivity;
import com.weldario.app.note.activity.NoteViewFragmentActivity;
import com.weldario.app.note.activity.WebCollectEditorActivity;
import com.weldario.app.note.view.BtPopWindowLikeNum;
import com.weldario.app.note.view.MarkSupport;
import com.weldario.app.unit.YinjiApplication;
import com.weldario.app.unit.activity.WebViewActivity;
import com.weldario.app.unit.view.DiaryViewer;
import com.weldario.app.unit.view.zoomimage.ImagPagerUtil;
import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;
import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.common.utils.ToastUtil;
import com.weldario.mark.model.entity.BaseDataInfo;
import com.weldario.mark.model.entity.FavoriteInfo;
import com.weldario.mark.model.entity.MarkDataInfo;
import com.weldario.mark.model.entity.NoteDataInfo;
import com.weldario.mark.model.manager.DataManager;
import com.weldario.mark.model.manager.FavoriteManager;
import com.weldario.mark.model.manager.MarkDataManager;
import com.weldario.mark.model.manager.NoteManager;
import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.mark.model.manager.TemplateManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NoteViewFragment extends BaseFragment {
	/**
	 * Codes for messages handled in processMainHandleMessage. Async callbacks and bridge calls
	 * post these codes, so all the view work runs on the main thread.
	 */
	private static final int NOTE_INIT_OK = 10003;
	private static final int THEME_INIT_OK = 10002;
	private static final int LOAD_FAIL = 10004;
	private static final int LOAD_SUCCESS = 10005;
	private static final int OPEN_COLLECTION_ORIGINAL_URL = 10006;
	private static final int BIGPIC_VIEW = 10007;
	private static final int LOAD_THEME_FAIL = 10008;
	private static final int LOAD_THEME_SUCCESS = 10009;
	private static final int GET_ALL_COMMENT_ID = 10010;
	private static final int GET_MARKINFO_BY_KEY = 10011;
	private static final int SHOW_MENU = 10012;
	private static final int HIDE_MENU = 10013;
	private static final int GET_MARKINFO_BY_KEY_GO_TO_BROWER = 10014;
	private static final int GET_MARKINFO_BY_KEY_GO_TO_EDITOR = 10015;

	/**
	 * Entry being shown, looked up in onViewCreated. Later code casts it to NoteDataInfo or
	 * FavoriteInfo depending on its category and path, so it must match the path chosen.
	 */
	private BaseDataInfo dataInfo;
	/**
	 * Created in onCreate and reused for every clip by PlayAudio, which resets it each time. It is
	 * paused in onPause and onDestroyView and released in onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	public static final String TAG = "NoteViewFragment";
	public static final String ARG_POSITION = "position";
	public static final String ARG_PAGE = "page";
	public static final String ARG_LIST_ID = "ids";
	/**
	 * Directory of the current theme template, ending in a separator. It is set by initJsPath and
	 * used as the base URL so relative paths in index.html resolve against it.
	 */
	private String baseTemplatePath;

	/**
	 * Common script prepended to card-story pages, loaded from the shared script directory.
	 */
	private String bugPrePicScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH
			+ "/yinji_common.js\"></script>\n";
	/**
	 * Inline script appended to card-story pages; it calls the page function jietubegin and shows
	 * the default logo element if the page has one.
	 */
	private String footerPreScript = "\n<script type=\"text/javascript\">jietubegin();if(document.getElementById(\"yinji_defoult_logo\")){\n  document.getElementById(\"yinji_defoult_logo\").style.display = \"inline\";\n}</script>";
	/**
	 * jQuery snippet that gathers the src of every .text image, except emoji pictures and audio
	 * buttons, into a comma-joined string. Clicking such an image passes its src and that string
	 * to the LookBigPic bridge.
	 */
	private String lookBigPic = "<script type=\"text/javascript\">var imglist = \"\"\n" + "$(\".text img\").each(function(){\n"
			+ "if($(this).attr(\"type\") !== \"emojpicture\" && !$(this).hasClass(\"play_audio\")){\n"
			+ "imglist += $(this).attr(\"src\") + \",\";\n" + "}\n" + "});" + "$('.text img').click(function(){\n"
			+ "if(!($(this).hasClass(\"play_audio\") || $(this).attr(\"type\") == \"emojpicture\")){\n"
			+ "LookBigPic.lookBigPic($(this).attr(\"src\"),imglist);\n" + "}\n" + "});\n</script>";

	/**
	 * Declares the def, young, kai and xingkai font families from local TTF files, so the page can
	 * switch fonts via setFontFaMily.
	 */
	private String fontTypeface = "<style type=\"text/css\">\n" + "@font-face {font-family: \"def\";src:url(\"file://"
			+ ResourceManager.FONT_PATH + "/def.ttf\") format('truetype');}\n"
			+ "@font-face {font-family: \"young\";src:url(\"file://" + ResourceManager.FONT_PATH + "/young.ttf\") format('truetype');}\n"
			+ "@font-face {font-family: \"kai\";src:url(\"file://" + ResourceManager.FONT_PATH + "/kai.ttf\") format('truetype');}\n"
			+ "@font-face {font-family: \"xingkai\";src:url(\"file://" + ResourceManager.FONT_PATH + "/xingkai.ttf\") format('truetype');}\n"
			+ "</style>\n";
	private String lookJsScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/video_look_v7.js\"></script>\n";
	/**
	 * Loads jQuery and defines img_play_audio as the file URL of the audio-play image, for page
	 * scripts to use.
	 */
	private String jqueryScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH
			+ "/jquery-1.11.3.min.js\"></script>\n<script>var img_play_audio =\"file://" + ResourceManager.WEB_PLAY_AUDIO_PATH
			+ "\";</script>\n";
	private String jqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_CSS_PATH + "\">\n";
	private String baseCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.SCRIPT_PATH + "/base.css\">\n";
	/**
	 * Relative link, resolved against the template folder that addNewTemplate passes as the base
	 * URL.
	 */
	private String indexCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"style/index.css\"> \n";
	private String themejqueryCss = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file://" + ResourceManager.WEB_THEME_CSS_PATH
			+ "\">\n";

	/**
	 * Built fresh in each addNewTemplate call from the entry's createTime, then appended after the
	 * document body.
	 */
	private String footerNewTemplateVersionScript;
	/**
	 * Image URLs for the pager; LookBigPic refills it on every call, and BIGPIC_VIEW indexes into
	 * it.
	 */
	private ArrayList<String> picList;
	public String mTemplateName;
	/**
	 * Template folder names used for the card-story, fallback-note, default-note and collection
	 * pages.
	 */
	private String CardStoryTemplateName = "PicstorytheOne";
	private String firstTemplateName = "TheWhite";
	private String secondTemplateName = "TheOne";
	private String collectionTemplateName = "TheFavorite";
	/**
	 * True when the entry's ntype is set and is not "note". This selects theme loading, the extra
	 * save bridges and the theme branch of loadFinish.
	 */
	private boolean isTheme = false;
	private BtPopWindowLikeNum mPopWindow;
	private MarkSupport markSupport;
	public String jsBasePath = "";
	public DiaryViewer mContainer;
	private NoteViewFragmentActivity mActivity;
	/**
	 * Parsed theme template. If parsing throws, it keeps whatever it held before, which is null on
	 * the first call.
	 */
	private Document loadDoc;
	private String newBrowsterScript = "<script src=\"file://" + ResourceManager.SCRIPT_PATH + "/new_browster.js\"></script>\n";
	private String baseTheme;
	private String themeName;
	public String themeScript = "";
	public String jsBrowsedPagePath = "";
	/**
	 * Static flag checked in onResume. When set for a category-"1006" entry, mark ids are fetched
	 * again and the flag is cleared.
	 */
	public static boolean should_async_save_favorite = false;
	private int mPosition;
	private ArrayList<String> ids;
	private TopBottomHiddenListener topBottomHiddenListener;
	/**
	 * Time of the last ACTION_DOWN, compared with endTime on ACTION_UP to tell a tap from a drag.
	 */
	private long startTime;
	private long endTime;
	/**
	 * sy is the last y seen, updated on each move to measure per-event swipe steps. starty keeps
	 * the y of the press for tap detection. Both start at -1 before any touch.
	 */
	private int sy = -1;
	private int starty = -1;
	private boolean isShow = false;
	/**
	 * Set after opening the original URL, so that onResume rebuilds the page once on return and
	 * then clears the flag.
	 */
	private boolean isResume = false;

	/**
	 * Factory for one pager page. It stores the index and the full id list, and onCreate reads
	 * them back, so the fragment must be built this way or with the same two arguments.
	 */
	public static Fragment create(int position, ArrayList<String> dataInfoIds) {
		Fragment fragment = new NoteViewFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putStringArrayList(ARG_LIST_ID, dataInfoIds);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Writes no state of its own and removes the "Android:support:fragments" entry if present, so
	 * no nested fragment state is kept with the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			final String FRAGMENTS_TAG = "Android:support:fragments";
			outState.remove(FRAGMENTS_TAG);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaPlayer = new MediaPlayer();
		mPosition = getArguments().getInt(ARG_POSITION);
		ids = getArguments().getStringArrayList(ARG_LIST_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fargment_note_view, container, false);
		mContainer = (DiaryViewer)rootView.findViewById(R.id.diary_view_container);
		return rootView;
	}

	/**
	 * Looks the entry up by its position in the id list, then posts THEME_INIT_OK or NOTE_INIT_OK
	 * so the actual page building happens in the handler.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getUserVisibleHint()) {
		}
		dataInfo = DataManager.getDataInfoById(ids.get(mPosition));
		mActivity = (NoteViewFragmentActivity) getActivity();
		// A null entry or any category other than "1001" also posts NOTE_INIT_OK. The handler then
		// ignores a null entry, so the page stays empty.
		if (dataInfo != null && dataInfo.dataCategory.equals("1001")) {
			long startTime = System.currentTimeMillis();
			NoteDataInfo mNoteDataInfo = (NoteDataInfo) dataInfo;
			long time = System.currentTimeMillis() - startTime;
			CommLog.e(TAG, "获取所用时间:" + time);
			// For example, ntype "DiaryTheme" takes the theme path. A null, empty or "note" ntype
			// takes the ordinary note path.
			if (mNoteDataInfo.ntype != null && !mNoteDataInfo.ntype.isEmpty() && !mNoteDataInfo.ntype.equals("note")) {
				isTheme = true;
				sendMainHandlerMessage(THEME_INIT_OK, 0);
			} else {
				sendMainHandlerMessage(NOTE_INIT_OK, 0);

			}

		} else {
			sendMainHandlerMessage(NOTE_INIT_OK, 0);
		}
	}

	/**
	 * Registers the page-callable bridge objects under the names the page scripts use. The two
	 * save bridges are added only for themes. It also hooks audio completion and page-load
	 * completion.
	 */
	private void initAudioListener() {
		mContainer.addJavascriptInterface(new CountPageData(), "GetHtmlPageData");
		mContainer.addJavascriptInterface(new ClickScreen(), "ClickScreen");
		mContainer.addJavascriptInterface(new PlayAudio(), "playAudio");
		mContainer.addJavascriptInterface(new LookBigPic(), "LookBigPic");
		mContainer.addJavascriptInterface(new StopAudio(), "stopAudio");
		mContainer.addJavascriptInterface(new MarkComment(), "MarkComment");
		mContainer.addJavascriptInterface(new GetHtml(), "GetHtml");
		mContainer.addJavascriptInterface(new AsyncSaveCollect(), "AsyncSaveCollect");
		mContainer.addJavascriptInterface(new GetMarkDataInfoBy(), "GetMarkDataInfoBy");
		mContainer.addJavascriptInterface(new ClickMarkDataInfoByKey(), "ClickMarkDataInfoByKey");
		if (isTheme) {
			mContainer.addJavascriptInterface(new AsynchronousSave(), "AsynchronousSave");
			mContainer.addJavascriptInterface(new GetHtmlJson(), "getHtmlJson");
		}
		// When a clip ends, the page is told through zss_editor.stopvideo() so its play control
		// can reset.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mContainer.loadUrl("javascript:zss_editor.stopvideo()");
			}
		});
		// Runs after the template page has loaded; only then are the page's editor objects
		// available to receive the content.
		mContainer.setLoadFinishListener(new DiaryViewer.LoadFinishListener() {
			@Override
			public void loadFinish() {
				// Category "1006" entries only have their mark ids fetched here. Their content is
				// already part of the document that addCollections built.
				if (dataInfo.dataCategory.equals("1006")) {
					getAllIds();
				} else if (isTheme) {
					// Theme pages take the content through cj_editor.init with the 'android' flag,
					// then the font, a count request and the creation date.
					final String html = CommUtils.formatThemeHtml(dataInfo.dataContent);
					mContainer.loadUrl("javascript:cj_editor.init('" + html + "','android')");
					mContainer.loadUrl("javascript:zss_editor.setFontFaMily('" + escapeJsString(((NoteDataInfo) dataInfo).fontName) + "')");
					mContainer.loadUrl("javascript:cj_editor.countAll()");
					setTime(((NoteDataInfo) dataInfo).createTime);
				} else {
					// Other entries get their content pushed only when they are NoteDataInfo. The
					// count request leads the page to call GetHtmlPageData.countAllData.
					final String html = CommUtils.formatHtml(dataInfo.dataContent);
					if (dataInfo instanceof NoteDataInfo) {
						mContainer.loadUrl("javascript:zss_editor.setHTML('" + html + "')");
						mContainer.loadUrl("javascript:zss_editor.setFontFaMily('" + escapeJsString(((NoteDataInfo) dataInfo).fontName) + "')");
						mContainer.loadUrl("javascript:zss_editor.countAll()");
					}
				}
				// Tells the host after the content calls have been issued.
				if (topBottomHiddenListener != null) {
					topBottomHiddenListener.loadFinish();
				}
			}
		});
	}

	/**
	 * The timestamp goes in as a bare numeric literal, so no escaping is needed.
	 */
	public void setTime(long time) {
		mContainer.loadUrl("javascript:cj_editor.setDate(" + time + ")");
	}

	private static String escapeJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Runs on the main thread. Each branch is where async results and bridge calls reach the
	 * views.
	 */
	protected void processMainHandleMessage(final Message msg) {
		super.processMainHandleMessage(msg);
		switch (msg.what) {
			// Theme pages use a touch listener without tap handling, because isOldDiary is false.
			// Template recovery then reports back with LOAD_THEME_SUCCESS or LOAD_THEME_FAIL.
			case THEME_INIT_OK:
				if (dataInfo != null) {
					mContainer.setOnTouchListener(new MyOnTouch(false));
					initTheme(((NoteDataInfo) dataInfo).ntype, ((NoteDataInfo) dataInfo).templateName);
					initAudioListener();
				}
				break;
			// Also reposted from onResume, so this can run again for a fragment that is already
			// built and register the bridges again.
			case NOTE_INIT_OK:
				if (dataInfo != null) {
					mContainer.setOnTouchListener(new MyOnTouch(true));
					initTemplate();
					initAudioListener();
				}
				break;
			// Recovery failed, so the user is told and the page falls back to the
			// firstTemplateName template.
			case LOAD_FAIL:

				ToastUtil.makeText(mActivity, mActivity.getResources().getString(R.string.template_no_exists));
				addNewTemplate(firstTemplateName);
				break;
			// Even after recovery succeeds, index.html is checked on disk; if it is missing, the
			// page falls back to the firstTemplateName template.
			case LOAD_SUCCESS:
				if (new File(ResourceManager.TEMPLATE_PATH + File.separator + ((NoteDataInfo) dataInfo).templateName + File.separator + "index.html")
						.exists()) {
					addNewTemplate(((NoteDataInfo) dataInfo).templateName);
				} else {
					ToastUtil.makeText(mActivity, mActivity.getResources().getString(R.string.template_no_exists));
					addNewTemplate(firstTemplateName);
				}
				break;
			case OPEN_COLLECTION_ORIGINAL_URL:
				Intent intent = new Intent(mActivity, WebViewActivity.class);
				intent.putExtra("dataUrl", ((FavoriteInfo) dataInfo).url);
				mActivity.startActivity(intent);
				// Marks that the user left for the original URL, so the page is rebuilt when the
				// fragment resumes.
				isResume = true;
				break;
			case BIGPIC_VIEW:
				// obj is the boxed index sent by LookBigPic. It is -1 when the clicked src was not
				// found in picList.
				final int pos = (int) msg.obj;
				new ImagPagerUtil(mActivity, picList, pos).show();
				break;
			// Falls back to each theme's built-in template: DiaryTheme uses DiaryOne and
			// PictureStoryTheme uses PictureStoryOne. Any other theme closes the host activity.
			case LOAD_THEME_FAIL:
				if (CommUtils.hasInternet()) {
					CommUtils.showToast(mActivity.getResources().getString(R.string.template_no_exists));
				} else {
					CommUtils.showToast("恢复需要联网");
				}

				if (((NoteDataInfo) dataInfo).ntype.equals("DiaryTheme")) {
					initDefaultThemeNew("DiaryTheme", "DiaryOne");
				} else if (((NoteDataInfo) dataInfo).ntype.equals("PictureStoryTheme")) {
					initDefaultThemeNew("PictureStoryTheme", "PictureStoryOne");
				} else {
					mActivity.finish();
				}
				break;
			// baseTemplatePath was set by initJsPath before recovery was requested, so it points
			// at the recovered template.
			case LOAD_THEME_SUCCESS:
				File file = new File(baseTemplatePath + "index.html");
				initloadUrl(file);
				break;
			// Passes the comma-separated mark ids fetched by getAllIds to the page's init_data.
			case GET_ALL_COMMENT_ID:
				String ids = (String) msg.obj;
				mContainer.loadUrl("javascript:init_data('android','" + ids + "')");
				break;
			// Asks the page to show the mark; the key and comment are escaped because they sit
			// inside single quotes.
			case GET_MARKINFO_BY_KEY:
				final MarkDataInfo markDataInfo = (MarkDataInfo) msg.obj;
				if (markDataInfo != null) {
					String key = markDataInfo.originalId;
					String comment = markDataInfo.dataContent;
					mContainer.loadUrl("javascript:showMarkView('" + escapeJsString(key) + "','" + escapeJsString(comment) + "')");
				}
				break;
			case SHOW_MENU:
				markSupport.show2();
				break;
			case HIDE_MENU:
				markSupport.hidePopuWindow();
				break;
			// The mark fetched by ClickMarkDataInfoByKey is opened in MarkViewActivity.
			case GET_MARKINFO_BY_KEY_GO_TO_BROWER:
				final MarkDataInfo info = (MarkDataInfo) msg.obj;
				final Intent edit = new Intent(mActivity, MarkViewActivity.class);
				edit.putExtra("markinfo", info);
				startActivity(edit);
				break;
			// No stored mark for the selection leads to a new comment through the page callback.
			// An existing mark opens the editor with isNew false.
			case GET_MARKINFO_BY_KEY_GO_TO_EDITOR:
				final MarkDataInfo markInfo = (MarkDataInfo) msg.obj;
				final Intent intentEdit = new Intent(mActivity, WebCollectEditorActivity.class);
				if (markInfo == null) {
					final String jsonString = markSupport.getResultJson("comment");
					loadJsForMenuClick(jsonString);
				} else {
					intentEdit.putExtra("isNew", false);
					intentEdit.putExtra("markinfo", markInfo);
					mActivity.startActivity(intentEdit);
				}
				break;
		}
	}

	/**
	 * Sets the theme paths first, because both the recovery callbacks and initloadUrl read them.
	 */
	private void initTheme(String baseTheme, String templateName) {
		initJsPath(baseTheme, templateName);
		TemplateManager.tryToRecoverThemeTemplate(baseTheme, templateName, new ICallBack() {

			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(LOAD_THEME_SUCCESS, 0);
			}

			@Override
			public void onFailed(Object... msg) {
				sendMainHandlerMessage(LOAD_THEME_FAIL, 0);
			}
		});
	}

	/**
	 * Used after recovery has failed. It loads only if both the template index.html and the
	 * theme's shared theme.js already exist; otherwise it closes the host.
	 */
	private void initDefaultThemeNew(final String baseTheme, final String templateName) {
		initJsPath(baseTheme, templateName);
		File fileHtml = new File(baseTemplatePath + "index.html");
		File fileJs = new File(ResourceManager.THEME_PATH + File.separator + baseTheme + "/theme.js");
		if (fileHtml.exists() && fileJs.exists()) {
			sendMainHandlerMessage(LOAD_THEME_SUCCESS, 0);
		} else {
			mActivity.finish();
		}

	}

	/**
	 * For example, ("DiaryTheme", "DiaryOne") gives THEME_PATH/DiaryTheme/DiaryOne/ and its js
	 * folder. theme.js comes from THEME_PATH/DiaryTheme/, so it is shared by all templates of that
	 * theme.
	 */
	private void initJsPath(String baseTheme, String templateName) {
		baseTemplatePath = ResourceManager.THEME_PATH + File.separator + baseTheme + File.separator + templateName + File.separator;
		jsBasePath = baseTemplatePath + "js";
		jsBrowsedPagePath = "<script src=\"file://" + jsBasePath + "/browsedPage.js\"></script>\n";
		themeScript = "<script src=\"file://" + ResourceManager.THEME_PATH + File.separator + baseTheme + "/theme.js\"></script>\n";

	}

	/**
	 * Parses the theme template and injects the assets. Each prepend goes to the top of the body,
	 * so the final order there is fonts, theme CSS, jQuery, then the template. The appended
	 * scripts follow in call order.
	 */
	private void initloadUrl(File file) {
		try {
			loadDoc = Jsoup.parse(file, "UTF-8", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (loadDoc != null) {
			loadDoc.body().prepend(jqueryScript);
			loadDoc.body().prepend(themejqueryCss);
			loadDoc.body().append(newBrowsterScript);
			loadDoc.body().append(themeScript);
			loadDoc.body().prepend(fontTypeface);
			loadDoc.body().append(jsBrowsedPagePath);
			// The template directory is the base URL, so relative image and script paths in
			// index.html resolve inside it.
			mContainer.loadDataWithBaseURL("file://" + baseTemplatePath, loadDoc.toString(), "text/html", "utf-8", null);
		}

	}

	public void setTopBottomHiddenListener(TopBottomHiddenListener topBottomHiddenListener) {
		this.topBottomHiddenListener = topBottomHiddenListener;
	}

	/**
	 * Category "1009" uses the card-story template. Category "1006" gets the mark popup and the
	 * collection page. All others go through note template recovery.
	 */
	private void initTemplate() {
		if (dataInfo.dataCategory.equals("1009")) {
			addCardStoryTemplate(CardStoryTemplateName);
		} else if (dataInfo.dataCategory.equals("1006")) {
			initCollectPopuMenu();
			addCollections(collectionTemplateName);
		} else {
			addTemplate();
		}
	}

	/**
	 * Fetches a mark by key off the main thread and posts the first result under the given code.
	 * The tag selects showing it, browsing it or editing it.
	 */
	private void getMarkDataInfoByKey(String key, final int tag) {
		MarkDataManager.asyncGetMarkDataInfoByMarkId(new ICallBackManager() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(tag, msg[0]);
			}
		}, key);
	}

	/**
	 * Bridge methods are not called on the UI thread, and WebView calls must be, so the request is
	 * posted through runOnUiThread.
	 */
	private void getCollectHtml() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mContainer.loadUrl("javascript:getHTML()");
			}
		});
	}

	/**
	 * Built only for the collection path. markSupport and mPopWindow stay null otherwise, which is
	 * why the touch code checks markSupport for null.
	 */
	private void initCollectPopuMenu() {
		mPopWindow = new BtPopWindowLikeNum(mActivity);
		markSupport = new MarkSupport(mContainer, mPopWindow, mActivity);
		mPopWindow.setOnClickItemListener(new OnMarkItemClickListener());
	}

	/**
	 * Registered as "JSInterface" on collection pages so the page can ask to open the entry's
	 * original URL.
	 */
	public class CollJSInterface {
		CollJSInterface() {
		}

		@JavascriptInterface
		public void openOriginalUrl() {
			sendMainHandlerMessage(OPEN_COLLECTION_ORIGINAL_URL, null);
		}
	}

	/**
	 * Hides the mark popup, then passes the selection JSON to the page's callbackClick on the UI
	 * thread.
	 */
	private void loadJsForMenuClick(final String jsonString) {
		markSupport.hidePopuWindow();
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mContainer.loadUrl("javascript:callbackClick('" + jsonString + "')");
			}
		});
	}

	class OnMarkItemClickListener implements BtPopWindowLikeNum.OnClickItemListener {

		/**
		 * If the popup reports highlighted text, a new comment is sent to the page. Otherwise the
		 * popup closes and the existing mark for the stored id is fetched for editing; a null or
		 * empty id does nothing.
		 */
		@Override
		public void markText() {
			if (mPopWindow.getLightTextIsExit()) {
				final String jsonString = markSupport.getResultJson("comment");
				loadJsForMenuClick(jsonString);
			} else {
				markSupport.hidePopuWindow();
				final String id = markSupport.getmJsonStringId();
				if (id != null && !id.isEmpty()) {
					getMarkDataInfoByKey(id, GET_MARKINFO_BY_KEY_GO_TO_EDITOR);
				}
			}
		}

		/**
		 * Highlighting and removing a highlight both send the same "highlight" JSON, so the page
		 * decides the toggle.
		 */
		@Override
		public void lightText() {
			final String jsonString = markSupport.getResultJson("highlight");
			loadJsForMenuClick(jsonString);
		}

		@Override
		public void noLightText() {
			final String jsonString = markSupport.getResultJson("highlight");
			loadJsForMenuClick(jsonString);
		}
	}

	private void addTemplate() {
		// The host's top bar height is passed as a string, so the title can be laid out below it.
		String height = "" + mActivity.noteViewFragmentInitAnimator.topHeight;
		mContainer.setDiaryTitle(dataInfo.dataTitle, "0", height);
		// No template name means the secondTemplateName default is used directly, without trying
		// recovery.
		if (((NoteDataInfo) dataInfo).templateName == null || ((NoteDataInfo) dataInfo).templateName.isEmpty()) {
			addNewTemplate(secondTemplateName);
		} else {
			TemplateManager.tryToRecoverNoteTemplate(((NoteDataInfo) dataInfo).templateName, new ICallBack() {
				@Override
				public void onSuccess(Object... msg) {
					sendMainHandlerMessage(LOAD_SUCCESS, null);
				}

				@Override
				public void onFailed(Object... msg) {
					sendMainHandlerMessage(LOAD_FAIL, null);
				}
			});
		}

	}

	/**
	 * Places the entry's HTML body inside the card-story template's #template_content element and
	 * loads it with the template folder as the base URL.
	 */
	private void addCardStoryTemplate(final String template) {

		Document newDoc = null;
		String result = dataInfo.dataContent;
		final Document oriDoc = Jsoup.parse(result);
		ResourceManager.getInstance();
		String tempPath = ResourceManager.CARDSTORY_TEMPLATE_PATH + File.separator + template + File.separator + "index.html";
		File file = new File(tempPath);
		// If the template is missing, the raw content is shown without a base URL and the template
		// file URL is handed to ResourceManager.checkLoadFileList.
		if (file.exists()) {
			try {
				newDoc = Jsoup.parse(file, "UTF-8", "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			mContainer.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
			ArrayList<String> loadFileList = new ArrayList<>();
			loadFileList.add("file://" + tempPath);
			ResourceManager.getInstance().checkLoadFileList(loadFileList);
			return;
		}
		if (newDoc != null) {
			// A template without #template_content is still loaded, but without the entry's
			// content.
			Element div = newDoc.getElementById("template_content");
			if (div != null) {
				div.html(oriDoc.body().toString());
			}
			newDoc.body().prepend(jqueryScript);
			newDoc.body().append(lookBigPic);
			String doc = newDoc.toString();
			newDoc.body().prepend(bugPrePicScript);
			newDoc.body().append(footerPreScript);
			mTemplateName = template;
			ResourceManager.getInstance();
			mContainer.loadDataWithBaseURL("file://" + ResourceManager.CARDSTORY_TEMPLATE_PATH + File.separator + template + File.separator, doc,
					"text/html", "utf-8", null);
		}
	}

	/**
	 * Loads the collection page that DiaryViewer builds for this FavoriteInfo, and registers
	 * JSInterface only when that page is non-empty.
	 */
	private void addCollections(String template) {
		String doc = mContainer.getCollectDoc(mActivity, (FavoriteInfo) dataInfo, template);
		// Replaces the empty defined_value declaration in the page with the entry's source text,
		// escaped for a double-quoted literal as well.
		doc = doc.replace("var defined_value = \"\";", "var defined_value = \"" + escapeJsString(((FavoriteInfo) dataInfo).from) + "\";");
		mTemplateName = template;
		if (doc != null && !doc.isEmpty()) {
			mContainer.loadDataWithBaseURL("file://" + ResourceManager.COLLECTION_TEMPLATE_PATH + File.separator + template + File.separator, doc,
					"text/html", "utf-8", null);
			mContainer.addJavascriptInterface(new CollJSInterface(), "JSInterface");
		}
	}

	/**
	 * Builds a note page from the named template. It adds fonts, jQuery and the look script to the
	 * body, puts the version script after the body, and replaces every head link with the shared
	 * base and index stylesheets plus the note's own style.
	 */
	private void addNewTemplate(String templateName) {
		Document newDoc = null;
		String tempPath = ResourceManager.TEMPLATE_PATH + File.separator + templateName + File.separator + "index.html";
		File fileTemplate = new File(tempPath);

		footerNewTemplateVersionScript = "\n<script type=\"text/javascript\">\n" + "var yinji_js_timestamp = \"" + dataInfo.createTime + "\";\n"
				+ "</script>\n" + "<script type=\"text/javascript\" src=\"file://" + ResourceManager.SCRIPT_PATH + "/share_common_v1.js\"></script>\n";

		try {
			newDoc = Jsoup.parse(fileTemplate, "UTF-8", "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		mTemplateName = templateName;
		if (newDoc != null) {
			// Prepends stack in reverse, so the body finally starts with fonts, the jQuery CSS
			// link, then jQuery.
			newDoc.body().prepend(jqueryScript);
			newDoc.body().prepend(jqueryCss);
			newDoc.body().prepend(fontTypeface);
			newDoc.body().append(lookJsScript);
			if (footerNewTemplateVersionScript != null && !footerNewTemplateVersionScript.isEmpty()) {
				newDoc.append(footerNewTemplateVersionScript);
			}
			// Only links in the head are removed, so the jQuery CSS link just put in the body
			// stays.
			Elements elements = newDoc.head().select("link");
			for (Element element : elements) {
				element.remove();
			}
			newDoc.head().append(baseCss);
			newDoc.head().append(indexCss);
			// contentStyle is appended as raw markup after the two stylesheets, so its rules come
			// after theirs.
			if (dataInfo instanceof NoteDataInfo) {
				String style = ((NoteDataInfo) dataInfo).contentStyle;
				if (style != null && !style.isEmpty()) {
					newDoc.head().append(style);
				}
			}
			ResourceManager.getInstance();
			mContainer.loadDataWithBaseURL("file://" + ResourceManager.TEMPLATE_PATH + File.separator + templateName + File.separator,
					newDoc.toString(), "text/html", "utf-8", null);
		} else {
			CommUtils.showToast(mActivity.getResources().getString(com.weldario.webeditor.R.string.template_no_exists));
		}
	}

	@Override
	public void onSelected() {
		isShow = true;
		CommLog.e(TAG, "加载:" + "第" + mPosition + "页");
	}

	/**
	 * isResume is cleared after one rebuild, so later resumes do not reload the page.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isResume) {
			sendMainHandlerMessage(NOTE_INIT_OK, 0);
			isResume = !isResume;
		}
		// Refreshes the mark ids on a collection page when the static flag asks for it, then
		// clears the flag so other pages do not repeat the fetch.
		if (dataInfo != null && dataInfo.dataCategory.equals("1006") && should_async_save_favorite) {
			getAllIds();
			should_async_save_favorite = false;
		}
	}

	/**
	 * The comma-separated ids arrive on the main thread as GET_ALL_COMMENT_ID and are passed to
	 * the page.
	 */
	private void getAllIds() {
		MarkDataManager.asyncGetMarkIdByContentId(new ICallBackManager() {
			@Override
			public void onSuccess(Object... msg) {
				sendMainHandlerMessage(GET_ALL_COMMENT_ID, msg[0]);
			}
		}, dataInfo.dataId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The web view is destroyed here, before the popup and player cleanup. Failures in that
		// cleanup are only logged.
		clearWebview();
		try {
			if (markSupport != null) {
				markSupport.hidePopuWindow();
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Not set to null: a page message still queued may set its listener afterwards.
		mediaPlayer.release();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes child views and destroys the web view. mContainer keeps pointing at it, and
	 * exceptions are ignored.
	 */
	public void clearWebview() {
		try {
			if (mContainer != null) {
				mContainer.removeAllViews();
				mContainer.destroy();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Receives the page's counts and stores the display text in the host's shared map under the
	 * entry id, for the host to show.
	 */
	class CountPageData {
		@JavascriptInterface
		public void countAllData(String data) {
			// Expects at least three comma fields. For example, "12,3,1" becomes "12字 . 3图 . 1录音".
			String[] dataCount = data.split(",");
			String display = dataCount[0] + "字 . " + dataCount[1] + "图 . " + dataCount[2] + "录音";
			NoteViewFragmentActivity.textCountMap.put(dataInfo.dataId, display);
		}
	}

	/**
	 * Registered only for themes. On "delay" it sets the application's reload flags and asks the
	 * page for its HTML; any other value is ignored.
	 */
	class AsynchronousSave {
		@JavascriptInterface
		public void asynchronousSave(String delay) {
			CommLog.e("主题", "延时保存");
			if ("delay".equals(delay)) {
				YinjiApplication.should_load_note_again = true;
				YinjiApplication.should_load_short_cut_again = true;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mContainer.loadUrl("javascript:cj_editor.getHTML()");
					}
				});
			}
		}
	}

	/**
	 * Stores the HTML sent by the page as the note content and hands the note to NoteManager for a
	 * delayed save.
	 */
	class GetHtmlJson {
		@JavascriptInterface
		public void getHtmlJson(String html) {
			dataInfo.dataContent = html;
			NoteManager.editNoteDataDelay((NoteDataInfo) dataInfo);
		}
	}

	/**
	 * Saves only FavoriteInfo entries; HTML sent for other entries is dropped.
	 */
	class GetHtml {
		@JavascriptInterface
		public void getHtml(String html) {
			if (dataInfo instanceof FavoriteInfo) {
				dataInfo.dataContent = html;
				FavoriteManager.editFavoriteDelay((FavoriteInfo) dataInfo);
			}
		}

	}

	/**
	 * Lets the page ask for its collection HTML to be read back and saved through GetHtml.
	 */
	class AsyncSaveCollect {
		@JavascriptInterface
		public void asyncSaveCollect() {
			getCollectHtml();
		}

	}

	class GetMarkDataInfoBy {
		@JavascriptInterface
		public void getMarkDataInfoBy(String key) {
			getMarkDataInfoByKey(key, GET_MARKINFO_BY_KEY);
		}

	}

	class ClickMarkDataInfoByKey {
		@JavascriptInterface
		public void clickMarkDataInfoByKey(String key) {
			getMarkDataInfoByKey(key, GET_MARKINFO_BY_KEY_GO_TO_BROWER);
		}

	}

	/**
	 * Requests the current HTML first, so the collection is saved, then opens the editor for a new
	 * comment on the selected text with the entry attached.
	 */
	class MarkComment {
		@JavascriptInterface
		public void markComment(String id, String selectText) {
			getCollectHtml();
			Intent intent = new Intent(mActivity, WebCollectEditorActivity.class);
			intent.putExtra("isNew", true);
			intent.putExtra("originalId", id);
			intent.putExtra("selectText", selectText);
			intent.putExtra("datainfo", dataInfo);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Page-side tap: it toggles the host bars based on the host's current isShowTopAndBottom, the
	 * same way a tap in MyOnTouch does.
	 */
	class ClickScreen {
		@JavascriptInterface
		public void clickScreen() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!NoteViewFragmentActivity.isShowTopAndBottom) {
						if (topBottomHiddenListener != null) {
							topBottomHiddenListener.showTop();
						}
					} else {
						if (topBottomHiddenListener != null) {
							topBottomHiddenListener.hidden();
						}
					}
				}
			});
		}
	}

	/**
	 * Audio sources arrive as file URLs, so the prefix is removed to get a path for setDataSource.
	 */
	class PlayAudio {
		@JavascriptInterface
		public void playAudio(String src) {
			CommLog.e("aaa", "开始播放");
			String s = src.replace("file://", "");
			try {
				// Reset first, so the player can take a new source whatever state the previous
				// clip left it in. prepare() blocks until the file is ready, and any failure is
				// only logged.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(s);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses rather than stops, so the next PlayAudio call resets the player anyway.
	 */
	class StopAudio {
		@JavascriptInterface
		public void stopAudio() {
			CommLog.e("aaa", "停止播放");
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the pager list from the page's comma-joined image list and finds the clicked image in
	 * it, then posts the index to open the pager on the main thread.
	 */
	class LookBigPic {
		@JavascriptInterface
		public void lookBigPic(String src, String list) {
			// Empty pieces from doubled commas are skipped. split already drops the empty piece
			// left by the trailing comma.
			String[] paths = list.split(",");
			if (picList == null) {
				picList = new ArrayList<>();
			}
			picList.clear();
			for (String path : paths) {
				if (!path.isEmpty()) {
					// Paths starting with "images" are relative to the theme template folder, so
					// they are made absolute from the note's ntype and templateName.
					if (path.startsWith("images")) {
						path = "file://" + ResourceManager.THEME_PATH + File.separator + ((NoteDataInfo) dataInfo).ntype + File.separator
								+ ((NoteDataInfo) dataInfo).templateName + File.separator + path;
					}
					picList.add(path);
				}
			}
			// The clicked src is resolved the same way, so indexOf compares like with like; an
			// unmatched src gives -1.
			String s = src.startsWith("images")
					? "file://" + ResourceManager.THEME_PATH + File.separator + ((NoteDataInfo) dataInfo).ntype + File.separator
					+ ((NoteDataInfo) dataInfo).templateName + File.separator + src
					: src;
			int position = picList.indexOf(s);
			sendMainHandlerMessage(BIGPIC_VIEW, position);
		}
	}

	/**
	 * Detects taps and vertical swipes on the web view. It shares startTime, endTime, sy and
	 * starty with the fragment, so one instance is active per view.
	 */
	private class MyOnTouch implements View.OnTouchListener {
		/**
		 * True for the note path. Only then does ACTION_UP check for taps and reopen the mark
		 * menu; presses and moves are handled on both paths.
		 */
		private boolean isOldDiary = false;

		MyOnTouch(boolean isOldDiary) {
			this.isOldDiary = isOldDiary;
		}

		@Override
		public boolean onTouch(View view, MotionEvent ev) {

			switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					//旧日记分支
					if (isOldDiary) {
						int mUpY = (int) ev.getY();
						endTime = System.currentTimeMillis();
						// A tap is under 140 ms with under 10 px of vertical travel. For example,
						// a press at y=400 released 100 ms later at y=406 toggles the bars; the
						// same release at y=430 does not.
						if (endTime - startTime < 140 && Math.abs(starty - mUpY) < 10) {
							if (markSupport != null && markSupport.isShowMenu) {
								markSupport.isShowMenu = false;
							}
							CommLog.e("aaa", "点击了");
							if (!NoteViewFragmentActivity.isShowTopAndBottom) {
								if (topBottomHiddenListener != null) {
									topBottomHiddenListener.showTop();
								}
							} else {
								if (topBottomHiddenListener != null) {
									topBottomHiddenListener.hidden();
								}
							}
							break;
						}
						// A non-tap release while the mark menu flag is set reshows the menu,
						// which ACTION_DOWN hid.
						if (markSupport != null && markSupport.isShowMenu) {
							CommLog.e("aaa", "滑动放开了");
							sendMainHandlerMessage(SHOW_MENU, 0);
						}
					}
					break;
				// Records the press for tap detection and hides any open mark menu while the
				// finger is down.
				case MotionEvent.ACTION_DOWN:
					sy = (int) ev.getY();
					starty = (int) ev.getY();
					startTime = System.currentTimeMillis();
					if (markSupport != null && markSupport.isShowMenu) {
						sendMainHandlerMessage(HIDE_MENU, 0);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int y = (int) ev.getY();
					// Compares with the previous move event, not the press. For example, sy=200
					// and y=225 gives +25, which shows the bars if they are hidden. A drag of 10
					// px per event never passes the 20 px threshold.
					if (y - sy > 20) {
						if (topBottomHiddenListener != null && !NoteViewFragmentActivity.isShowTopAndBottom) {
							topBottomHiddenListener.showTop();
						}
					} else if (y - sy < -20) {
						if (topBottomHiddenListener != null && NoteViewFragmentActivity.isShowTopAndBottom) {
							topBottomHiddenListener.hidden();
						}
					}
					sy = y;
					break;
			}
			// Returns false, so the web view still receives every event for scrolling and text
			// selection.
			return false;
		}
	}

	/**
	 * Implemented by the host. showTop and hidden come from taps, swipes and ClickScreen;
	 * loadFinish comes after the content has been pushed into the page.
	 */
	public interface TopBottomHiddenListener {
		void showTop();

		void hidden();

		void loadFinish();
	}

}
