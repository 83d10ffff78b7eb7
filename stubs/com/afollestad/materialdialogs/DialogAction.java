/*
 * Stand-in for DialogAction of the material-dialogs library, which is not served. It names the
 * dialog button that was tapped.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
	POSITIVE, NEUTRAL, NEGATIVE
}
