/*
 * Viewer of a theme note (NoteViewFragment, PreviewPictureActivity). The Java side appends it,
 * then the theme's theme.js and the letter paper's js/browsedPage.js, to the letter paper's
 * index.html and calls cj_editor.init(json), setDate(ms), countAll() and getHTML(), and
 * zss_editor.setFontFaMily(name) and stopvideo(). The parts of the page are marked as for the
 * editor (see new_editer_5_2_5.js). Taps: a picture opens the picture viewer (LookBigPic), a
 * recording plays (playAudio / stopAudio), anything else shows or hides the screen's bars
 * (ClickScreen). browsedPage.js may call cj_editor.changed() after changing the note's data,
 * which asks the Java side to save it (AsynchronousSave, then getHTML).
 */
(function (window, document) {
	"use strict";

	var WEEK = ["星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"];
	var data = {};
	var playing = null;
	var options = {};

	function bridge(name) {
		return window[name] || null;
	}

	function theme() {
		return window.yinji_theme || {};
	}

	function isPlaceholder(src) {
		return !src || src.indexOf("pic_loading") >= 0;
	}

	function valueOf(value) {
		return value && typeof value === "object" ? value.value : value;
	}

	function formatDate(ms) {
		if (typeof theme().formatDate === "function") {
			return theme().formatDate(ms);
		}
		var d = new Date(ms);
		return d.getFullYear() + "年" + (d.getMonth() + 1) + "月" + d.getDate() + "日 " + WEEK[d.getDay()];
	}

	function mark(element, empty) {
		var name = String(element.className || "").replace(/\s*yinji_empty\b/g, "");
		element.className = empty ? (name + " yinji_empty").replace(/^\s+/, "") : name;
	}

	function show(element, value) {
		var type = element.getAttribute("data-type");
		var v = valueOf(value);
		if (type === "title") {
			element.textContent = typeof v === "string" ? v : "";
			mark(element, !element.textContent);
		} else if (type === "text") {
			if (element.getAttribute("data-rich") === "1") {
				element.innerHTML = v || "";
				var audios = element.querySelectorAll("img[audiosrc]");
				for (var i = 0; i < audios.length; i++) {
					audios[i].className = "play_audio";
					if (window.img_play_audio) {
						audios[i].setAttribute("src", window.img_play_audio);
					}
				}
			} else {
				element.textContent = v || "";
			}
			mark(element, !(element.textContent || element.getElementsByTagName("img").length));
		} else if (type === "image") {
			if (v) {
				element.setAttribute("src", v);
			}
			mark(element, isPlaceholder(element.getAttribute("src")));
		} else if (type === "date") {
			var ms = parseInt(v, 10);
			if (!isNaN(ms) && ms > 0) {
				element.setAttribute("data-value", String(ms));
				element.textContent = formatDate(ms);
			}
		}
	}

	function insideItem(element) {
		for (var node = element.parentNode; node && node !== document; node = node.parentNode) {
			if (node.getAttribute && node.getAttribute("data-item") !== null) {
				return true;
			}
		}
		return false;
	}

	/** A letter paper without marked parts shows the note as one rich text in #template_content. */
	function markPlainPage() {
		var content = document.getElementById("template_content");
		if (content && !document.querySelector("[data-yinji][data-type]")) {
			content.setAttribute("data-yinji", "DiaryContent");
			content.setAttribute("data-type", "text");
			content.setAttribute("data-rich", "1");
		}
	}

	function fill() {
		var parts = document.querySelectorAll("[data-yinji][data-type]");
		for (var i = 0; i < parts.length; i++) {
			var element = parts[i];
			if (insideItem(element)) {
				continue;
			}
			var key = element.getAttribute("data-yinji");
			if (element.getAttribute("data-type") === "list") {
				var pattern = element.querySelector("[data-item]");
				var rows = [];
				var match = new RegExp("^" + key + "_(\\d+)_(\\w+)$");
				for (var k in data) {
					var m = data.hasOwnProperty(k) && match.exec(k);
					if (m) {
						rows[m[1]] = rows[m[1]] || {};
						rows[m[1]][m[2]] = data[k];
					}
				}
				for (var n = 0; n < rows.length; n++) {
					if (!rows[n] || !pattern) {
						continue;
					}
					var item = pattern.cloneNode(true);
					item.className = item.className.replace(/\s*yinji_item_tpl\b/, "") + " yinji_item";
					var sub = item.querySelectorAll("[data-field]");
					for (var s = 0; s < sub.length; s++) {
						show(sub[s], rows[n][sub[s].getAttribute("data-field")]);
					}
					element.appendChild(item);
				}
			} else if (data.hasOwnProperty(key)) {
				show(element, data[key]);
			} else {
				show(element, undefined);
			}
		}
	}

	function pictures() {
		var list = [];
		var imgs = document.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			var img = imgs[i];
			var src = img.getAttribute("src");
			if (img.getAttribute("audiosrc") || img.getAttribute("type") === "emojpicture" || isPlaceholder(src)) {
				continue;
			}
			if (img.getAttribute("data-type") === "image" || isInRich(img)) {
				if (!insideTemplate(img)) {
					list.push(src);
				}
			}
		}
		return list;
	}

	function isInRich(node) {
		for (; node && node !== document; node = node.parentNode) {
			if (node.getAttribute && node.getAttribute("data-rich") === "1") {
				return true;
			}
		}
		return false;
	}

	function insideTemplate(node) {
		for (; node && node !== document; node = node.parentNode) {
			if (node.className && String(node.className).indexOf("yinji_item_tpl") >= 0) {
				return true;
			}
		}
		return false;
	}

	document.addEventListener("click", function (e) {
		var node = e.target;
		if (node && node.nodeName === "IMG") {
			if (node.getAttribute("audiosrc")) {
				if (playing === node) {
					zss_editor.stopvideo();
					if (bridge("stopAudio")) {
						bridge("stopAudio").stopAudio();
					}
				} else {
					zss_editor.stopvideo();
					playing = node;
					node.className = "play_audio yinji_playing";
					if (bridge("playAudio")) {
						bridge("playAudio").playAudio(node.getAttribute("audiosrc"));
					}
				}
				return;
			}
			var src = node.getAttribute("src");
			if (!isPlaceholder(src) && node.getAttribute("type") !== "emojpicture" && bridge("LookBigPic")) {
				bridge("LookBigPic").lookBigPic(src, pictures().join(",") + ",");
				return;
			}
		}
		if (bridge("ClickScreen")) {
			bridge("ClickScreen").clickScreen();
		}
	});

	var cj_editor = {
		init: function (json, platform) {
			data = {};
			if (json) {
				try {
					data = JSON.parse(json);
				} catch (e) {
					data = {};
				}
			}
			document.body.className = (document.body.className + " yinji_look").replace(/^\s+/, "");
			document.body.setAttribute("data-platform", platform || "");
			fill();
			if (typeof options.onInit === "function") {
				options.onInit(cj_editor);
			}
		},

		/** The note's time (ms) in the dates marked data-main="1". */
		setDate: function (ms) {
			var dates = document.querySelectorAll("[data-type=date][data-main='1']");
			for (var i = 0; i < dates.length; i++) {
				show(dates[i], ms);
			}
		},

		/** Words, pictures and recordings: GetHtmlPageData.countAllData("w,p,a"). */
		countAll: function () {
			var words = 0;
			var boxes = document.querySelectorAll("[data-type=text],[data-type=title]");
			for (var i = 0; i < boxes.length; i++) {
				if (!insideTemplate(boxes[i])) {
					words += (boxes[i].textContent || "").replace(/\s/g, "").length;
				}
			}
			var audios = 0;
			var imgs = document.querySelectorAll("img[audiosrc]");
			for (var j = 0; j < imgs.length; j++) {
				if (isInRich(imgs[j])) {
					audios++;
				}
			}
			var value = words + "," + pictures().length + "," + audios;
			if (bridge("GetHtmlPageData")) {
				bridge("GetHtmlPageData").countAllData(value);
			}
			return value;
		},

		/** The note's data for saving: getHtmlJson.getHtmlJson(json). */
		getHTML: function () {
			var json = JSON.stringify(data);
			if (bridge("getHtmlJson")) {
				bridge("getHtmlJson").getHtmlJson(json);
			}
			return json;
		},

		/** browsedPage.js changed the data: the Java side is asked to save it shortly. */
		changed: function () {
			if (bridge("AsynchronousSave")) {
				bridge("AsynchronousSave").asynchronousSave("delay");
			}
		},

		/** The note's data (changes made here are saved by changed()). */
		getData: function () {
			return data;
		},

		/** Letter paper settings from browsedPage.js: {onInit: function (cj_editor) {...}}. */
		setup: function (settings) {
			options = settings || {};
		}
	};

	var zss_editor = {
		setFontFaMily: function (name) {
			document.body.style.fontFamily = name && name !== "null" && name !== "def" ? "\"" + name + "\"" : "";
		},

		stopvideo: function () {
			if (playing) {
				playing.className = "play_audio";
				playing = null;
			}
		}
	};

	markPlainPage();
	window.cj_editor = cj_editor;
	window.zss_editor = zss_editor;
})(window, document);
