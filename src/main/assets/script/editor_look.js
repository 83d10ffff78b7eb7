/*
 * The settings preview (DefaultSetActivity): the template shows a sample text <font id="show_demo">
 * and HtmlManager sets its size, colour and font as the user picks them.
 */
(function (window, document) {
	"use strict";

	function demo() {
		return document.getElementById("show_demo");
	}

	window.zss_editor = {
		/** Size level 1 to 7, sized by editor.css like the editor's <font size>. */
		setLookSize: function (level) {
			var element = demo();
			if (element && level >= 1 && level <= 7) {
				element.setAttribute("size", String(level));
			}
		},

		setLookColor: function (color) {
			var element = demo();
			if (element) {
				element.style.color = color;
			}
		},

		setLookFontTypeface: function (name) {
			var element = demo();
			if (element) {
				element.style.fontFamily = name && name !== "def" ? "\"" + name + "\"" : "";
			}
		}
	};
})(window, document);
