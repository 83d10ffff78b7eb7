/*
 * Pages that are turned into a picture (PreviewPictureActivity, the card story viewer): the
 * Java side puts this script first into the body and calls jietubegin() at the end of the body,
 * before capturing the page. The page then shows everything at full length and without the
 * parts marked as screen-only (class yinji_hide_in_pic); the logo #yinji_defoult_logo is shown
 * by the caller's own line after it.
 */
function jietubegin() {
	"use strict";
	var body = document.body;
	if (!body) {
		return;
	}
	if ((" " + body.className + " ").indexOf(" yinji_jietu ") < 0) {
		body.className = (body.className + " yinji_jietu").replace(/^\s+/, "");
	}
	body.style.height = "auto";
	body.style.overflow = "visible";
	var hidden = document.querySelectorAll(".yinji_hide_in_pic");
	for (var i = 0; i < hidden.length; i++) {
		hidden[i].style.display = "none";
	}
	var editable = document.querySelectorAll("[contenteditable]");
	for (var j = 0; j < editable.length; j++) {
		editable[j].removeAttribute("contenteditable");
	}
}
