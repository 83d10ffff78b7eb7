package com.weldario.app.unit.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.service.DataService;

/**
 * Binding to DataService for the editors started from a shortcut: once connected it tells the
 * service the user.
 */
public class DataServiceConnection implements ServiceConnection {

	private UserInfo userInfo;

	public DataServiceConnection(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (service == null) {
			// a host that binds without running the service (a test) hands over no binder
			return;
		}
		// A RemoteException is only logged. There is no retry, and the binder is not kept.
		try {
			((DataService.DataBinder) service).userLogin(userInfo.userid, userInfo.password);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nothing is held, so there is nothing to clear here.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
	}
}
