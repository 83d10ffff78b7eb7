package com.weldario.mark.common.utils;

/**
 * Shared constants.
 */
public class Const {

	/**
	 * Folder of the editor fonts (def.ttf, young.ttf, ...) and of their downloaded zip files:
	 * "font" in the app's files dir. Set by CommUtils.initUitls.
	 */
	public static String FONT_PATH;
}
