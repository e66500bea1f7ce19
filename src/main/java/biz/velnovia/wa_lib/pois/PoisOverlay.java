package biz.velnovia.wa_lib.pois;

import android.graphics.drawable.Drawable;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers of the POIs; a tap passes the POI to the activity
 */
public class PoisOverlay extends ItemizedOverlay<OverlayItem> {
	private WalkingAboutActivity mA;
	// copy: the service re-sorts and refills its list, the items must keep their index
	private ArrayList<Poi> mPois;

	public PoisOverlay(WalkingAboutActivity a, PoiList pois, Drawable marker) {
		super(boundCenterBottom(marker));
		mA = a;
		mPois = new ArrayList<Poi>(pois);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		Poi poi = mPois.get(i);
		return new OverlayItem(poi.getGeoPoint(), poi.getTitle(), poi.getShortDescr());
	}

	@Override
	public int size() {
		return mPois.size();
	}

	@Override
	protected boolean onTap(int index) {
		mA.onPoiTapped(mPois.get(index));
		return true;
	}
}
