package biz.velnovia.wa_lib.pois;

import android.content.Context;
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
	private Context mContext;
	private PoiList mPois = null;
	private int mSelectedId = -1; // -1: none

	public PoiAdapter(Context context, ListView list) {
		mContext = context;
		if(list != null)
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
		return (mSelectedId != -1 && mPois != null) ? mPois.findById(mSelectedId) : null;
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
		View v = convertView;
		if(v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.poiitem, parent, false);
		Poi poi = mPois.get(position);
		ImageView icon = (ImageView)v.findViewById(R.id.PoiItemIcon);
		if(poi.hasMainImage())
			icon.setImageBitmap(poi.getMainImage());
		else
			icon.setImageResource(R.drawable.marker_icon);
		((TextView)v.findViewById(R.id.PoiItemText1)).setText(poi.getTitle());
		String text = poi.getShortDescr();
		if(poi.getIsReferenced())
			text = "Dist: "+Costants.writeDistance(poi.getDistanceFromRef())+" "+text;
		((TextView)v.findViewById(R.id.PoiItemText2)).setText(text);
		v.setBackgroundColor(poi.getId() == mSelectedId ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
}
