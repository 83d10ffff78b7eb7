package com.weldario.webeditor.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.weldario.mark.common.file.GlobalFileAccessor;
import com.weldario.multiphoto.crop.CropImageActivity;
import com.weldario.webeditor.view.DiaryWriteViewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Sends the editing commands of the native panels to the editor page. Every call becomes
 * javascript:zss_editor.&lt;function&gt;(...) on the WebView; the object is defined by the page's
 * editor script: web_edit_v3.10.js for a plain note, new_editer_5_2_5.js for a theme note,
 * editor_look.js for the settings preview (the setLook* calls).
 */
public class HtmlManager {

	/** Request code of a picture re-cropped in place; the result goes to zss_editor.img_tool_reload. */
	public static final int REQUEST_CROP_EDIT = 1003;

	/** Request code of a picture cropped for a theme's picture box; the result goes to addPic. */
	public static final int REQUEST_CROP_CUT = 10013;

	private final DiaryWriteViewer webView;

	public HtmlManager(DiaryWriteViewer webView) {
		this.webView = webView;
	}

	// ---------------------------------------------------------------- text format

	public void setBold() {
		call("setBold");
	}

	public void setItalic() {
		call("setItalic");
	}

	public void setUnderline() {
		call("setUnderline");
	}

	public void setStrikeThrough() {
		call("setStrikeThrough");
	}

	public void setLeft() {
		// The page's names differ from these: setLeft calls setJustifyLeft.
		call("setJustifyLeft");
	}

	public void setCenter() {
		call("setJustifyCenter");
	}

	public void setRight() {
		call("setJustifyRight");
	}

	/** A css letter-spacing ("normal", "0.05rem") for the paragraphs of the selection. */
	public void setLetterSpacing(String spacing) {
		call("setLetterSpacing", spacing);
	}

	/** A css line-height ("normal", "100%") for the paragraphs of the selection. */
	public void setLineHeight(String height) {
		call("setLineHeight", height);
	}

	/** Turns a paragraph class (yinji_editor_list_disc, yinji_editor_text_indent) on or off. */
	public void setParagraphClass(String className) {
		call("setParagraphClass", className);
	}

	/** Size level 1 to 7 of the selected text (EditorConst.SIZE_VALUES_SHOW[level - 1]). */
	public void setSize(int level) {
		// The level goes in as a number, unquoted, so the page gets an int, not a string.
		exec("zss_editor.setFontSize(" + level + ")");
	}

	/** Colour "#rrggbb" of the selected text. */
	public void setColor(String color) {
		call("setTextColor", color);
	}

	/** The font of the whole note: def, young, kai or xingkai (the page's @font-face names). */
	public void setFontTypeface(String fontName) {
		// "setFontFaMily" must match the page's function name letter for letter.
		call("setFontFaMily", fontName);
	}

	// ---------------------------------------------------------------- settings preview

	public void setLookSize(int level) {
		exec("zss_editor.setLookSize(" + level + ")");
	}

	public void setLookColor(String color) {
		call("setLookColor", color);
	}

	public void setLookFontTypeface(String fontName) {
		call("setLookFontTypeface", fontName);
	}

	// ---------------------------------------------------------------- inserting

	/** Text (also an emoji character) at the caret. */
	public void insertText(String text) {
		call("insertText", text);
	}

	/**
	 * A picture emoji, the drawable emojiResId: written once as a png into the editor's media
	 * folder, then put at the caret as an img of type "emojpicture".
	 */
	public void addEmoj(Activity activity, int emojiResId) {
		// The name comes from the drawable's entry name, so each emoji has one file that later
		// inserts reuse.
		File file = new File(GlobalFileAccessor.getInstance().fileDir,
				"emoj_" + activity.getResources().getResourceEntryName(emojiResId) + ".png");
		// Written only when missing; if the write fails nothing is inserted.
		if (!file.exists() && !writeDrawable(activity.getResources().getDrawable(emojiResId), file)) {
			return;
		}
		call("insertEmoj", "file://" + file.getAbsolutePath());
	}

	/**
	 * A recording ("file://...wav", or "" for none) and/or the text it was turned into (may be "").
	 */
	public void insertVoiceIcon(String fileUrl, String text) {
		call("insertVoice", fileUrl, text);
	}

	/** Pictures (paths in the app's media folder) at the caret, one under another. */
	public void addMediaList(List<String> paths) {
		StringBuilder js = new StringBuilder("zss_editor.insertImages([");
		for (int i = 0; i < paths.size(); i++) {
			if (i > 0) {
				js.append(',');
			}
			js.append('\'').append(escape(toUrl(paths.get(i)))).append('\'');
		}
		exec(js.append("])").toString());
	}

	/** More pictures for a picture story: the paths as one text, separated by commas. */
	public void addMorePic(String paths) {
		call("addMorePic", paths);
	}

	/** The cropped picture for the picture box the page asked for (selectPic / cropPic). */
	public void addPic(String path) {
		call("addPic", toUrl(path));
	}

	// ---------------------------------------------------------------- pictures

	/**
	 * Opens the crop screen on the picture at path; the result is written to a new file of the
	 * media folder. mode "diary" re-crops a picture of the text freely (request 1003, the page then
	 * gets img_tool_reload); mode "cut" crops for a theme's picture box in the proportion x:y when
	 * both are above 0 (request 10013, the page then gets addPic).
	 */
	public void cropPic(Activity activity, String path, int x, int y, String mode) {
		String source = path.startsWith("file://") ? path.substring("file://".length()) : path;
		String name = new File(source).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 so a name like ".hidden" gets ".jpg"; "a.png" keeps ".png".
		String suffix = dot > 0 ? name.substring(dot) : ".jpg";
		// A millisecond time keeps each crop in a new file and leaves the source as it is.
		String dest = GlobalFileAccessor.getInstance().fileDir + File.separator + System.currentTimeMillis() + suffix;
		boolean cut = "cut".equals(mode);
		Intent intent = new Intent(activity, CropImageActivity.class)
				.putExtra("image-source-file", source)
				.putExtra("image-dest-file", dest)
				.putExtra("scale", true)
				.putExtra("scaleUpIfNeeded", false);
		// A "cut" with x or y at 0 crops freely but still returns under REQUEST_CROP_CUT.
		if (cut && x > 0 && y > 0) {
			intent.putExtra("aspectX", x).putExtra("aspectY", y).putExtra("isFixedProportion", true);
		} else {
			intent.putExtra("isFixedProportion", false);
		}
		activity.startActivityForResult(intent, cut ? REQUEST_CROP_CUT : REQUEST_CROP_EDIT);
	}

	/** The picture choice was left (cancelled or started again): the page ends its waiting state. */
	public void copyExit() {
		call("copyExit");
	}

	// ---------------------------------------------------------------- other

	/** The recording being played has ended. */
	public void completionPlay() {
		call("stopvideo");
	}

	/** Puts the caret into the text. */
	public void focusEditor() {
		call("focusEditor");
	}

	/** The page answers GetHtmlPageData.getTouchFocusObj("title" or "content"). */
	public void loadWhoTouchFocus() {
		call("whoTouchFocus");
	}

	/** The page answers getHtmlChangeTemplate.getHtmlChangeTemplate(html, title). */
	public void getHTMLAndroid() {
		call("getHTMLAndroid");
	}

	private void call(String function, String... args) {
		StringBuilder js = new StringBuilder("zss_editor.").append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				js.append(',');
			}
			js.append('\'').append(escape(args[i])).append('\'');
		}
		exec(js.append(')').toString());
	}

	private void exec(String js) {
		// The script runs in the page that is loaded; it never returns a value to Java.
		webView.loadUrl("javascript:" + js);
	}

	private static String toUrl(String path) {
		return path.startsWith("file://") ? path : "file://" + path;
	}

	/**
	 * The text as the content of a quoted JavaScript string inside a javascript: URL: quotes,
	 * backslashes, line ends and the characters a URL would decode (%) or a page would parse
	 * (&lt; &gt;) are escaped.
	 */
	static String escape(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Both quote kinds are escaped, so the text stays one string whichever quote the
			// script uses.
			if (c == '\\' || c == '\'' || c == '"') {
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

	private static boolean writeDrawable(Drawable drawable, File file) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is written as it is, at its own size.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Drawables with no intrinsic size report -1, and createBitmap takes no size below 1.
			int w = Math.max(1, drawable.getIntrinsicWidth());
			int h = Math.max(1, drawable.getIntrinsicHeight());
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality 100 is ignored.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
