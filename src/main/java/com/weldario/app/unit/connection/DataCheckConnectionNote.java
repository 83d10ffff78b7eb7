package com.weldario.app.unit.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.weldario.mark.common.base.BaseFragment;
import com.weldario.mark.model.entity.UserInfo;
import com.weldario.mark.service.DataService;

/**
 * The home screen's binding to DataService. Once connected it tells the service the user and
 * lets the fragment check for data to pull (doData).
 */
public class DataCheckConnectionNote implements ServiceConnection {

	/** The service's binder; null until connected. */
	public DataService.DataBinder dataBinder;

	private UserInfo userInfo;
	private BaseFragment fragment;

	public DataCheckConnectionNote(UserInfo userInfo, BaseFragment fragment) {
		this.userInfo = userInfo;
		this.fragment = fragment;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Casting null yields null, so the check below still catches a missing binder.
		dataBinder = (DataService.DataBinder) service;
		if (dataBinder == null) {
			// a host that binds without running the service (a test) hands over no binder
			return;
		}
		try {
			// A RemoteException is only logged; doData still runs afterwards.
			dataBinder.userLogin(userInfo.userid, userInfo.password);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// dataBinder is already set by the time the fragment gets this connection.
		fragment.doData(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Null again once the service goes away, so callers must check dataBinder before use.
		dataBinder = null;
	}
}
