/*
 * Holds the POI filters offered by the server: makeUpdateRequest builds the request for the
 * geopoi/filtri page, and once the reply arrives the caller passes its JSON to
 * parseServerResponse, which replaces the whole list.
 */
package biz.velnovia.wa_lib.pois;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiFilterList extends ArrayList<PoiFilter> {
	private static final long serialVersionUID = 1L;

	public HttpdRequest makeUpdateRequest() {
		return new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filtri", null, null));
	}

	public void parseServerResponse(JSONObject resp) throws JSONException {
		clear();
		JSONArray filters = resp.getJSONArray("filters");
		for(int i=0; i<filters.length(); i++)
			add(new PoiFilter(filters.getJSONObject(i)));
	}
}
