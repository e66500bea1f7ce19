package biz.velnovia.wa_lib.friends;

import android.util.Log;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsList extends ArrayList<Friend> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param sync true for the partial (sync) list: only status and position of each friend
	 */
	public HttpdRequest makeUpdateRequest(boolean sync) {
		return new HttpdRequest(ConnectionServ.requestUrl("amici", "lista", sync ? "sync" : null, null));
	}

	public HttpdRequest makeUpdateImageRequest(int iconId) {
		return new HttpdRequest(ConnectionServ.requestNewImageUrl(iconId, 48, 48), 2);
	}

	public Friend findById(int id) {
		for(int i=0; i<size(); i++)
			if(get(i).getId() == id)
				return get(i);
		return null;
	}

	/**
	 * A full reply replaces the list (icons already loaded are kept when the icon id is the same).
	 * A partial reply ("sync": true) updates the friends held.
	 * @return false when a partial reply names a friend not held: the full list is needed
	 */
	public boolean parseServerResponse(JSONObject resp) throws JSONException {
		if(resp == null)
			throw new JSONException("no json reply");
		JSONArray friends = resp.getJSONArray("friends");
		if(resp.optBoolean("sync", false)) {
			for(int i=0; i<friends.length(); i++) {
				JSONObject f = friends.getJSONObject(i);
				Friend friend = findById(f.getInt("id"));
				if(friend == null) {
					Log.d("FriendsList", "parseServerResponse: unknown friend "+f.getInt("id"));
					return false;
				}
				friend.fromJson(f);
			}
			return true;
		}
		ArrayList<Friend> old = new ArrayList<Friend>(this);
		clear();
		for(int i=0; i<friends.length(); i++) {
			Friend friend = new Friend(friends.getJSONObject(i));
			for(int j=0; j<old.size(); j++)
				if(old.get(j).getId() == friend.getId() && old.get(j).getIconId() == friend.getIconId())
					friend.setIcon(old.get(j).getIcon());
			add(friend);
		}
		return true;
	}
}
