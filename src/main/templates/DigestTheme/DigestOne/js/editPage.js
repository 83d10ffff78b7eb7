/* Editing: a one-line box (data-single-line="1") takes no line breaks; Enter goes on to the next box. */
document.addEventListener("keydown", function (e) {
	var box = e.target;
	if ((e.keyCode === 13 || e.key === "Enter") && box && box.getAttribute && box.getAttribute("data-single-line") === "1") {
		e.preventDefault();
		var boxes = document.querySelectorAll("[contenteditable=true]");
		for (var i = 0; i < boxes.length - 1; i++) {
			if (boxes[i] === box) {
				boxes[i + 1].focus();
				break;
			}
		}
	}
});
