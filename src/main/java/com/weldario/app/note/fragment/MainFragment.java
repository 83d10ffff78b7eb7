package com.weldario.app.note.fragment;

import com.weldario.app.unit.connection.DataCheckConnectionNote;
import com.weldario.mark.common.base.BaseFragment;

/**
 * Base of the home page fragment, which holds the notebook and note pages. The home page binds
 * DataService through dataConnection; the note and collect lists use it to pull and sync.
 * Its pages switch the home page into notebook edit mode (setEditingTopUI) and out of it again
 * (setMoveDone).
 */
public abstract class MainFragment extends BaseFragment {

	/**
	 * The home page's binding to DataService; its dataBinder is null until the service connects.
	 */
	public static DataCheckConnectionNote dataConnection;

	/**
	 * Shows (true) or hides (false) the notebook edit bar of the home page; the pages call it when
	 * a notebook is long-pressed or the edit is done. The home page draws the bar.
	 */
	protected void setEditingTopUI(Boolean b) {
	}

	/**
	 * Ends the notebook edit mode.
	 */
	public void setMoveDone() {
		// Has an effect only where a subclass overrides setEditingTopUI; the base version does
		// nothing.
		setEditingTopUI(false);
	}

	/**
	 * Drops the edit state of the page when it is left.
	 */
	public abstract void clearFragment();
}
