/*
 * A started service that copies each location fix into WdhykApp's longitude, latitude and
 * accuracy. On creation it goes through the providers enabled at that moment, seeds the app with
 * each provider's last known fix and subscribes to its updates; onDestroy drops all of those
 * subscriptions.
 */
package com.lanmera.wdhyk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Keeps the phone's location in WdhykApp (loc_setlng/lat/rad) for the map of nearby shops.
 */
public class UpLocationService extends Service implements LocationListener {
	private LocationManager lm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location last = lm.getLastKnownLocation(provider);
			if (last != null) {
				onLocationChanged(last);
			}
			// Minimum interval of 10 000 ms and minimum distance of 10 m; a provider that is
			// enabled later is not subscribed.
			lm.requestLocationUpdates(provider, 10000, 10, this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lm.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		WdhykApp app = (WdhykApp) getApplication();
		app.loc_setlng(location.getLongitude());
		app.loc_setlat(location.getLatitude());
		// Accuracy is in metres; with several providers, the latest fix from any of them wins.
		app.loc_setrad(location.getAccuracy());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
