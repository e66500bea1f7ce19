/*
 * Makes map markers from the friends that had a position when the overlay was built. The list is
 * copied once, so later position changes need a new overlay. Taps pass the friend to the activity.
 */
package biz.velnovia.wa_lib.friends;

import android.graphics.drawable.Drawable;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map markers of the friends whose position is known
 */
public class FriendsOverlay extends ItemizedOverlay<OverlayItem> {
	private WalkingAboutActivity mA;
	private ArrayList<Friend> mFriends = new ArrayList<Friend>();

	public FriendsOverlay(WalkingAboutActivity a, FriendsList friends, Drawable marker) {
		super(boundCenterBottom(marker));
		mA = a;
		// Only friends with a position are kept, since createItem's getGeoPoint reads the
		// location.
		for(int i=0; i<friends.size(); i++)
			if(friends.get(i).hasLocation())
				mFriends.add(friends.get(i));
		// populate must run after the list is filled, because it calls size and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		Friend friend = mFriends.get(i);
		return new OverlayItem(friend.getGeoPoint(), friend.getName(), friend.getStatusString(false));
	}

	@Override
	public int size() {
		return mFriends.size();
	}

	@Override
	protected boolean onTap(int index) {
		mA.onFriendTapped(mFriends.get(index));
		// Returning true marks the tap as handled.
		return true;
	}
}
