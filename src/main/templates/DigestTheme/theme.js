/* DigestTheme (书摘): a passage, where it is from, and the reader's own thoughts. */
var yinji_theme = {
	id: "DigestTheme",
	describeKey: "DigestContent",
	formatDate: function (ms) {
		var d = new Date(ms);
		return d.getFullYear() + "年" + (d.getMonth() + 1) + "月" + d.getDate() + "日摘录";
	}
};
