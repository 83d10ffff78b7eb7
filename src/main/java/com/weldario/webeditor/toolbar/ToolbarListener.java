package com.weldario.webeditor.toolbar;

/**
 * A toolbar whose buttons open the editor's panels.
 */
public interface ToolbarListener {

	/**
	 * What the editor does for each toolbar button; the argument is the tapped button's view id.
	 */
	interface YjToolbarListener {
		/**
		 * Every method gets the id of the button that was tapped.
		 */
		void showSelectSizeAndColor(int id);

		void showSelectRecord(int id);

		void showSelectPic(int id);

		void showBoardKey(int id);

		void showSelectTemplate(int id);

		void showSelectEmoj(int id);
	}

	/**
	 * The toolbar binds its buttons when the listener is set.
	 */
	void setToolbarListener(YjToolbarListener listener);
}
