/*
 * Viewer of a feedback (FeedBackViewFragment): the feedback's content is already in the page.
 * Tapping a recording plays it (playAudio / stopAudio), the Java side calls zss_editor.stopvideo()
 * when it has ended. Pictures are wrapped in <a data-lightbox> links by the Java side: a tap
 * shows the picture over the page, another tap closes it.
 */
(function (window, document) {
	"use strict";

	var playing = null;
	var overlay = null;

	function bridge(name) {
		return window[name] || null;
	}

	function closeOverlay() {
		if (overlay && overlay.parentNode) {
			overlay.parentNode.removeChild(overlay);
		}
		overlay = null;
	}

	function showPicture(src) {
		closeOverlay();
		overlay = document.createElement("div");
		overlay.className = "yinji_lightbox";
		var img = document.createElement("img");
		img.src = src;
		overlay.appendChild(img);
		overlay.addEventListener("click", closeOverlay);
		document.body.appendChild(overlay);
	}

	document.addEventListener("click", function (e) {
		var target = e.target;
		if (target && target.nodeName === "IMG" && target.getAttribute("audiosrc")) {
			e.preventDefault();
			if (playing === target) {
				window.zss_editor.stopvideo();
				if (bridge("stopAudio")) {
					bridge("stopAudio").stopAudio();
				}
			} else {
				window.zss_editor.stopvideo();
				playing = target;
				target.className = "play_audio yinji_playing";
				if (bridge("playAudio")) {
					bridge("playAudio").playAudio(target.getAttribute("audiosrc"));
				}
			}
			return;
		}
		while (target && target.nodeName !== "A") {
			target = target.parentNode;
		}
		if (target && target.getAttribute && target.getAttribute("data-lightbox") !== null) {
			e.preventDefault();
			showPicture(target.getAttribute("href"));
		}
	});

	window.zss_editor = {
		stopvideo: function () {
			if (playing) {
				playing.className = "play_audio";
				playing = null;
			}
		}
	};
})(window, document);
