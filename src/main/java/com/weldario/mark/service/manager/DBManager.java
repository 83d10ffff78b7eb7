/*
 * Forwards each DAO request to the static factory of the same name in the model-side DBManager,
 * passing the context stored at construction and the caller's user id; the instance holds no state
 * besides that context.
 */
package com.weldario.mark.service.manager;

import android.content.Context;

import com.weldario.mark.model.database.DataDAO;
import com.weldario.mark.model.database.FriendDataDAO;
import com.weldario.mark.model.database.NewUserDAO;
import com.weldario.mark.model.database.NoteBookDAO;
import com.weldario.mark.model.database.PullDAO;
import com.weldario.mark.model.database.RemindDAO;
import com.weldario.mark.model.database.SyncDAO;
import com.weldario.mark.model.database.UserDAO;

/**
 * The data service's access to a user's database: the DAOs of the model side
 * (mark.model.manager.DBManager), bound to the context the service runs in. Each call gives a new
 * DAO.
 */
public class DBManager {

	/**
	 * Set once in the constructor and used by every getter below.
	 */
	private Context context;

	public DBManager(Context context) {
		this.context = context;
	}

	/**
	 * The user id picks which user's database the DAO reads; DataService.buildData gets this DAO
	 * through the user instance's dbManager to look up a saved record by its id.
	 */
	public DataDAO getDataDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getDataDAO(context, userid);
	}

	public PullDAO getPullDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getPullDAO(context, userid);
	}

	/**
	 * Used for the sync queue of records.
	 */
	public SyncDAO getSyncDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getSyncDAO(context, userid);
	}

	public NoteBookDAO getNoteBookDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getNoteBookDAO(context, userid);
	}

	public RemindDAO getRemindDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getRemindDAO(context, userid);
	}

	public FriendDataDAO getFriendDataDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getFriendDataDAO(context, userid);
	}

	public NewUserDAO getNewUserDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getNewUserDAO(context, userid);
	}

	public UserDAO getUserDAO(String userid) {
		return com.weldario.mark.model.manager.DBManager.getUserDAO(context, userid);
	}
}
