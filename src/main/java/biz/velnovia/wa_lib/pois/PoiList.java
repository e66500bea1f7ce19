package biz.velnovia.wa_lib.pois;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Orientation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lista di POI ricevuta dal server (ricerca normale o POI automatici)
 */
public class PoiList extends ArrayList<Poi> {
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the content with the "pois" of the reply. A POI already held keeps its
	 * signaled flag, so an automatic POI is announced only once across searches.
	 */
	public void parseServerResponse(JSONObject resp) throws JSONException {
		JSONArray pois = resp.getJSONArray("pois");
		ArrayList<Poi> fresh = new ArrayList<Poi>();
		for(int i=0; i<pois.length(); i++) {
			Poi poi = new Poi(pois.getJSONObject(i));
			Poi old = findById(poi.getId());
			if(old != null)
				poi.setSignaled(old.isSignaled());
			fresh.add(poi);
		}
		clear();
		addAll(fresh);
		Log.d("PoiList", "parseServerResponse: "+size()+" pois");
	}

	public void setReference(Location loc, Orientation ori) {
		for(int i=0; i<size(); i++)
			get(i).setReference(loc, ori);
	}

	public Poi findById(int id) {
		for(int i=0; i<size(); i++)
			if(get(i).getId() == id)
				return get(i);
		return null;
	}

	public HttpdRequest makeUpdateRequest(double lat, double lng, int dist, int start, int group, String text,
			int filter, int level, String groups) {
		String extra = "lat="+lat+"&lng="+lng+"&dist="+dist+"&start="+start+"&grp="+group;
		if(text != null)
			extra += "&txt="+Uri.encode(text);
		extra += "&flt="+filter+"&lvl="+level;
		if(groups != null)
			extra += "&grps="+groups;
		Log.d("PoiList", "makeUpdateRequest: "+extra);
		return new HttpdRequest(ConnectionServ.requestUrl("geopoi", "fricerca", null, extra));
	}

	/**
	 * Queues (low priority) the search of the automatic POIs around loc.
	 */
	public static void makeUpdateAutoRequest(HttpManager http, int origin, Location loc, int dist) {
		String extra = "auto=1&lat="+loc.getLatitude()+"&lng="+loc.getLongitude()+"&dist="+dist;
		Log.d("PoiList", "makeUpdateAutoRequest: "+extra);
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "fricerca", null, extra));
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_AUTO);
		http.appendLoRequest(req);
	}
}
