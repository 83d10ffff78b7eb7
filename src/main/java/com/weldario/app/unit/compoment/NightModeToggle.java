package com.weldario.app.unit.compoment;

import com.weldario.app.unit.R;
import com.weldario.mark.common.utils.CommUtils;

/**
 * The day/night switch. The state is kept in the app preferences under "night_mode", the key
 * that BaseActivity and BaseFragmentActivity read for their night overlay, so it lasts across
 * restarts.
 */
public class NightModeToggle {

	private static final String KEY = "night_mode";

	/** true when night mode is on. */
	public static boolean getState() {
		// Defaults to day mode when the key has never been written.
		return CommUtils.getPreferenceBoolean(KEY, false);
	}

	/**
	 * Only writes the flag; nothing here re-themes a screen that is already showing.
	 */
	public static void switchOn() {
		CommUtils.savePreference(KEY, true);
	}

	public static void switchOff() {
		CommUtils.savePreference(KEY, false);
	}

	/** The activity theme for the current mode: NightTheme or DayTheme. */
	public static int getCurrentSystemTheme() {
		return getState() ? R.style.NightTheme : R.style.DayTheme;
	}
}
