package com.weldario.webeditor.utils;

/**
 * Whether the soft keyboard has just opened or closed.
 */
public enum SoftKeyboardState {
	/**
	 * Sent only on a change, never twice in a row.
	 */
	STATE_OPEN, STATE_HIDE
}
