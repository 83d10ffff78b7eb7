/* Viewing: the page takes the note's title, which the saved picture of the page is named by. */
cj_editor.setup({
	onInit: function (viewer) {
		var title = viewer.getData().yinji_title;
		if (title) {
			document.title = title;
		}
	}
});
