package com.weldario.mark.service.manager;

import com.weldario.mark.model.entity.NoteBookInfo;

/**
 * Notebooks for the data service's note mapping. The service works for the app's current user,
 * whose notebooks the model NotebookManager keeps, so the calls go there; dbManager is that
 * user's database.
 */
public class NotebookManager {

	public NotebookManager(DBManager dbManager) {
	}

	/**
	 * The notebook bookId, or null when there is none.
	 */
	public NoteBookInfo getNoteBookInfo(String bookId) {
		// This is a static call, so the answer is from the app's current user, whatever dbManager
		// this instance was built with.
		return com.weldario.mark.model.manager.NotebookManager.getNoteBookInfo(bookId);
	}

	/**
	 * Creates the notebook (the default "未分类" one with its cover) when it is missing.
	 */
	public NoteBookInfo initDefaultNotebook(String notebookId, int isMain, String ntype) {
		return com.weldario.mark.model.manager.NotebookManager.initDefaultNotebook(notebookId, isMain, ntype);
	}
}
