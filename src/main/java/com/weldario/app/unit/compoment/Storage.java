package com.weldario.app.unit.compoment;

import com.weldario.mark.model.entity.BaseDataInfo;

import java.util.ArrayList;

/**
 * Process-wide holder for data handed from one screen to the next. list is the notebook list the
 * splash screen preloaded; the login screens drop it once the user changes.
 */
public class Storage {

	/**
	 * Null means nothing was preloaded. LoginFragmentController.loginDone resets it after a login.
	 */
	public static ArrayList<BaseDataInfo> list;
}
