/*
 * Shared by the note pages (editor, viewer, picture preview): shows the note's time in the
 * template's date fields. The Java side puts var yinji_js_timestamp = "<ms>" before this script;
 * the editor changes the time later through yjreloadtime(ms), which calls yinji_show_time.
 *
 * Fields (any may be missing from a template):
 *   #template_year          2017
 *   #template_month_day     5月20日
 *   #template_n_month_day   05.20
 *   #template_week          星期六
 *   #template_hour_minute   08:30
 */
(function (window, document) {
	"use strict";

	var WEEK = ["星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"];

	function two(n) {
		return n < 10 ? "0" + n : String(n);
	}

	function set(id, text) {
		var element = document.getElementById(id);
		if (element) {
			element.textContent = text;
		}
	}

	window.yinji_show_time = function (ms) {
		var time = parseInt(ms, 10);
		if (isNaN(time) || time <= 0) {
			return;
		}
		var d = new Date(time);
		set("template_year", String(d.getFullYear()));
		set("template_month_day", (d.getMonth() + 1) + "月" + d.getDate() + "日");
		set("template_n_month_day", two(d.getMonth() + 1) + "." + two(d.getDate()));
		set("template_week", WEEK[d.getDay()]);
		set("template_hour_minute", two(d.getHours()) + ":" + two(d.getMinutes()));
	};

	if (typeof window.yinji_js_timestamp !== "undefined") {
		window.yinji_show_time(window.yinji_js_timestamp);
	}
})(window, document);
