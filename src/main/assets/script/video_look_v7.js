/*
 * Viewer of a plain note (NoteViewFragment, PreviewPictureActivity). The Java side appends it to
 * the note template page and calls zss_editor.init_title, setHTML, setFontFaMily, countAll and,
 * when a recording has ended, stopvideo. Tapping a recording plays it (playAudio / stopAudio);
 * tapping a picture opens the picture viewer (LookBigPic.lookBigPic(src, "src1,src2,")).
 */
(function (window, document) {
	"use strict";

	var root = document.getElementById("template_content") || document.querySelector("div.box div.mess div.text");
	var titleBox = null;
	var playing = null;

	function bridge(name) {
		return window[name] || null;
	}

	function pictures() {
		var list = [];
		var imgs = root.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			if (!imgs[i].getAttribute("audiosrc") && imgs[i].getAttribute("type") !== "emojpicture") {
				list.push(imgs[i]);
			}
		}
		return list;
	}

	function prepare() {
		var imgs = root.getElementsByTagName("img");
		for (var i = 0; i < imgs.length; i++) {
			var img = imgs[i];
			if (img.getAttribute("audiosrc")) {
				img.className = "play_audio";
				img.removeAttribute("onclick");
				if (window.img_play_audio) {
					img.setAttribute("src", window.img_play_audio);
				}
			} else if (img.getAttribute("type") !== "emojpicture") {
				(function (picture) {
					var check = function () {
						if (picture.naturalWidth && (picture.naturalWidth < 50 || picture.naturalHeight < 50)) {
							picture.className = "imgT";
						}
					};
					if (picture.complete) {
						check();
					} else {
						picture.addEventListener("load", check);
					}
				})(img);
			}
		}
	}

	if (root) {
		root.addEventListener("click", function (e) {
			var img = e.target;
			if (!img || img.nodeName !== "IMG") {
				return;
			}
			if (img.getAttribute("audiosrc")) {
				if (playing === img) {
					zss_editor.stopvideo();
					if (bridge("stopAudio")) {
						bridge("stopAudio").stopAudio();
					}
				} else {
					zss_editor.stopvideo();
					playing = img;
					img.className = "play_audio yinji_playing";
					if (bridge("playAudio")) {
						bridge("playAudio").playAudio(img.getAttribute("audiosrc"));
					}
				}
			} else if (img.getAttribute("type") !== "emojpicture" && bridge("LookBigPic")) {
				var list = "";
				var all = pictures();
				for (var i = 0; i < all.length; i++) {
					list += all[i].getAttribute("src") + ",";
				}
				bridge("LookBigPic").lookBigPic(img.getAttribute("src"), list);
			}
		});
	}

	var zss_editor = {
		setHTML: function (html) {
			if (root) {
				root.innerHTML = html || "";
				prepare();
			}
		},

		setFontFaMily: function (name) {
			if (root) {
				root.style.fontFamily = name && name !== "null" && name !== "def" ? "\"" + name + "\"" : "";
			}
		},

		/** Words, pictures and recordings: GetHtmlPageData.countAllData("w,p,a"). */
		countAll: function () {
			var text = root ? (root.textContent || "").replace(/\s/g, "") : "";
			var audios = root ? root.querySelectorAll("img[audiosrc]").length : 0;
			var value = text.length + "," + (root ? pictures().length : 0) + "," + audios;
			if (bridge("GetHtmlPageData")) {
				bridge("GetHtmlPageData").countAllData(value);
			}
			return value;
		},

		/** The note's title above the text; height is the space (px) the native top bar covers. */
		init_title: function (text, state, height) {
			if (!root) {
				return;
			}
			if (!titleBox) {
				titleBox = document.createElement("div");
				titleBox.className = "yinji_title_box yinji_title_look";
				root.parentNode.insertBefore(titleBox, root);
			}
			var value = text && text !== "null" ? text : "";
			titleBox.textContent = value;
			titleBox.style.display = value ? "" : "none";
			var h = parseInt(height, 10);
			document.body.style.paddingTop = h > 1 ? h + "px" : "";
		},

		stopvideo: function () {
			if (playing) {
				playing.className = "play_audio";
				playing = null;
			}
		}
	};

	window.zss_editor = zss_editor;
	if (root) {
		prepare();
	}
})(window, document);
