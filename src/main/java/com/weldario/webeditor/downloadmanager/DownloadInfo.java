package com.weldario.webeditor.downloadmanager;

import com.weldario.mark.model.entity.TemplateInfo;

import java.io.File;

/**
 * The download state of one template of the template grids (see DownloadManager for the
 * states). Its id is the hash of the template's protocol_name.
 */
public class DownloadInfo {

	/**
	 * Its protocol_name must not be null: the id, the folders and the zip name are all built from
	 * it.
	 */
	final TemplateInfo template;
	/** Whether the template is a theme's letter paper (THEME_PATH/theme_id/protocol_name). */
	final boolean theme;
	/**
	 * The download thread writes these three fields and the observers read them, so each read sees
	 * the latest write.
	 */
	volatile int state;
	volatile long currentLength;
	volatile long size;

	DownloadInfo(TemplateInfo template, boolean theme) {
		this.template = template;
		this.theme = theme;
	}

	/**
	 * DownloadManager.getDownloadInfo looks up by the same hash, so the two must stay in step.
	 */
	public int getId() {
		return template.protocol_name.hashCode();
	}

	/**
	 * 0 not on the device, 1 waiting, 2 downloading, 3 unpacking, 4 on the device and free to
	 * use, 6 locked (not on the device), 7 locked (on the device).
	 */
	public int getState() {
		return state;
	}

	/** Bytes received so far. */
	public long getCurrentLength() {
		return currentLength;
	}

	/** Bytes of the whole zip (0 while unknown). */
	public long getSize() {
		return size;
	}

	public String getTemplateName() {
		return template.template_name;
	}

	public String getprotocol_name() {
		return template.protocol_name;
	}

	/**
	 * The template's thumbnail.jpg on the device when it is there, else the thumbnail's address
	 * on the server.
	 */
	public String getThumbnailUrl() {
		// Looks in the folder for the kind recorded in theme, not the grid's current kind.
		File local = new File(DownloadManager.folder(template, theme), "thumbnail.jpg");
		return local.exists() ? local.getAbsolutePath() : template.thumbnail_url;
	}
}
