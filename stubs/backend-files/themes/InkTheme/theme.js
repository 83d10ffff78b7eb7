/* InkTheme: theme script shared by the theme's letter papers. */
var themeInfo = { theme_id: "InkTheme", theme_name: "水墨" };
function themeInit() {
	document.body.style.backgroundColor = "#f4f4f0";
}
