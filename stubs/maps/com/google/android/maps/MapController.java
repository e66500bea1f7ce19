// Stand-in for the Google Maps v1 device add-on: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMap;

	MapController(MapView map) {
		mMap = map;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMap.mCenter = point;
		mMap.invalidate();
	}

	public int setZoom(int zoomLevel) {
		mMap.mZoom = Math.max(1, Math.min(21, zoomLevel));
		mMap.invalidate();
		return mMap.mZoom;
	}
}
