/*
 * Editor of a plain note. The Java side (EditorManager, HtmlManager) appends this script to the
 * note template page, whose content box is #template_content (div.box div.mess div.text), and
 * drives it through javascript: calls on the global zss_editor. The page answers through the
 * bridges the Java side registers: getHtml, getHtmlChangeTemplate, GetHtmlPageData, changePic,
 * playAudio and stopAudio.
 *
 * Content markup: pictures <img src="file://...">, picture emoji <img type="emojpicture">,
 * recordings <img class="play_audio" audiosrc="file://...wav" src="<play icon>">, small pictures
 * get the class imgT.
 */
(function (window, document) {
	"use strict";

	var root = document.getElementById("template_content") || document.querySelector("div.box div.mess div.text");
	if (!root) {
		root = document.createElement("div");
		root.id = "template_content";
		root.className = "text";
		document.body.appendChild(root);
	}
	var titleBox = null;       // div holding the title input
	var titleInput = null;     // input#yinji_edit_text
	var savedRange = null;     // last selection inside the content
	var playing = null;        // recording icon being played
	var tool = null;           // picture tool bar (crop / delete)
	var toolImg = null;        // the picture the tool bar belongs to
	var undoStack = [];
	var undoPos = -1;
	var typingTimer = null;

	function bridge(name) {
		return window[name] || null;
	}

	function playIcon() {
		return typeof window.img_play_audio === "string" ? window.img_play_audio : "";
	}

	// ------------------------------------------------------------ history

	function snapshot() {
		var html = root.innerHTML;
		if (undoPos >= 0 && undoStack[undoPos] === html) {
			return;
		}
		undoStack = undoStack.slice(0, undoPos + 1);
		undoStack.push(html);
		if (undoStack.length > 100) {
			undoStack.shift();
		}
		undoPos = undoStack.length - 1;
	}

	function restore(html) {
		hideTool();
		root.innerHTML = html;
		prepareContent();
		placeCaretAtEnd();
	}

	function change(fn) {
		snapshot();
		fn();
		snapshot();
	}

	// ------------------------------------------------------------ selection

	function inRoot(node) {
		while (node) {
			if (node === root) {
				return true;
			}
			node = node.parentNode;
		}
		return false;
	}

	function saveSelection() {
		var sel = window.getSelection ? window.getSelection() : null;
		if (sel && sel.rangeCount > 0 && inRoot(sel.getRangeAt(0).startContainer)) {
			savedRange = sel.getRangeAt(0).cloneRange();
		}
	}

	function restoreSelection() {
		var sel = window.getSelection();
		if (savedRange && inRoot(savedRange.startContainer)) {
			sel.removeAllRanges();
			sel.addRange(savedRange);
		} else {
			placeCaretAtEnd();
		}
	}

	function placeCaretAtEnd() {
		var range = document.createRange();
		range.selectNodeContents(root);
		range.collapse(false);
		var sel = window.getSelection();
		sel.removeAllRanges();
		sel.addRange(range);
		savedRange = range.cloneRange();
	}

	function exec(command, value) {
		root.focus();
		restoreSelection();
		change(function () {
			try {
				document.execCommand("styleWithCSS", false, false);
				document.execCommand(command, false, value === undefined ? null : value);
			} catch (e) {
				// the command is not supported here: the content stays as it is
			}
		});
		saveSelection();
	}

	/** Puts html at the caret (replacing a selection) and moves the caret behind it. */
	function insertHtml(html) {
		root.focus();
		restoreSelection();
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
			prepareContent();
		});
	}

	function escapeHtml(text) {
		return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;")
			.replace(/"/g, "&quot;").replace(/\n/g, "<br>");
	}

	/** The paragraphs the selection touches; text lying directly in the content is wrapped first. */
	function selectedBlocks() {
		restoreSelection();
		var sel = window.getSelection();
		var range = sel.rangeCount ? sel.getRangeAt(0) : null;
		var blocks = [];
		if (!range) {
			return blocks;
		}
		var start = blockOf(range.startContainer, range.startOffset);
		var end = blockOf(range.endContainer, Math.max(0, range.endOffset - 1));
		if (start === end) {
			return [start];
		}
		var inside = false;
		for (var child = root.firstChild; child; child = child.nextSibling) {
			if (child === start) {
				inside = true;
			}
			if (inside && child.nodeType === 1) {
				blocks.push(child);
			}
			if (child === end) {
				break;
			}
		}
		return blocks;
	}

	function isBlock(node) {
		return node.nodeType === 1 && /^(DIV|P|LI|UL|OL|H[1-6]|BLOCKQUOTE)$/.test(node.nodeName);
	}

	/** The child of the content that holds node, made a div when it is loose inline content. */
	function blockOf(node, offset) {
		if (node === root) {
			node = root.childNodes[Math.min(offset, root.childNodes.length - 1)];
			if (!node) {
				var empty = document.createElement("div");
				empty.appendChild(document.createElement("br"));
				root.appendChild(empty);
				return empty;
			}
		}
		while (node.parentNode && node.parentNode !== root) {
			node = node.parentNode;
		}
		if (isBlock(node)) {
			return node;
		}
		// gather the inline run between line breaks / blocks into a div
		var first = node;
		while (first.previousSibling && !isBlock(first.previousSibling) && first.previousSibling.nodeName !== "BR") {
			first = first.previousSibling;
		}
		var div = document.createElement("div");
		root.insertBefore(div, first);
		var next = first;
		while (next && !isBlock(next)) {
			var after = next.nextSibling;
			var isBr = next.nodeName === "BR";
			div.appendChild(next);
			if (isBr) {
				break;
			}
			next = after;
		}
		return div;
	}

	function styleBlocks(property, value) {
		root.focus();
		change(function () {
			var blocks = selectedBlocks();
			for (var i = 0; i < blocks.length; i++) {
				blocks[i].style[property] = value === "normal" ? "" : value;
			}
		});
	}

	// ------------------------------------------------------------ content

	/** Marks recordings and small pictures, as the viewers expect them. */
	function prepareContent() {
		var imgs = root.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			var img = imgs[i];
			if (img.getAttribute("audiosrc")) {
				img.className = "play_audio";
				img.removeAttribute("onclick");
				if (playIcon()) {
					img.setAttribute("src", playIcon());
				}
			} else if (!img.getAttribute("data-yinji-sized")) {
				img.setAttribute("data-yinji-sized", "1");
				markSmall(img);
			}
		}
	}

	function markSmall(img) {
		var check = function () {
			if (img.naturalWidth && (img.naturalWidth < 50 || img.naturalHeight < 50)) {
				img.className = (img.className + " imgT").replace(/^\s+/, "");
			}
		};
		if (img.complete) {
			check();
		} else {
			img.addEventListener("load", check);
		}
	}

	/** The content as it is saved: without the editor's own marks. */
	function cleanHtml() {
		var copy = root.cloneNode(true);
		var tools = copy.querySelectorAll(".yinji_img_tool");
		for (var i = 0; i < tools.length; i++) {
			tools[i].parentNode.removeChild(tools[i]);
		}
		var imgs = copy.getElementsByTagName("img");
		for (var j = 0; j < imgs.length; j++) {
			imgs[j].removeAttribute("data-yinji-sized");
			if (imgs[j].className) {
				imgs[j].className = imgs[j].className.replace(/\s*yinji_(playing|selected)\b/g, "");
				if (!imgs[j].className) {
					imgs[j].removeAttribute("class");
				}
			}
		}
		return copy.innerHTML;
	}

	function counts() {
		var text = (root.textContent || "").replace(/\s/g, "");
		var pics = 0, audios = 0;
		var imgs = root.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			if (imgs[i].getAttribute("audiosrc")) {
				audios++;
			} else if (imgs[i].getAttribute("type") !== "emojpicture") {
				pics++;
			}
		}
		return text.length + "," + pics + "," + audios;
	}

	function title() {
		return titleInput ? titleInput.value : "";
	}

	// ------------------------------------------------------------ pictures and recordings

	function hideTool() {
		if (tool && tool.parentNode) {
			tool.parentNode.removeChild(tool);
		}
		if (toolImg) {
			toolImg.className = toolImg.className.replace(/\s*yinji_selected\b/g, "");
		}
		tool = null;
		toolImg = null;
	}

	function showTool(img) {
		hideTool();
		toolImg = img;
		img.className = (img.className + " yinji_selected").replace(/^\s+/, "");
		tool = document.createElement("div");
		tool.className = "yinji_img_tool";
		tool.setAttribute("contenteditable", "false");
		var rect = img.getBoundingClientRect();
		tool.style.top = (rect.top + (window.pageYOffset || 0) + 6) + "px";
		tool.style.left = (rect.left + (window.pageXOffset || 0) + 6) + "px";
		var cut = document.createElement("img");
		cut.className = "yinji_tool_cut";
		cut.src = window.img_btn_cut || "";
		var del = document.createElement("img");
		del.className = "yinji_tool_delete";
		del.src = window.img_btn_delete || "";
		tool.appendChild(cut);
		tool.appendChild(del);
		document.body.appendChild(tool);
		cut.addEventListener("click", function (e) {
			e.stopPropagation();
			var src = img.getAttribute("src");
			hideTool();
			if (bridge("changePic")) {
				bridge("changePic").changePic(src);
			}
		});
		del.addEventListener("click", function (e) {
			e.stopPropagation();
			hideTool();
			change(function () {
				var next = img.nextSibling;
				if (next && next.nodeName === "BR") {
					next.parentNode.removeChild(next);
				}
				img.parentNode.removeChild(img);
			});
			zss_editor.countAll();
		});
	}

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

	// ------------------------------------------------------------ events

	root.setAttribute("contenteditable", "true");
	root.addEventListener("click", function (e) {
		var target = e.target;
		if (target && target.nodeName === "IMG") {
			if (target.getAttribute("audiosrc")) {
				toggleAudio(target);
			} else if (target.getAttribute("type") !== "emojpicture") {
				showTool(target);
			}
			return;
		}
		hideTool();
		saveSelection();
	});
	root.addEventListener("keyup", saveSelection);
	root.addEventListener("input", function () {
		saveSelection();
		clearTimeout(typingTimer);
		typingTimer = setTimeout(snapshot, 800);
	});
	root.addEventListener("focus", function () {
		if (bridge("GetHtmlPageData") && bridge("GetHtmlPageData").getTouchFocusObj) {
			bridge("GetHtmlPageData").getTouchFocusObj("content");
		}
	});
	document.addEventListener("selectionchange", saveSelection);

	/** Enter in the title moves on to the text (onkeypress of the title input). */
	window.getKey = function (event) {
		if (event && (event.keyCode === 13 || event.key === "Enter")) {
			if (event.preventDefault) {
				event.preventDefault();
			}
			zss_editor.focusEditor();
		}
	};

	// ------------------------------------------------------------ the API

	var zss_editor = {
		/** The content of a note (escaped by the Java side as a string literal). */
		setHTML: function (html) {
			root.innerHTML = html || "";
			prepareContent();
			undoStack = [];
			undoPos = -1;
			snapshot();
		},

		/** Save of a feedback: getHtml.showSource(html). */
		getHTML: function () {
			var html = cleanHtml();
			if (bridge("getHtml") && bridge("getHtml").showSource) {
				bridge("getHtml").showSource(html);
			}
			return html;
		},

		/** Save of a note: getHtml.showSourceAllData(html, title, mode); mode "asyn" is the autosave. */
		getAndroidAllData: function (mode) {
			var html = cleanHtml();
			if (bridge("getHtml") && bridge("getHtml").showSourceAllData) {
				bridge("getHtml").showSourceAllData(html, title(), mode || "sync");
			}
			return html;
		},

		/** Before a template change or a style reset: getHtmlChangeTemplate(html, title). */
		getHTMLAndroid: function () {
			var html = cleanHtml();
			if (bridge("getHtmlChangeTemplate")) {
				bridge("getHtmlChangeTemplate").getHtmlChangeTemplate(html, title());
			}
			return html;
		},

		/** Words, pictures and recordings: GetHtmlPageData.countAllData("w,p,a"). */
		countAll: function () {
			var value = counts();
			if (bridge("GetHtmlPageData")) {
				bridge("GetHtmlPageData").countAllData(value);
			}
			return value;
		},

		/**
		 * The title input above the text. state "1" makes it editable; height is the space (px)
		 * the native top bar covers ("1" or less for none).
		 */
		init_title: function (text, state, height) {
			if (!titleBox) {
				titleBox = document.createElement("div");
				titleBox.className = "yinji_title_box";
				titleInput = document.createElement("input");
				titleInput.type = "text";
				titleInput.id = "yinji_edit_text";
				titleInput.name = "yinji_edit_text";
				titleInput.className = "title";
				titleInput.placeholder = "在此输入标题（可选）";
				titleInput.setAttribute("onkeypress", "getKey(event);");
				titleBox.appendChild(titleInput);
				root.parentNode.insertBefore(titleBox, root);
				titleInput.addEventListener("focus", function () {
					hideTool();
					if (bridge("GetHtmlPageData") && bridge("GetHtmlPageData").getTouchFocusObj) {
						bridge("GetHtmlPageData").getTouchFocusObj("title");
					}
				});
				titleInput.addEventListener("blur", function () {
					if (bridge("GetHtmlPageData") && bridge("GetHtmlPageData").saveTitleOnBlur) {
						bridge("GetHtmlPageData").saveTitleOnBlur(titleInput.value);
					}
				});
			}
			titleInput.value = text && text !== "null" ? text : "";
			titleInput.readOnly = state !== "1";
			var h = parseInt(height, 10);
			document.body.style.paddingTop = h > 1 ? h + "px" : "";
		},

		scrollToEnd: function () {
			placeCaretAtEnd();
			window.scrollTo(0, document.body.scrollHeight);
		},

		focusEditor: function () {
			root.focus();
			restoreSelection();
		},

		/** Tells GetHtmlPageData.getTouchFocusObj whether the title or the text has the caret. */
		whoTouchFocus: function () {
			var who = titleInput && document.activeElement === titleInput ? "title" : "content";
			if (bridge("GetHtmlPageData") && bridge("GetHtmlPageData").getTouchFocusObj) {
				bridge("GetHtmlPageData").getTouchFocusObj(who);
			}
			return who;
		},

		/** A picture was re-cropped into a new file. */
		img_tool_reload: function (oldSrc, newSrc) {
			change(function () {
				var imgs = root.getElementsByTagName("img");
				for (var i = 0; i < imgs.length; i++) {
					if (imgs[i].getAttribute("src") === oldSrc) {
						imgs[i].setAttribute("src", newSrc);
						imgs[i].removeAttribute("data-yinji-sized");
					}
				}
				prepareContent();
			});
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

		/** The recording stopped (ended, or another one started). */
		stopvideo: function () {
			if (playing) {
				playing.className = "play_audio";
				playing = null;
			}
		},

		setBold: function () { exec("bold"); },
		setItalic: function () { exec("italic"); },
		setUnderline: function () { exec("underline"); },
		setStrikeThrough: function () { exec("strikeThrough"); },
		setJustifyLeft: function () { exec("justifyLeft"); },
		setJustifyCenter: function () { exec("justifyCenter"); },
		setJustifyRight: function () { exec("justifyRight"); },

		/** Size level 1 to 7: a <font size> that editor.css sizes. */
		setFontSize: function (level) {
			if (level >= 1 && level <= 7) {
				exec("fontSize", String(level));
			}
		},

		setTextColor: function (color) {
			exec("foreColor", color);
		},

		/** The font of the whole note (one of the page's @font-face names). */
		setFontFaMily: function (name) {
			root.style.fontFamily = name && name !== "null" ? "\"" + name + "\"" : "";
		},

		setLetterSpacing: function (value) {
			styleBlocks("letterSpacing", value);
		},

		setLineHeight: function (value) {
			styleBlocks("lineHeight", value);
		},

		/** Toggles a paragraph class on the paragraphs of the selection. */
		setParagraphClass: function (name) {
			root.focus();
			change(function () {
				var blocks = selectedBlocks();
				var on = blocks.length > 0 && (" " + blocks[0].className + " ").indexOf(" " + name + " ") < 0;
				for (var i = 0; i < blocks.length; i++) {
					var classes = (blocks[i].className || "").split(/\s+/).filter(function (c) {
						return c && c !== name;
					});
					if (on) {
						classes.push(name);
					}
					blocks[i].className = classes.join(" ");
				}
			});
		},

		insertText: function (text) {
			insertHtml(escapeHtml(text));
		},

		insertEmoj: function (src) {
			insertHtml("<img type=\"emojpicture\" class=\"imgT\" src=\"" + escapeHtml(src) + "\">");
		},

		/** A recording icon and/or its recognised text. */
		insertVoice: function (src, text) {
			var html = "";
			if (src) {
				html += "<img class=\"play_audio\" audiosrc=\"" + escapeHtml(src) + "\" src=\"" + escapeHtml(playIcon()) + "\">";
			}
			if (text) {
				html += escapeHtml(text);
			}
			if (html) {
				insertHtml(html);
				zss_editor.countAll();
			}
		},

		/** Pictures ("file://..." urls), one per line. */
		insertImages: function (list) {
			var html = "";
			for (var i = 0; i < list.length; i++) {
				if (list[i]) {
					var url = list[i].indexOf("file://") === 0 ? list[i] : "file://" + list[i];
					html += "<img src=\"" + escapeHtml(url) + "\"><br>";
				}
			}
			if (html) {
				insertHtml(html);
				zss_editor.countAll();
			}
		}
	};

	window.zss_editor = zss_editor;
	prepareContent();
	snapshot();
})(window, document);

/** The note's time (ms) in the template's date fields (see share_common_v1.js). */
function yjreloadtime(time) {
	var ms = parseInt(time, 10);
	if (isNaN(ms)) {
		return;
	}
	window.yinji_js_timestamp = String(ms);
	if (typeof window.yinji_show_time === "function") {
		window.yinji_show_time(ms);
	}
}
