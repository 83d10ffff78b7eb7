/*
 * A collected article (NoteViewFragment, PreviewPictureActivity). DiaryViewer.getCollectDoc puts
 * the title, source, address, time and content in; the Java side replaces `var defined_value = "";`
 * with the collection's source.
 *
 * Marks: selected text is reported to MarkSupport.selectText(json) ({id, text, left, top, right,
 * bottom}; id is the mark's key when an existing mark is tapped) and MarkSupport.cancelSelect().
 * The menu's choice comes back as callbackClick(json + type): "highlight" marks the selection (or
 * removes the tapped highlight), "comment" marks it and asks MarkComment.markComment(key, text).
 * Changes are saved through AsyncSaveCollect.asyncSaveCollect(), which makes the Java side call
 * getHTML(), answered by GetHtml.getHtml(html). init_data('android', "key,key") names the marks that
 * have comments; they are fetched with GetMarkDataInfoBy.getMarkDataInfoBy(key) and shown with
 * showMarkView(key, comment); tapping one opens it (ClickMarkDataInfoByKey).
 */
(function (window, document) {
	"use strict";

	var content = document.getElementById("template_content");
	var lastRange = null;
	var reported = false;
	var timer = null;

	function bridge(name) {
		return window[name] || null;
	}

	function inContent(node) {
		for (; node; node = node.parentNode) {
			if (node === content) {
				return true;
			}
		}
		return false;
	}

	function markOf(node) {
		for (; node && node !== content; node = node.parentNode) {
			if (node.nodeType === 1 && node.getAttribute("data-key")) {
				return node;
			}
		}
		return null;
	}

	function findMark(key) {
		var marks = content.querySelectorAll("[data-key]");
		for (var i = 0; i < marks.length; i++) {
			if (marks[i].getAttribute("data-key") === key) {
				return marks[i];
			}
		}
		return null;
	}

	function report(id, text, rect) {
		var json = {id: id, text: text, left: rect.left, top: rect.top, right: rect.right, bottom: rect.bottom};
		reported = true;
		if (bridge("MarkSupport")) {
			bridge("MarkSupport").selectText(JSON.stringify(json));
		}
	}

	function checkSelection() {
		var sel = window.getSelection();
		if (sel && sel.rangeCount > 0 && !sel.isCollapsed && inContent(sel.getRangeAt(0).commonAncestorContainer)) {
			lastRange = sel.getRangeAt(0).cloneRange();
			var text = sel.toString();
			if (text.replace(/\s/g, "")) {
				report("", text, lastRange.getBoundingClientRect());
			}
		} else if (reported) {
			reported = false;
			if (bridge("MarkSupport")) {
				bridge("MarkSupport").cancelSelect();
			}
		}
	}

	/** Wraps the range's text in a mark span with the given key and class. */
	function wrap(range, key, className) {
		var span = document.createElement("span");
		span.className = "yinji_mark " + className;
		span.setAttribute("data-key", key);
		span.appendChild(range.extractContents());
		range.insertNode(span);
		return span;
	}

	function unwrap(span) {
		var parent = span.parentNode;
		while (span.firstChild) {
			parent.insertBefore(span.firstChild, span);
		}
		parent.removeChild(span);
	}

	function save() {
		if (bridge("AsyncSaveCollect")) {
			bridge("AsyncSaveCollect").asyncSaveCollect();
		}
	}

	function newKey() {
		return "mark_" + new Date().getTime();
	}

	document.addEventListener("selectionchange", function () {
		clearTimeout(timer);
		timer = setTimeout(checkSelection, 300);
	});

	document.addEventListener("click", function (e) {
		var target = e.target;
		if (target && (target.id === "template_original" || target.id === "template_url")) {
			e.preventDefault();
			if (bridge("JSInterface")) {
				bridge("JSInterface").openOriginalUrl();
			}
			return;
		}
		var mark = markOf(target);
		if (!mark) {
			return;
		}
		var key = mark.getAttribute("data-key");
		if (mark.className.indexOf("yinji_has_comment") >= 0 && bridge("ClickMarkDataInfoByKey")) {
			bridge("ClickMarkDataInfoByKey").clickMarkDataInfoByKey(key);
		} else {
			report(key, mark.textContent, mark.getBoundingClientRect());
		}
	});

	if (typeof defined_value === "string" && defined_value) {
		document.body.setAttribute("data-from", defined_value);
	}

	/** The menu's choice (MarkSupport.getResultJson). */
	window.callbackClick = function (json) {
		var choice = typeof json === "string" ? JSON.parse(json) : json;
		var mark = choice.id ? findMark(choice.id) : null;
		var text;
		if (choice.type === "highlight") {
			if (mark) {
				if (mark.className.indexOf("yinji_comment") >= 0) {
					mark.className = mark.className.replace(/\s*yinji_highlight\b/g, "");
				} else {
					unwrap(mark);
				}
			} else if (lastRange && !lastRange.collapsed) {
				wrap(lastRange, newKey(), "yinji_highlight");
			}
			lastRange = null;
			save();
		} else if (choice.type === "comment") {
			if (!mark && lastRange && !lastRange.collapsed) {
				mark = wrap(lastRange, newKey(), "yinji_comment");
			} else if (mark && mark.className.indexOf("yinji_comment") < 0) {
				mark.className += " yinji_comment";
			}
			lastRange = null;
			if (mark) {
				text = mark.textContent;
				if (bridge("MarkComment")) {
					bridge("MarkComment").markComment(mark.getAttribute("data-key"), text);
				}
			}
		}
		var sel = window.getSelection();
		if (sel) {
			sel.removeAllRanges();
		}
	};

	/** The keys of the marks that have comments ("key,key"). */
	window.init_data = function (platform, ids) {
		var keys = String(ids || "").split(",");
		for (var i = 0; i < keys.length; i++) {
			var mark = keys[i] ? findMark(keys[i]) : null;
			if (mark) {
				if (mark.className.indexOf("yinji_has_comment") < 0) {
					mark.className += " yinji_has_comment";
				}
				if (bridge("GetMarkDataInfoBy")) {
					bridge("GetMarkDataInfoBy").getMarkDataInfoBy(keys[i]);
				}
			}
		}
	};

	/** Shows a mark's comment under it. */
	window.showMarkView = function (key, comment) {
		var mark = findMark(key);
		if (!mark) {
			return;
		}
		var view = mark.nextSibling;
		if (!(view && view.className === "yinji_comment_view")) {
			view = document.createElement("span");
			view.className = "yinji_comment_view";
			mark.parentNode.insertBefore(view, mark.nextSibling);
		}
		view.textContent = comment;
	};

	/** The article with its marks, for saving: GetHtml.getHtml(html). */
	window.getHTML = function () {
		var copy = content.cloneNode(true);
		var views = copy.querySelectorAll(".yinji_comment_view");
		for (var i = 0; i < views.length; i++) {
			views[i].parentNode.removeChild(views[i]);
		}
		var marks = copy.querySelectorAll(".yinji_has_comment");
		for (var j = 0; j < marks.length; j++) {
			marks[j].className = marks[j].className.replace(/\s*yinji_has_comment\b/g, "");
		}
		var html = copy.innerHTML;
		if (bridge("GetHtml")) {
			bridge("GetHtml").getHtml(html);
		}
		return html;
	};
})(window, document);
