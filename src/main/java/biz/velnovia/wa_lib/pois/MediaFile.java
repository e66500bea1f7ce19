/*
 * Holds one POI media item. Only "nome" and "url" are read, and both are required: getString
 * throws a JSONException when either is missing.
 */
package biz.velnovia.wa_lib.pois;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A media item of a POI: {"id":7,"nome":"nota.3gp","tipo":"audio/3gpp","url":"http://..."}
 */
public class MediaFile {
	private String mName;
	private String mUrl;

	public MediaFile(JSONObject json) throws JSONException {
		mName = json.getString("nome");
		mUrl = json.getString("url");
	}

	public String getName() { return mName; }
	public String getUrl() { return mUrl; }
}
