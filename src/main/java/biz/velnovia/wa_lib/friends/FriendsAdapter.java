package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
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
 * Friends page list: icon, name, status and distance from my location
 */
public class FriendsAdapter extends BaseAdapter {
	private Context mContext;
	private FriendsList mFriends = null;
	private Location mMyLocation = null;
	private int mSelected = -1;

	public FriendsAdapter(Context context, ListView list) {
		mContext = context;
		list.setAdapter(this);
	}

	public void setMyLocation(Location l) {
		mMyLocation = l;
	}

	public void setFriendsList(FriendsList friends) {
		mFriends = friends;
	}

	public void setSelected(int position) {
		mSelected = position;
		notifyDataSetChanged();
	}

	public void setSelectedById(int id) {
		mSelected = -1;
		for(int i=0; i<getCount(); i++)
			if(mFriends.get(i).getId() == id)
				mSelected = i;
		notifyDataSetChanged();
	}

	public Friend getSelectedFriend() {
		return (mSelected >= 0 && mSelected < getCount()) ? mFriends.get(mSelected) : null;
	}

	@Override
	public int getCount() {
		return mFriends != null ? mFriends.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mFriends.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null)
			v = LayoutInflater.from(mContext).inflate(R.layout.poiitem, parent, false);
		Friend friend = mFriends.get(position);
		ImageView icon = (ImageView)v.findViewById(R.id.PoiItemIcon);
		if(friend.hasIcon())
			icon.setImageBitmap(friend.getIcon());
		else
			icon.setImageResource(R.drawable.system_users);
		((TextView)v.findViewById(R.id.PoiItemText1)).setText(friend.getName());
		String text = friend.getStatusString(false);
		if(mMyLocation != null && friend.hasLocation())
			text += " - " + Costants.writeDistance(mMyLocation.distanceTo(friend.getLocation(false)));
		((TextView)v.findViewById(R.id.PoiItemText2)).setText(text);
		v.setBackgroundColor(position == mSelected ? Color.DKGRAY : Color.TRANSPARENT);
		return v;
	}
}
