package com.weldario.mark.model.manager;

import android.content.Context;
import android.location.Location;

import com.weldario.mark.common.utils.CommLog;
import com.weldario.mark.common.utils.CommUtils;
import com.weldario.mark.model.entity.NoteDataInfo;

/**
 * Where the device is, read from Android's location service, for the location of a new note.
 */
public class LocationManager {

	private static LocationManager instance;

	private LocationManager() {
	}

	/**
	 * Synchronized, so two threads calling at once cannot create two instances.
	 */
	public static synchronized LocationManager getInstance() {
		if (instance == null) {
			instance = new LocationManager();
		}
		return instance;
	}

	/**
	 * A new LocationInfo whose flag is true when an enabled provider has a last known position;
	 * false when none has one or the app holds no location permission. The service is not asked
	 * for a fresh fix, so the call never waits.
	 */
	public NoteDataInfo.LocationInfo getLocationInfo() {
		NoteDataInfo.LocationInfo locationInfo = new NoteDataInfo.LocationInfo();
		android.location.LocationManager service = (android.location.LocationManager) CommUtils.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only enabled providers are asked, and the first one with a position ends the loop.
			for (String provider : service.getProviders(true)) {
				Location location = service.getLastKnownLocation(provider);
				if (location != null) {
					// Only the flag is set. No coordinates are copied from the location.
					locationInfo.flag = true;
					break;
				}
			}
		} catch (SecurityException e) {
			// A missing permission is logged and leaves the flag false. The call itself does not
			// fail.
			CommLog.d("getLocationInfo no permission " + e.getMessage());
		}
		return locationInfo;
	}
}
