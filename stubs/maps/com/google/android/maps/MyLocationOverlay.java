// Stand-in for the Google Maps v1 device add-on: follows the GPS provider and runs the queued
// runnables at the first fix.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocMan;
	private Location mLocation = null;
	private final List<Runnable> mOnFirstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocMan = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		return true;
	}

	public void disableMyLocation() {
		mLocMan.removeUpdates(this);
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		return mLocation == null ? null
				: new GeoPoint((int)(mLocation.getLatitude() * 1e6), (int)(mLocation.getLongitude() * 1e6));
	}

	public boolean runOnFirstFix(Runnable runnable) {
		if (mLocation != null) {
			runnable.run();
			return true;
		}
		mOnFirstFix.add(runnable);
		return false;
	}

	public void onLocationChanged(Location location) {
		boolean first = mLocation == null;
		mLocation = location;
		if (first) {
			for (Runnable r : mOnFirstFix)
				r.run();
			mOnFirstFix.clear();
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
