package biz.velnovia.wa_lib.pois;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.walkingaboutlib.R;

/**
 * POI page list: main image (or marker), title, distance and short text.
 * The selection is kept by POI id, since the service re-sorts the list as you move.
 */
public class PoiAdapter extends BaseAdapter {
	private PoiList mPois = null;
	private int mSelectedId = -1; // -1: none

	public PoiAdapter(Context context, ListView list) {
		list.setAdapter(this);
	}

	public PoiList getList() {
		return mPois;
	}

	public void setPoisList(PoiList pois) {
		mPois = pois;
	}

	public void setSelected(int position) {
		if(position >= 0 && position < getCount())
			setSelectedId(mPois.get(position).getId());
	}

	public void setSelectedId(int poiId) {
		mSelectedId = poiId;
		notifyDataSetChanged();
	}

	public Poi getSelectedPoi() {
		return mPois.findById(mSelectedId); // null when none (-1) or no longer in the list
	}

	public void clearSelection() {
		mSelectedId = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPois != null ? mPois.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPois.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mPois.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Poi poi = mPois.get(position);
		String text = poi.getShortDescr();
		if(poi.getIsReferenced())
			text = "Dist: "+Costants.writeDistance(poi.getDistanceFromRef())+" "+text;
		return bindRow(convertView, parent, poi.getMainImage(), R.drawable.marker_icon, poi.getTitle(), text,
				poi.getId() == mSelectedId);
	}

	/**
	 * Fills a poiitem row, also for the friends and mails lists: the bitmap (the resource when null),
	 * two texts and the selection background.
	 */
	public static View bindRow(View v, ViewGroup parent, Bitmap bmp, int res, String text1, String text2,
			boolean selected) {
		if(v == null)
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.poiitem, parent, false);
		ImageView icon = (ImageView)v.findViewById(R.id.PoiItemIcon);
		if(bmp != null)
			icon.setImageBitmap(bmp);
		else
			icon.setImageResource(res);
		((TextView)v.findViewById(R.id.PoiItemText1)).setText(text1);
		((TextView)v.findViewById(R.id.PoiItemText2)).setText(text2);
		v.setBackgroundColor(selected ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
}
