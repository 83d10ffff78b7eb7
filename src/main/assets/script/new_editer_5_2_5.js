/*
 * Editor of a theme note (EditorTemplateManager). The Java side appends this script, then the
 * theme's theme.js and the letter paper's js/editPage.js, to the letter paper's index.html. It
 * drives the page through cj_editor (the note as a whole) and zss_editor (the text being edited,
 * also used by HtmlManager), and the page answers through the bridges getHtmlJson,
 * getHtmlChangeTemplate, GetHtmlPageData, getConfig, selectPic, cropPic, changePic, playAudio,
 * stopAudio, HideBottom and EditTime.
 *
 * The letter paper marks its parts with data-yinji="<key>" and data-type:
 *   title   the note's title, saved as the string "yinji_title"
 *   text    a text box; saved as {"type":"text","attachment":false,"value":"<text>"}, or with
 *           data-rich="1" as rich text {"type":"text","attachment":true,"value":"<html>"}
 *   image   a picture box <img data-aspect="w:h">; {"type":"image","attachment":true,"value":"<src>"};
 *           a src containing "pic_loading" is the empty box
 *   date    a time; {"type":"date","attachment":false,"value":<ms>}; data-main="1" is the note's time
 *   list    repeated items: the child with data-item is the pattern, its parts have
 *           data-field="<name>" and are saved as "<key>_<index>_<name>"
 * plus "yinji_describe", a short text of the note for the lists. An element with
 * data-yinji-add="<list key>" asks for more pictures for that list. data-placeholder gives the
 * hint of an empty box, data-config the toolbar buttons (voice,font,pic,template,emoj) shown
 * while it is edited. theme.js may define yinji_theme.formatDate(ms) and yinji_theme.describeKey.
 */
(function (window, document) {
	"use strict";

	var WEEK = ["星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"];
	var data = {};            // the loaded note: key -> string or element object
	var orphans = {};         // loaded keys that this letter paper has no part for
	var initList = null;      // pictures given before init (a new picture story)
	var current = null;       // the text box being edited
	var savedRange = null;
	var pending = null;       // picture box waiting for a picture from the Java side
	var pendingDate = null;   // date element waiting for EditTime's answer
	var playing = null;
	var undoStack = [];
	var undoPos = -1;
	var typingTimer = null;
	var options = {};

	function bridge(name) {
		return window[name] || null;
	}

	function theme() {
		return window.yinji_theme || {};
	}

	/**
	 * A letter paper without marked parts (a plain template page) is edited as one rich text:
	 * its #template_content becomes the part "DiaryContent".
	 */
	function markPlainPage() {
		var content = document.getElementById("template_content");
		if (content && !document.querySelector("[data-yinji][data-type]")) {
			content.setAttribute("data-yinji", "DiaryContent");
			content.setAttribute("data-type", "text");
			content.setAttribute("data-rich", "1");
		}
	}

	function fields(scope) {
		var list = [];
		var all = (scope || document).querySelectorAll("[data-yinji][data-type]");
		for (var i = 0; i < all.length; i++) {
			if (!insideItem(all[i])) {
				list.push(all[i]);
			}
		}
		return list;
	}

	function insideItem(element) {
		for (var node = element.parentNode; node && node !== document; node = node.parentNode) {
			if (node.getAttribute && node.getAttribute("data-item") !== null) {
				return true;
			}
		}
		return false;
	}

	function isPlaceholder(src) {
		return !src || src.indexOf("pic_loading") >= 0;
	}

	function isEditableBox(element) {
		var type = element && element.getAttribute("data-type");
		return type === "text" || type === "title";
	}

	function isRich(element) {
		return element && element.getAttribute("data-type") === "text" && element.getAttribute("data-rich") === "1";
	}

	function escapeHtml(text) {
		return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;")
			.replace(/"/g, "&quot;");
	}

	/** The text of a plain box, lines joined by "\n". */
	function textOf(element) {
		var out = "";
		(function walk(node) {
			for (var child = node.firstChild; child; child = child.nextSibling) {
				if (child.nodeType === 3) {
					out += child.nodeValue;
				} else if (child.nodeName === "BR") {
					out += "\n";
				} else if (child.nodeType === 1) {
					if (/^(DIV|P|LI)$/.test(child.nodeName) && out && out.charAt(out.length - 1) !== "\n") {
						out += "\n";
					}
					walk(child);
				}
			}
		})(element);
		return out.replace(/\u00a0/g, " ").replace(/\n+$/, "");
	}

	function formatDate(ms) {
		if (typeof theme().formatDate === "function") {
			return theme().formatDate(ms);
		}
		var d = new Date(ms);
		return d.getFullYear() + "年" + (d.getMonth() + 1) + "月" + d.getDate() + "日 " + WEEK[d.getDay()];
	}

	// ------------------------------------------------------------ parts <-> data

	function setPart(element, value) {
		var type = element.getAttribute("data-type");
		if (type === "title") {
			element.textContent = typeof value === "string" ? value : "";
		} else if (type === "text") {
			var text = value && typeof value === "object" ? value.value : value;
			if (isRich(element)) {
				element.innerHTML = text || "";
				prepareRich(element);
			} else {
				element.textContent = text || "";
			}
		} else if (type === "image") {
			var src = value && typeof value === "object" ? value.value : value;
			if (src) {
				element.setAttribute("src", src);
			}
		} else if (type === "date") {
			var ms = parseInt(value && typeof value === "object" ? value.value : value, 10);
			if (!isNaN(ms) && ms > 0) {
				element.setAttribute("data-value", String(ms));
				element.textContent = formatDate(ms);
			}
		}
	}

	function getPart(element) {
		var type = element.getAttribute("data-type");
		if (type === "title") {
			return textOf(element);
		}
		if (type === "text") {
			return isRich(element)
				? {type: "text", attachment: true, value: cleanRich(element)}
				: {type: "text", attachment: false, value: textOf(element)};
		}
		if (type === "image") {
			return {type: "image", attachment: true, value: element.getAttribute("src") || ""};
		}
		if (type === "date") {
			return {type: "date", attachment: false, value: parseInt(element.getAttribute("data-value"), 10) || 0};
		}
		return null;
	}

	function listPattern(list) {
		return list.querySelector("[data-item]");
	}

	function listItems(list) {
		var items = [];
		for (var child = list.firstElementChild; child; child = child.nextElementSibling) {
			if (child.getAttribute("data-item") !== null && child.className.indexOf("yinji_item_tpl") < 0) {
				items.push(child);
			}
		}
		return items;
	}

	function addItem(list, values) {
		var pattern = listPattern(list);
		if (!pattern) {
			return null;
		}
		var item = pattern.cloneNode(true);
		item.className = item.className.replace(/\s*yinji_item_tpl\b/, "") + " yinji_item";
		var parts = item.querySelectorAll("[data-field]");
		for (var i = 0; i < parts.length; i++) {
			var value = values ? values[parts[i].getAttribute("data-field")] : undefined;
			if (value !== undefined) {
				setPart(parts[i], value);
			}
		}
		list.appendChild(item);
		makeEditable(item);
		return item;
	}

	/** The whole page as the note's data. */
	function collect() {
		var out = {};
		var key;
		for (key in orphans) {
			if (orphans.hasOwnProperty(key)) {
				out[key] = orphans[key];
			}
		}
		var parts = fields();
		for (var i = 0; i < parts.length; i++) {
			var element = parts[i];
			key = element.getAttribute("data-yinji");
			if (element.getAttribute("data-type") === "list") {
				var items = listItems(element);
				for (var n = 0; n < items.length; n++) {
					var sub = items[n].querySelectorAll("[data-field]");
					for (var s = 0; s < sub.length; s++) {
						out[key + "_" + n + "_" + sub[s].getAttribute("data-field")] = getPart(sub[s]);
					}
				}
			} else {
				out[key] = getPart(element);
			}
		}
		if (typeof out.yinji_title !== "string") {
			out.yinji_title = "";
		}
		out.yinji_describe = describe(out);
		return out;
	}

	function describe(out) {
		var key = theme().describeKey;
		var candidates = [];
		if (key && out[key]) {
			candidates.push(out[key]);
		}
		for (var k in out) {
			if (out.hasOwnProperty(k) && out[k] && out[k].type === "text") {
				candidates.push(out[k]);
			}
		}
		for (var i = 0; i < candidates.length; i++) {
			var holder = document.createElement("div");
			holder.innerHTML = candidates[i].attachment ? candidates[i].value : escapeHtml(candidates[i].value);
			var text = (holder.textContent || "").replace(/\s+/g, " ").replace(/^ | $/g, "");
			if (text) {
				return text.length > 100 ? text.substring(0, 100) : text;
			}
		}
		return "";
	}

	/** Puts the note's data into the page; keys without a part are kept for saving. */
	function fill(values) {
		data = values || {};
		orphans = {};
		var used = {yinji_describe: true};
		var parts = fields();
		var key;
		for (var i = 0; i < parts.length; i++) {
			var element = parts[i];
			key = element.getAttribute("data-yinji");
			if (element.getAttribute("data-type") === "list") {
				var items = listItems(element);
				for (var r = 0; r < items.length; r++) {
					element.removeChild(items[r]);
				}
				var rows = [];
				var pattern = new RegExp("^" + key + "_(\\d+)_(\\w+)$");
				for (var k in data) {
					var m = data.hasOwnProperty(k) && pattern.exec(k);
					if (m) {
						var index = parseInt(m[1], 10);
						rows[index] = rows[index] || {};
						rows[index][m[2]] = data[k];
						used[k] = true;
					}
				}
				for (var n = 0; n < rows.length; n++) {
					if (rows[n]) {
						addItem(element, rows[n]);
					}
				}
			} else if (data.hasOwnProperty(key)) {
				setPart(element, data[key]);
				used[key] = true;
			}
		}
		for (key in data) {
			if (data.hasOwnProperty(key) && !used[key]) {
				orphans[key] = data[key];
			}
		}
	}

	// ------------------------------------------------------------ editing

	function makeEditable(scope) {
		var boxes = (scope || document).querySelectorAll("[data-type=text],[data-type=title]");
		for (var i = 0; i < boxes.length; i++) {
			if (!insideTemplate(boxes[i])) {
				boxes[i].setAttribute("contenteditable", "true");
			}
		}
	}

	function insideTemplate(element) {
		for (var node = element; node && node !== document; node = node.parentNode) {
			if (node.className && String(node.className).indexOf("yinji_item_tpl") >= 0) {
				return true;
			}
		}
		return false;
	}

	function boxOf(node) {
		for (; node && node !== document; node = node.parentNode) {
			if (node.nodeType === 1 && isEditableBox(node) && node.getAttribute("contenteditable") === "true") {
				return node;
			}
		}
		return null;
	}

	function configOf(box) {
		if (!box) {
			return "";
		}
		var config = box.getAttribute("data-config");
		if (config !== null) {
			return config;
		}
		if (box.getAttribute("data-type") === "title") {
			return "template";
		}
		return isRich(box) ? "voice,font,pic,template,emoj" : "template";
	}

	function setCurrent(box) {
		if (box && box !== current) {
			current = box;
			if (bridge("getConfig")) {
				bridge("getConfig").getConfig(configOf(box));
			}
		}
	}

	function saveSelection() {
		var sel = window.getSelection ? window.getSelection() : null;
		if (sel && sel.rangeCount > 0) {
			var box = boxOf(sel.getRangeAt(0).startContainer);
			if (box) {
				setCurrent(box);
				savedRange = sel.getRangeAt(0).cloneRange();
			}
		}
	}

	/** The box to write into: the current one, else the first rich one (needRich) or any. */
	function target(needRich) {
		if (current && document.body.contains(current) && (!needRich || isRich(current))) {
			return current;
		}
		var boxes = document.querySelectorAll("[contenteditable=true]");
		for (var i = 0; i < boxes.length; i++) {
			if (!needRich || isRich(boxes[i])) {
				return boxes[i];
			}
		}
		return null;
	}

	function placeCaret(box) {
		var sel = window.getSelection();
		if (savedRange && box.contains(savedRange.startContainer)) {
			sel.removeAllRanges();
			sel.addRange(savedRange);
			return;
		}
		var range = document.createRange();
		range.selectNodeContents(box);
		range.collapse(false);
		sel.removeAllRanges();
		sel.addRange(range);
		savedRange = range.cloneRange();
	}

	function insertHtml(box, html) {
		box.focus();
		placeCaret(box);
		change(function () {
			var sel = window.getSelection();
			var range = sel.getRangeAt(0);
			range.deleteContents();
			var holder = document.createElement("div");
			holder.innerHTML = html;
			var fragment = document.createDocumentFragment();
			var last = null;
			while (holder.firstChild) {
				last = fragment.appendChild(holder.firstChild);
			}
			range.insertNode(fragment);
			if (last) {
				range.setStartAfter(last);
				range.collapse(true);
				sel.removeAllRanges();
				sel.addRange(range);
			}
			savedRange = range.cloneRange();
			if (isRich(box)) {
				prepareRich(box);
			}
		});
		cj_editor.countAll();
	}

	function exec(command, value) {
		var box = target(true);
		if (!box) {
			return;
		}
		box.focus();
		placeCaret(box);
		change(function () {
			try {
				document.execCommand("styleWithCSS", false, false);
				document.execCommand(command, false, value === undefined ? null : value);
			} catch (e) {
				// not supported here: nothing changes
			}
		});
	}

	function styleBox(property, value) {
		var box = target(true);
		if (box) {
			change(function () {
				box.style[property] = value === "normal" ? "" : value;
			});
		}
	}

	function prepareRich(box) {
		var imgs = box.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			if (imgs[i].getAttribute("audiosrc")) {
				imgs[i].className = "play_audio";
				if (window.img_play_audio) {
					imgs[i].setAttribute("src", window.img_play_audio);
				}
			}
		}
	}

	function cleanRich(box) {
		var copy = box.cloneNode(true);
		var imgs = copy.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			if (imgs[i].getAttribute("audiosrc")) {
				imgs[i].className = "play_audio";
			}
		}
		return copy.innerHTML;
	}

	// ------------------------------------------------------------ history

	function state() {
		return JSON.stringify(collect());
	}

	function snapshot() {
		var now = state();
		if (undoPos >= 0 && undoStack[undoPos] === now) {
			return;
		}
		undoStack = undoStack.slice(0, undoPos + 1);
		undoStack.push(now);
		if (undoStack.length > 100) {
			undoStack.shift();
		}
		undoPos = undoStack.length - 1;
	}

	function change(fn) {
		snapshot();
		fn();
		snapshot();
	}

	function restore(text) {
		current = null;
		savedRange = null;
		fill(JSON.parse(text));
	}

	// ------------------------------------------------------------ taps

	function pickPicture(img) {
		var aspect = (img.getAttribute("data-aspect") || "0:0").split(":");
		pending = img;
		img.className = (img.className + " yinji_picking").replace(/^\s+/, "");
		var src = img.getAttribute("src");
		if (isPlaceholder(src)) {
			if (bridge("selectPic")) {
				bridge("selectPic").selectPic(aspect[0], aspect[1] || "0");
			}
		} else if (bridge("cropPic")) {
			bridge("cropPic").cropPic(src, aspect[0], aspect[1] || "0");
		}
	}

	document.addEventListener("click", function (e) {
		var node = e.target;
		if (!node || node.nodeType !== 1) {
			return;
		}
		var box = boxOf(node);
		if (node.nodeName === "IMG" && box && isRich(box)) {
			if (node.getAttribute("audiosrc")) {
				toggleAudio(node);
			} else if (node.getAttribute("type") !== "emojpicture" && bridge("changePic")) {
				bridge("changePic").changePic(node.getAttribute("src"));
			}
			return;
		}
		if (box) {
			setCurrent(box);
			saveSelection();
			return;
		}
		for (var el = node; el && el !== document; el = el.parentNode) {
			if (el.nodeType !== 1) {
				continue;
			}
			var type = el.getAttribute("data-type");
			if (el.getAttribute("data-yinji-add") !== null) {
				pending = null;
				if (bridge("selectPic")) {
					bridge("selectPic").selectPic("0", "0");
				}
				return;
			}
			if (el.getAttribute("data-item-action") === "delete") {
				var item = el.parentNode;
				while (item && item.getAttribute("data-item") === null) {
					item = item.parentNode;
				}
				if (item) {
					change(function () {
						item.parentNode.removeChild(item);
					});
					cj_editor.countAll();
				}
				return;
			}
			if (type === "image") {
				if (bridge("HideBottom")) {
					bridge("HideBottom").hideBottom();
				}
				pickPicture(el);
				return;
			}
			if (type === "date") {
				pendingDate = el;
				var ms = parseInt(el.getAttribute("data-value"), 10) || new Date().getTime();
				if (bridge("EditTime")) {
					if (el.getAttribute("data-main") === "1") {
						bridge("EditTime").editTime("sync");
					} else {
						bridge("EditTime").editTime("asyn", ms);
					}
				}
				return;
			}
		}
		if (bridge("HideBottom")) {
			bridge("HideBottom").hideBottom();
		}
	});

	document.addEventListener("focusin", function (e) {
		var box = boxOf(e.target);
		if (box) {
			setCurrent(box);
		}
	});

	document.addEventListener("input", function () {
		saveSelection();
		clearTimeout(typingTimer);
		typingTimer = setTimeout(snapshot, 800);
	});

	document.addEventListener("selectionchange", saveSelection);

	function toggleAudio(img) {
		if (playing === img) {
			zss_editor.stopvideo();
			if (bridge("stopAudio")) {
				bridge("stopAudio").stopAudio();
			}
			return;
		}
		zss_editor.stopvideo();
		playing = img;
		img.className = "play_audio yinji_playing";
		if (bridge("playAudio")) {
			bridge("playAudio").playAudio(img.getAttribute("audiosrc"));
		}
	}

	function firstList() {
		return document.querySelector("[data-type=list][data-yinji]");
	}

	function toUrl(path) {
		path = path.replace(/^\s+|\s+$/g, "");
		return path.indexOf("file://") === 0 || path.indexOf("/") !== 0 ? path : "file://" + path;
	}

	function splitPaths(paths) {
		var out = [];
		var parts = String(paths || "").split(",");
		for (var i = 0; i < parts.length; i++) {
			if (parts[i].replace(/\s/g, "")) {
				out.push(toUrl(parts[i]));
			}
		}
		return out;
	}

	function addPictures(list, urls) {
		var field = null;
		var pattern = listPattern(list);
		var image = pattern && pattern.querySelector("[data-field][data-type=image]");
		if (image) {
			field = image.getAttribute("data-field");
		}
		change(function () {
			for (var i = 0; i < urls.length; i++) {
				var values = {};
				if (field) {
					values[field] = urls[i];
				}
				addItem(list, values);
			}
		});
	}

	// ------------------------------------------------------------ the API

	var cj_editor = {
		/** The note's data (JSON text, "" for a new note). */
		init: function (json, platform) {
			var values = {};
			if (json) {
				try {
					values = JSON.parse(json);
				} catch (e) {
					values = {};
				}
			}
			fill(values);
			makeEditable();
			var list = firstList();
			if (initList && list && listItems(list).length === 0) {
				var urls = splitPaths(initList);
				for (var i = 0; i < urls.length; i++) {
					var values2 = {};
					var image = listPattern(list) && listPattern(list).querySelector("[data-field][data-type=image]");
					if (image) {
						values2[image.getAttribute("data-field")] = urls[i];
					}
					addItem(list, values2);
				}
			}
			initList = null;
			document.body.setAttribute("data-platform", platform || "");
			undoStack = [];
			undoPos = -1;
			snapshot();
			if (typeof options.onInit === "function") {
				options.onInit(cj_editor);
			}
		},

		/** Pictures chosen for a new picture story ("path,path"), used by the next init. */
		setInitList: function (paths) {
			initList = paths;
		},

		/** The time (ms) for the date the page asked EditTime about, else for the note's dates. */
		setDate: function (ms) {
			var targets = [];
			if (pendingDate && document.body.contains(pendingDate)) {
				targets.push(pendingDate);
			} else {
				targets = document.querySelectorAll("[data-type=date][data-main='1']");
			}
			pendingDate = null;
			for (var i = 0; i < targets.length; i++) {
				setPart(targets[i], ms);
			}
		},

		/**
		 * Save: getHtmlJson.getHtmlJson(json); mode "asyn" is the autosave. With change "change"
		 * (a new letter paper): getHtmlChangeTemplate.getHtmlChangeTemplate(json, mode).
		 */
		getHTML: function (mode, change) {
			var json = JSON.stringify(collect());
			if (change === "change") {
				if (bridge("getHtmlChangeTemplate")) {
					bridge("getHtmlChangeTemplate").getHtmlChangeTemplate(json, mode || "sync");
				}
			} else if (bridge("getHtmlJson")) {
				bridge("getHtmlJson").getHtmlJson(json);
			}
			return json;
		},

		/** The toolbar buttons of the box being edited: getConfig.getConfig(config). */
		getEditorConfig: function () {
			var config = configOf(current);
			if (bridge("getConfig")) {
				bridge("getConfig").getConfig(config);
			}
			return config;
		},

		/** Words, pictures and recordings: GetHtmlPageData.countAllData("w,p,a"). */
		countAll: function () {
			var words = 0, pics = 0, audios = 0;
			var boxes = document.querySelectorAll("[data-type=text],[data-type=title],[data-type=image]");
			for (var i = 0; i < boxes.length; i++) {
				if (insideTemplate(boxes[i])) {
					continue;
				}
				if (boxes[i].getAttribute("data-type") === "image") {
					if (!isPlaceholder(boxes[i].getAttribute("src"))) {
						pics++;
					}
					continue;
				}
				words += textOf(boxes[i]).replace(/\s/g, "").length;
				if (isRich(boxes[i])) {
					var imgs = boxes[i].getElementsByTagName("img");
					for (var j = 0; j < imgs.length; j++) {
						if (imgs[j].getAttribute("audiosrc")) {
							audios++;
						} else if (imgs[j].getAttribute("type") !== "emojpicture") {
							pics++;
						}
					}
				}
			}
			var value = words + "," + pics + "," + audios;
			if (bridge("GetHtmlPageData")) {
				bridge("GetHtmlPageData").countAllData(value);
			}
			return value;
		},

		/** Letter paper settings from editPage.js: {onInit: function (cj_editor) {...}}. */
		setup: function (settings) {
			options = settings || {};
		},

		/** The note's data as it would be saved. */
		getData: function () {
			return collect();
		}
	};

	var zss_editor = {
		setBold: function () { exec("bold"); },
		setItalic: function () { exec("italic"); },
		setUnderline: function () { exec("underline"); },
		setStrikeThrough: function () { exec("strikeThrough"); },
		setJustifyLeft: function () { styleBox("textAlign", "left"); },
		setJustifyCenter: function () { styleBox("textAlign", "center"); },
		setJustifyRight: function () { styleBox("textAlign", "right"); },
		setLetterSpacing: function (value) { styleBox("letterSpacing", value); },
		setLineHeight: function (value) { styleBox("lineHeight", value); },

		setParagraphClass: function (name) {
			var box = target(true);
			if (box) {
				change(function () {
					var has = (" " + box.className + " ").indexOf(" " + name + " ") >= 0;
					box.className = has
						? (" " + box.className + " ").replace(" " + name + " ", " ").replace(/^\s+|\s+$/g, "")
						: (box.className + " " + name).replace(/^\s+/, "");
				});
			}
		},

		setFontSize: function (level) {
			if (level >= 1 && level <= 7) {
				exec("fontSize", String(level));
			}
		},

		setTextColor: function (color) { exec("foreColor", color); },

		/** The font of the whole note. */
		setFontFaMily: function (name) {
			document.body.style.fontFamily = name && name !== "null" && name !== "def" ? "\"" + name + "\"" : "";
		},

		insertText: function (text) {
			var box = target(false);
			if (box) {
				insertHtml(box, escapeHtml(text).replace(/\n/g, "<br>"));
			}
		},

		insertEmoj: function (src) {
			var box = target(true);
			if (box) {
				insertHtml(box, "<img type=\"emojpicture\" class=\"imgT\" src=\"" + escapeHtml(src) + "\">");
			}
		},

		insertVoice: function (src, text) {
			var box = target(!!src);
			if (!box) {
				return;
			}
			var html = src ? "<img class=\"play_audio\" audiosrc=\"" + escapeHtml(src) + "\" src=\""
				+ escapeHtml(window.img_play_audio || "") + "\">" : "";
			insertHtml(box, html + (text ? escapeHtml(text) : ""));
		},

		/** Pictures into the rich text, or as new items of the picture list when there is none. */
		insertImages: function (list) {
			var urls = [];
			for (var i = 0; i < list.length; i++) {
				if (list[i]) {
					urls.push(toUrl(list[i]));
				}
			}
			var box = target(true);
			if (box) {
				var html = "";
				for (var j = 0; j < urls.length; j++) {
					html += "<img src=\"" + escapeHtml(urls[j]) + "\"><br>";
				}
				insertHtml(box, html);
			} else if (firstList()) {
				addPictures(firstList(), urls);
				cj_editor.countAll();
			}
		},

		/** More pictures for the picture list ("path,path"). */
		addMorePic: function (paths) {
			var list = firstList();
			if (list) {
				addPictures(list, splitPaths(paths));
				cj_editor.countAll();
			}
		},

		/** The cropped picture for the picture box that asked for one. */
		addPic: function (src) {
			if (pending && document.body.contains(pending)) {
				var box = pending;
				change(function () {
					box.setAttribute("src", src);
				});
				box.className = box.className.replace(/\s*yinji_picking\b/g, "");
				pending = null;
				cj_editor.countAll();
			} else {
				zss_editor.insertImages([src]);
			}
		},

		/** The picture choice was left: the box stops waiting (it may be asked again). */
		copyExit: function () {
			if (pending) {
				pending.className = pending.className.replace(/\s*yinji_picking\b/g, "");
			}
		},

		img_tool_reload: function (oldSrc, newSrc) {
			change(function () {
				var imgs = document.getElementsByTagName("img");
				for (var i = 0; i < imgs.length; i++) {
					if (imgs[i].getAttribute("src") === oldSrc) {
						imgs[i].setAttribute("src", newSrc);
					}
				}
			});
		},

		focusEditor: function () {
			var box = target(false);
			if (box) {
				box.focus();
				placeCaret(box);
			}
		},

		undo: function () {
			clearTimeout(typingTimer);
			snapshot();
			if (undoPos > 0) {
				undoPos--;
				restore(undoStack[undoPos]);
			}
		},

		redo: function () {
			clearTimeout(typingTimer);
			snapshot();
			if (undoPos < undoStack.length - 1) {
				undoPos++;
				restore(undoStack[undoPos]);
			}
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
