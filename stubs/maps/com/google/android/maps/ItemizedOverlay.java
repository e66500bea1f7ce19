// Stand-in for the Google Maps v1 device add-on: markers drawn with one drawable; a tap near a marker
// goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private static final int TAP_RADIUS = 24; // pixels
	private final Drawable mMarker;
	private List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	public Item getItem(int i) {
		return mItems.get(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		int best = -1;
		double bestDist = TAP_RADIUS;
		for (int i = 0; i < mItems.size(); i++) {
			Point pt = mapView.toPixels(mItems.get(i).getPoint());
			double d = Math.hypot(pt.x - tap.x, pt.y - tap.y);
			if (d <= bestDist) {
				best = i;
				bestDist = d;
			}
		}
		return best >= 0 && onTap(best);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Point pt = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(pt.x, pt.y);
			mMarker.draw(canvas);
			canvas.restore();
		}
	}
}
