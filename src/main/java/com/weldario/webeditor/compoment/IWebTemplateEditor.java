package com.weldario.webeditor.compoment;

/**
 * A theme editor's limit on pictures.
 */
public interface IWebTemplateEditor {

	/** The most pictures a note of the theme may hold; -1 when there is no limit. */
	int getMaxPicSize();
}
