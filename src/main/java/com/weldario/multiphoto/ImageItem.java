package com.weldario.multiphoto;

import java.io.Serializable;

/**
 * A picture picked in PhotoMutiSelectActivity, handed back in an ArrayList under
 * "extra_result_items".
 */
public class ImageItem implements Serializable {

	/**
	 * Serializable so the ArrayList of picks can be put into an Intent as an extra.
	 */
	private static final long serialVersionUID = 1L;

	/** Absolute path of the picture file. */
	public String path;

	public ImageItem(String path) {
		this.path = path;
	}
}
