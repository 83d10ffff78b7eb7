package com.weldario.mark.service.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldario.mark.common.utils.CommUtils;

/**
 * Network state as the data service's pull and sync managers ask for it.
 */
public class ServiceContextUtils {

	/**
	 * Whether a network connection is up.
	 */
	public static boolean hasInternet() {
		return CommUtils.hasInternet();
	}

	/**
	 * Whether the connection that is up is a Wi-Fi one.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service the answer is no Wi-Fi.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Only the active network counts: with no network it is null, and a Wi-Fi link that is not
		// the active one reads false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
