package com.weldario.app.unit.entity;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * One tag of the tag index: its name, record count and data id, plus the name spelled in
 * upper-case pinyin (Latin letters kept, other characters as they are), by which tags sort and
 * group under the index letters.
 */
public class TagModel implements Comparable<TagModel> {
	private static Transliterator sTransliterator;

	public int tagCount;
	public String tagName;
	public String dataId;
	/** e.g. "旅行" gives "LVXING", "apple" gives "APPLE", "#1" stays "#1". */
	public String tagPinyin;

	public TagModel(int tagCount, String tagName, String dataId) {
		this.tagCount = tagCount;
		this.tagName = tagName;
		this.dataId = dataId;
		this.tagPinyin = toPinyin(tagName);
	}

	private static synchronized String toPinyin(String name) {
		if (name == null) {
			return "";
		}
		String latin = name;
		// android.icu Transliterator exists only from API 29. On older systems, Han names keep
		// their characters and sort by code point.
		if (Build.VERSION.SDK_INT >= 29) {
			if (sTransliterator == null) {
				// Built once and shared; toPinyin is synchronized because all instances use this
				// one object.
				sTransliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
			}
			latin = sTransliterator.transliterate(name);
		}
		return latin.replace(" ", "").toUpperCase(Locale.ROOT);
	}

	@Override
	public int compareTo(TagModel another) {
		int byPinyin = tagPinyin.compareTo(another.tagPinyin);
		// Ties go to the name, so different names with the same pinyin never compare equal. A null
		// name compares as "null".
		return byPinyin != 0 ? byPinyin : String.valueOf(tagName).compareTo(String.valueOf(another.tagName));
	}
}
