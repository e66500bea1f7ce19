package biz.velnovia.wa_lib.pois;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtro delle POI: id, nome e punteggio massimo (somma)
 */
public class PoiFilter {
	private int mId = -1;
	private String mName = "";
	private double mSum = 0;

	/** No filter: id -1, sum 0 */
	public PoiFilter() {
	}

	public PoiFilter(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mName = json.getString("nome");
		mSum = json.getDouble("somma");
	}

	public int getId() { return mId; }
	public String getName() { return mName; }
	public double getSum() { return mSum; }
}
