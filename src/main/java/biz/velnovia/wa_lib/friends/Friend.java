package biz.velnovia.wa_lib.friends;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Friend
 * 
 * a user of the friends list: name, status, last known position and icon
 */
public class Friend {
	private int mId = 0;
	private String mName = "";
	private int mStatus = 0;     // 0 non in linea, >0 in linea
	private int mIconId = 0;
	private Bitmap mIcon = null;
	private Location mLocation = null; // null when the position is unknown

	public Friend(JSONObject json) throws JSONException {
		fromJson(json);
	}

	/**
	 * Reads a full entry (id, nome, stato, lat, lng, icona) or a partial one of a sync reply
	 * (id, stato, lat, lng): missing name and icon keep their value, a missing position clears it.
	 */
	public void fromJson(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		if(json.has("nome"))
			mName = json.getString("nome");
		mStatus = json.getInt("stato");
		if(!json.isNull("icona"))
			mIconId = json.getInt("icona");
		if(json.isNull("lat") || json.isNull("lng"))
			mLocation = null;
		else {
			if(mLocation == null)
				mLocation = new Location("WA");
			mLocation.setLatitude(json.getDouble("lat"));
			mLocation.setLongitude(json.getDouble("lng"));
		}
	}

	public int getId() {
		return mId;
	}
	public String getName() {
		return mName;
	}
	public int getIconId() {
		return mIconId;
	}
	public boolean hasIcon() {
		return mIcon != null;
	}
	public Bitmap getIcon() {
		return mIcon;
	}
	public void setIcon(Bitmap icon) {
		mIcon = icon;
	}
	public boolean hasLocation() {
		return mLocation != null;
	}
	/**
	 * @param copy true to get a copy the caller may change, false for the held instance
	 * @return the last known position, null when unknown
	 */
	public Location getLocation(boolean copy) {
		if(mLocation == null || !copy)
			return mLocation;
		return new Location(mLocation);
	}
	public GeoPoint getGeoPoint() {
		// GeoPoint takes microdegrees
		return new GeoPoint( (int)(mLocation.getLatitude()*1e6), (int)(mLocation.getLongitude()*1e6) );
	}
	/**
	 * @param speak true for the spoken form, used inside a sentence ("Luca è in linea a ...")
	 */
	public String getStatusString(boolean speak) {
		if(mStatus > 0)
			return speak ? "è in linea" : "In linea";
		return speak ? "non è in linea" : "Non in linea";
	}
}
