/*
 * Shows a FriendsList as poiitem rows through PoiAdapter.bindRow: icon or default user picture,
 * name, and status with the distance from my location. The list and my location are set from
 * outside. The selection is a position, so a reloaded list can move it to another friend.
 */
package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.walkingaboutlib.R;

/**
 * Friends page list: icon, name, status and distance from my location
 */
public class FriendsAdapter extends BaseAdapter {
	private FriendsList mFriends = null;
	private Location mMyLocation = null;
	private int mSelected = -1;

	/**
	 * The adapter binds itself to the list; rows appear once setFriendsList has been called.
	 */
	public FriendsAdapter(Context context, ListView list) {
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
		// An unknown id makes findById return null. indexOf then yields -1 while the list holds no
		// nulls, so nothing is selected.
		mSelected = mFriends.indexOf(mFriends.findById(id));
		notifyDataSetChanged();
	}

	public Friend getSelectedFriend() {
		// Out-of-range selections, such as -1 or a position past a shrunken list, return null.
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
		Friend friend = mFriends.get(position);
		String text = friend.getStatusString(false);
		// The distance in metres from Location.distanceTo is added only when both my position and
		// the friend's are known.
		if(mMyLocation != null && friend.hasLocation())
			text += " - " + Costants.writeDistance(mMyLocation.distanceTo(friend.getLocation(false)));
		// The default user picture is used while the friend's icon is not loaded.
		return PoiAdapter.bindRow(convertView, parent, friend.getIcon(), R.drawable.system_users, friend.getName(), text,
				position == mSelected);
	}
}
