package com.weldario.app.note.view;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.weldario.app.unit.view.DiaryViewer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links text selection in a collected article to the BtPopWindowLikeNum menu.
 *
 * The page reports through the JavaScript object "MarkSupport":
 * - MarkSupport.selectText(json) when text is selected or an existing mark is tapped. json is an
 *   object with "id" (the mark's id, empty for a fresh selection), "text" (the selected text) and
 *   the selection's box in CSS pixels of the viewport: "left", "top", "right", "bottom". It may
 *   carry more keys, which are handed back unchanged.
 * - MarkSupport.cancelSelect() when the selection is gone.
 * The menu's choice goes back to the page as that same object plus "type" ("comment" or
 * "highlight"), from getResultJson.
 */
public class MarkSupport {

	private static final String JS_NAME = "MarkSupport";

	private final DiaryViewer viewer;
	private final BtPopWindowLikeNum popWindow;
	private final Activity activity;

	/** The last selection reported by the page, or null. */
	private String mJsonString;
	private String mJsonStringId = "";
	private boolean freshSelection = true;
	private float left, top, right, bottom;

	/**
	 * true while a selection is pending: the menu is shown again after a scroll (show2) until the
	 * user taps elsewhere or picks an item.
	 */
	public boolean isShowMenu = false;

	public MarkSupport(DiaryViewer viewer, BtPopWindowLikeNum popWindow, Activity activity) {
		this.viewer = viewer;
		this.popWindow = popWindow;
		this.activity = activity;
		// The page reaches this object by the name "MarkSupport".
		viewer.addJavascriptInterface(new SelectBridge(), JS_NAME);
	}

	/** Shows the menu by the last reported selection, if there is one. */
	public void show2() {
		// Nothing is shown when there is no selection, the activity is finishing, or the viewer
		// has no window token, which showAtLocation needs.
		if (mJsonString == null || activity.isFinishing() || viewer.getWindowToken() == null) {
			return;
		}
		float density = activity.getResources().getDisplayMetrics().density;
		int[] loc = new int[2];
		viewer.getLocationOnScreen(loc);
		int menuW = popWindow.getMenuWidth();
		int menuH = popWindow.getMenuHeight();
		int gap = (int) (8 * density);
		// CSS pixels times density give screen pixels. With left 100, right 200 and density 2, the
		// centre is 300 px right of the viewer's left edge.
		int centerX = loc[0] + (int) ((left + right) / 2 * density);
		// The menu is kept inside the viewer horizontally. If the menu is wider than the viewer,
		// its left edge is lined up with the viewer's left edge.
		int x = Math.max(loc[0], Math.min(centerX - menuW / 2, loc[0] + viewer.getWidth() - menuW));
		// The menu sits 8 dp above the selection's top.
		int y = loc[1] + (int) (top * density) - menuH - gap;
		if (y < loc[1]) {
			// No room above the selection: show it below.
			y = loc[1] + (int) (bottom * density) + gap;
		}
		popWindow.showMenu(viewer, freshSelection, x, y);
	}

	public void hidePopuWindow() {
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	/**
	 * The selection as reported by the page plus "type" (the chosen action), ready to be put in a
	 * single-quoted JavaScript string. The selection is used up.
	 */
	public String getResultJson(String type) {
		isShowMenu = false;
		JSONObject obj;
		try {
			// Without a selection, the result holds only "type".
			obj = mJsonString == null ? new JSONObject() : new JSONObject(mJsonString);
			obj.put("type", type);
		} catch (JSONException e) {
			obj = new JSONObject();
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again. a'b becomes a\'b.
		return obj.toString().replace("\\", "\\\\").replace("'", "\\'");
	}

	/** Id of the mark under the selection, empty for a fresh selection. The selection is used up. */
	public String getmJsonStringId() {
		isShowMenu = false;
		return mJsonStringId;
	}

	private class SelectBridge {
		@JavascriptInterface
		public void selectText(final String json) {
			// Bridge calls arrive off the UI thread. The state and the menu are changed on the UI
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The text is parsed before any field is set, so invalid JSON leaves the
						// previous selection in place.
						JSONObject obj = new JSONObject(json);
						mJsonString = json;
						mJsonStringId = obj.optString("id", "");
						// An id means an existing mark, so the menu offers "取消高亮".
						freshSelection = mJsonStringId.isEmpty();
						left = (float) obj.optDouble("left", 0);
						top = (float) obj.optDouble("top", 0);
						// A missing right or bottom falls back to left or top, which gives a
						// zero-size box.
						right = (float) obj.optDouble("right", left);
						bottom = (float) obj.optDouble("bottom", top);
						isShowMenu = true;
						show2();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}

		@JavascriptInterface
		public void cancelSelect() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mJsonString = null;
					mJsonStringId = "";
					isShowMenu = false;
					hidePopuWindow();
				}
			});
		}
	}
}
