package com.weldario.webeditor.utils;

import com.weldario.mark.model.manager.ResourceManager;
import com.weldario.webeditor.R;

import java.io.File;

/**
 * Constants of the editors: font sizes, emoji, themes, category files and request codes.
 */
public class EditorConst {

	/** The seven font sizes of the size wheel, in pixels; level n (1 to 7) is entry n-1. */
	public static final int[] SIZE_VALUES = {12, 14, 15, 16, 18, 20, 24};

	/** The css font-size of each level, entry n-1 for level n. */
	public static final String[] SIZE_VALUES_SHOW = {"12px", "14px", "15px", "16px", "18px", "20px", "24px"};

	/** The emoji of the normal emoji pages, as code points (the faces U+1F600 to U+1F64F). */
	public static final int[] MYEMOJ_VALUES = new int[0x1F64F - 0x1F600 + 1];

	static {
		// 0x1F64F - 0x1F600 + 1 gives 80 faces. These code points are above U+FFFF, so each one is
		// two chars in a Java String.
		for (int i = 0; i < MYEMOJ_VALUES.length; i++) {
			MYEMOJ_VALUES[i] = 0x1F600 + i;
		}
	}

	/** The picture emoji of the first picture page (faces), as drawable ids. */
	public static final int[] MYEMOJ_VALUES_ONE = {
			R.drawable.editor_emoj_one_01, R.drawable.editor_emoj_one_02, R.drawable.editor_emoj_one_03,
			R.drawable.editor_emoj_one_04, R.drawable.editor_emoj_one_05, R.drawable.editor_emoj_one_06,
			R.drawable.editor_emoj_one_07, R.drawable.editor_emoj_one_08, R.drawable.editor_emoj_one_09,
			R.drawable.editor_emoj_one_10, R.drawable.editor_emoj_one_11, R.drawable.editor_emoj_one_12};

	/** The picture emoji of the second picture page (hearts, stars and the like), as drawable ids. */
	public static final int[] MYEMOJ_VALUES_two = {
			R.drawable.editor_emoj_two_01, R.drawable.editor_emoj_two_02, R.drawable.editor_emoj_two_03,
			R.drawable.editor_emoj_two_04, R.drawable.editor_emoj_two_05, R.drawable.editor_emoj_two_06,
			R.drawable.editor_emoj_two_07, R.drawable.editor_emoj_two_08};

	/** The themes whose notes can change to another letter paper of the theme. */
	public static final String[] THEME_NAME = {"DiaryTheme", "PictureStoryTheme", "DigestTheme"};

	/**
	 * Properties files (UTF-8) mapping a note template's, or a theme template's, protocol_name
	 * to its category key; written by the template picker from the server's list. They lie in
	 * the app's files folder, so they are set from ResourceManager's paths when this class is
	 * first used.
	 */
	public static String TEMPLATE_PROPERTY_PATH = ResourceManager.FILES_ABSOLUTE_PATH + File.separator + "template.properties";
	/**
	 * Not final: each path is built once, when the class loads, from
	 * ResourceManager.FILES_ABSOLUTE_PATH as it is then.
	 */
	public static String THEME_PROPERTY_PATH = ResourceManager.FILES_ABSOLUTE_PATH + File.separator + "theme.properties";

	/**
	 * The pictures an editor asks for, with the request code of each.
	 */
	public enum MediaAction {
		/**
		 * The codes 2001 to 2003 differ from HtmlManager's crop codes 1003 and 10013, so
		 * onActivityResult can tell them apart.
		 */
		CAPTURE_PICTURE(2001), PICK_PICTURE(2002), PICK_MORE_PICTURE(2003);

		private final int requestCode;

		MediaAction(int requestCode) {
			this.requestCode = requestCode;
		}

		public int requestCode() {
			return requestCode;
		}
	}
}
