/* PictureStoryTheme (图片故事): a title and a list of pictures, each with a caption. */
var yinji_theme = {
	id: "PictureStoryTheme",
	formatDate: function (ms) {
		var d = new Date(ms);
		var two = function (n) { return n < 10 ? "0" + n : String(n); };
		return d.getFullYear() + "." + two(d.getMonth() + 1) + "." + two(d.getDate());
	}
};
