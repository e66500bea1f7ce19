// Stand-in for the Google Maps v1 device add-on: no tiles are fetched; it keeps a centre and a zoom,
// draws its overlays on a plain background with a flat projection, and passes taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	private boolean mSatellite = false;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() { return mOverlays; }
	public MapController getController() { return mController; }
	public GeoPoint getMapCenter() { return mCenter; }
	public int getZoomLevel() { return mZoom; }
	public boolean isSatellite() { return mSatellite; }

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	/** Pixels of one microdegree at the current zoom (256 pixels for 360 degrees at zoom 0). */
	private double scale() {
		return 256.0 * (1 << mZoom) / 360e6;
	}

	Point toPixels(GeoPoint p) {
		return new Point((int)Math.round(getWidth() / 2 + (p.getLongitudeE6() - mCenter.getLongitudeE6()) * scale()),
				(int)Math.round(getHeight() / 2 - (p.getLatitudeE6() - mCenter.getLatitudeE6()) * scale()));
	}

	GeoPoint fromPixels(float x, float y) {
		return new GeoPoint((int)Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2) / scale()),
				(int)Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2) / scale()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(60, 80, 60) : Color.rgb(235, 230, 215));
		for (Overlay o : mOverlays)
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--)
				if (mOverlays.get(i).onTap(p, this))
					return true;
		}
		return true;
	}
}
