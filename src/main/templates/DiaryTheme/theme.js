/* DiaryTheme (日记): shared by the theme's letter papers, in the editor and the viewer. */
var yinji_theme = {
	id: "DiaryTheme",
	/** The part whose text stands for the note in the lists. */
	describeKey: "DiaryContent",
	formatDate: function (ms) {
		var d = new Date(ms);
		var week = ["日", "一", "二", "三", "四", "五", "六"][d.getDay()];
		return d.getFullYear() + "年" + (d.getMonth() + 1) + "月" + d.getDate() + "日 星期" + week;
	}
};
