package com.weldario.mark.service.manager;

import com.weldario.mark.common.utils.CommUtils;

import java.util.HashMap;

/**
 * The users the data service works for: one UserInstance per user id, holding the access to that
 * user's database. Who the user is (device user or account) and which user is current stay with
 * the app's UserManager (mark.model.manager).
 */
public class UserManager {

	private static UserManager instance;

	/**
	 * Keyed by user id. It is read and changed only under the instance lock, since getUserInstance
	 * and userLogout are synchronized.
	 */
	private HashMap<String, UserInstance> users = new HashMap<String, UserInstance>();

	/**
	 * The service side of one user.
	 */
	public static class UserInstance {
		public DBManager dbManager;
	}

	private UserManager() {
	}

	public static synchronized UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}

	/**
	 * The service side of the user, made on first use.
	 */
	public synchronized UserInstance getUserInstance(String userid) {
		UserInstance userInstance = users.get(userid);
		if (userInstance == null) {
			userInstance = new UserInstance();
			// Each user gets a DBManager of their own on the app context. It lasts until
			// userLogout drops the entry.
			userInstance.dbManager = new DBManager(CommUtils.getContext());
			users.put(userid, userInstance);
		}
		return userInstance;
	}

	/**
	 * True when userid is the device user, who has no account.
	 */
	public boolean isDidUser(String userid) {
		return com.weldario.mark.model.manager.UserManager.isDidUser(userid);
	}

	/**
	 * The account is gone (cleared on the server): the service forgets it, and when it is the
	 * app's current user the app goes back to the device user.
	 */
	public synchronized void userLogout(String userid) {
		// Dropped first, so a later getUserInstance for this id builds a new DBManager.
		users.remove(userid);
		com.weldario.mark.model.manager.UserManager appUsers = com.weldario.mark.model.manager.UserManager.getInstance();
		// Only the app's current user causes a switch. swapUser with the device id goes back to
		// the device user.
		if (userid.equals(appUsers.getUserInfo().userid)) {
			appUsers.swapUser(CommUtils.getDeviceId(), false);
		}
	}
}
