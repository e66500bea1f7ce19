/*
 * Models a point of interest read from a server JSON record: identity, texts, location, image and
 * media ids, and tagged attributes. Bitmap arrays are created alongside their id arrays with null
 * slots and filled through setters once the requests built by the make methods are answered. Each
 * request carries an origin, a WalkingAboutServ type and a subtype (the POI id or an image index)
 * for routing the reply. setReference stores distance and bearing from a reference point, which
 * compareTo uses to sort nearest first with unreferenced POIs last.
 */
package biz.velnovia.wa_lib.pois;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.google.android.maps.GeoPoint;
import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Angle;
import com.talbetro.utils.Orientation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Class Poi
* 
* Class POI
* for Point of Interest
*/	
public class Poi  implements Comparable<Poi> {

	//identifying info	
	private int pId;            // can have value 0 if the point is just local-created
	private String pTitle = ""; // name

	// other info
	private String pShortDescr= ""; // short description
	private String pDescr = ""; // long description
	private String pPoiIcon = "";  
	
	/**
	 * Only the JSON constructor creates this; with the no-argument constructor, setLocation must
	 * supply one before fromJson, setReference or getGeoPoint.
	 */
	private Location pLocation = null;

	//"virtual" parameters
	private boolean  pReferenced = true; // false when no reference location is set
	private float pDistanceFrom = 0; // in meter
	private float pDeltaBearingFrom = 0; // in degree, can be negative
	private float pBearingFrom = 0; // in degree, can be negative
	
	/**
	 * Zero means no main image, and both makeMainImageRequest overloads then return false.
	 */
	private int pMainImageId = 0;
	
	private Bitmap pMainImage = null;
	
	/**
	 * Id and bitmap arrays share length and index; each bitmap stays null until setImageThumbnail
	 * fills it.
	 */
	private int[] pImageThumbsId = null;
	private Bitmap[] pImageThumbs = null;

	/**
	 * Same pairing as the thumbnails, filled through setImage.
	 */
	private int[] pImagesId = null;
	private Bitmap[] pImages = null;

	private MediaFile[] pMedia = null;
	
	/**
	 * Both maps are keyed by the attribute tag: the first holds display labels, the second the
	 * values.
	 */
	private Map<String,String> pAttrLabels = new HashMap<String, String>();
	private Map<String,String> pAttributes = new HashMap<String, String>();

	//groups managing this POI 
	private GroupList mGroups = new GroupList();
	private boolean mSignaled = false;

	
	public Poi() {
		pId = 0;
		pTitle = "";
	}
	
	public Poi(JSONObject json) throws JSONException { 
		pLocation = new Location("WA");
		fromJson(json); 
	}
	
	/**
	 * Distance is rounded to whole meters. A null refLocation only clears pReferenced and keeps
	 * old values; the delta bearing changes only when an orientation is given.
	 */
	public void setReference(Location refLocation, Orientation refOrientation) {
		pReferenced = refLocation != null;
		if(refLocation != null) {
			pDistanceFrom = Math.round(refLocation.distanceTo(pLocation));
			pBearingFrom = refLocation.bearingTo(pLocation);
			if(refOrientation != null)
				pDeltaBearingFrom = Angle.rotation(refOrientation.getAzimuth(), pBearingFrom);
		}
	}
	
	/**
	 * A repeated tag overwrites the earlier entry; a missing key throws JSONException.
	 */
	private boolean fromJsonAttrs(JSONArray attrs) throws JSONException {

		JSONObject attr;
		String tag;
		String label; 
		String text; 
				
		for(int i=0; i<attrs.length(); i++){
			attr = attrs.getJSONObject(i);
			tag = attr.getString("atnName");
			label = attr.getString("atnText");
			text = attr.getString("attText");
			pAttrLabels.put(tag, label);
			pAttributes.put(tag, text);
		}

		return true;
	}
	
	public void fromJsonMedia(JSONObject json) throws JSONException { 
		// Replaces any previous media with one MediaFile per entry of "module"."media".
		JSONArray media = json.getJSONObject("module").getJSONArray("media");
		pMedia = new MediaFile[media.length()];
		for(int i=0; i<media.length(); i++)
			pMedia[i] = new MediaFile(media.getJSONObject(i));	
	}
	
	public boolean fromJson(JSONObject json) throws JSONException { 
		// "poiId", "nome", "longitudine" and "latitudine" are required and throw when missing;
		// absent optional texts keep their current values.
		pId = json.getInt("poiId");
		pTitle = json.getString("nome");
		if(json.has("descrizione"))
			pShortDescr = json.getString("descrizione");
		if(json.has("descrizione2"))
			pDescr = json.getString("descrizione2");
		if(json.has("poiIcon"))
			pPoiIcon = json.getString("poiIcon");
		pLocation.setLongitude(json.getDouble("longitudine"));
		pLocation.setLatitude(json.getDouble("latitudine"));
		// isNull is also true for an absent key, so a missing "quota" gives altitude 0.
		if(json.isNull("quota"))
			pLocation.setAltitude(0);
		else
			pLocation.setAltitude(json.getDouble("quota"));
		// The big cover id wins; the fallback is parsed from a string, and a parse failure is only
		// logged, leaving the id unchanged.
		if(json.has("immagine_copertina_big")) {
			pMainImageId = json.getInt("immagine_copertina_big");
		}
		else if(json.has("immagine_copertina") && !json.isNull("immagine_copertina")) {
			try {
				pMainImageId = Integer.parseInt(json.getString("immagine_copertina"));
			}
			catch(Exception ex) {
				Log.d("Poi","fromJson immagine_copertina parse ex:"+ex.getMessage());
			}
		}
		if(json.has("images_t")) {
			JSONArray images = json.getJSONArray("images_t");
			pImageThumbsId = new int[images.length()];
			pImageThumbs = new Bitmap[images.length()];
 			for(int i=0; i<images.length(); i++) {
				pImageThumbsId[i] = images.getInt(i);
				pImageThumbs[i] = null; 
			}
		}
		if(json.has("images")) {
			JSONArray images = json.getJSONArray("images");
			pImagesId = new int[images.length()];
			pImages = new Bitmap[images.length()];
 			for(int i=0; i<images.length(); i++) {
				pImagesId[i] = images.getInt(i);
				pImages[i] = null; 
			}
		}
		// Attributes are added to the existing maps, which are never cleared, so repeated calls
		// accumulate tags.
		if(!json.isNull("attrs")) 
			fromJsonAttrs(json.getJSONArray("attrs"));
			
		return true;
	}

	public int getId() {
		return pId;
	}
	public String getTitle() {
		return pTitle;
	}
	public void setTitle(String aTitle) {
		pTitle = aTitle;
	}
	public String getShortDescr() {
		return pShortDescr;
	}
	public void setShortDescr(String aDescr) {
		pShortDescr = aDescr;
	}
	public String getDescription() {
		return pDescr;
	}
	public void setDescription(String aDescr) {
		pDescr = aDescr;
	}	
	public Location getLocation() {
		return pLocation;
	}
	public void setLocation(Location aLoc) {
		pLocation = aLoc;
	}
	public GeoPoint getGeoPoint() {
		// Converts degrees to integer microdegrees: latitude 45.123456 becomes 45123456, truncated
		// toward zero.
		return new GeoPoint( (int)(pLocation.getLatitude()*1e6),  (int)(pLocation.getLongitude()*1e6) );
	}
	public int getDistanceFrom(Location l) {
		return Math.round(l.distanceTo( this.getLocation() ));
	}
	public boolean getIsReferenced() {
		return pReferenced;
	}
	public float getDistanceFromRef() {
		return pDistanceFrom;
	}
	public float getBearingFromRef() {
		return pBearingFrom;
	}
	public float getDeltaBearingFromRef() {
		return pDeltaBearingFrom;
	}
	public Map<String,String> getAttributes() {
		return pAttributes;
	}
	/**
	 * Order follows HashMap iteration, not the JSON order, and an index past the label count
	 * throws.
	 */
	public String getAttributeLabel(int i) {
		Collection<String> vals = pAttrLabels.values();
		return (String)vals.toArray()[i];
	}
	public int getMainImageId() {
		return pMainImageId;
	}
	public void setMainImage(Bitmap bitmap) {
		pMainImage = bitmap;
	}
	public boolean hasMainImage() {
		return pMainImage != null;
	}	
	public Bitmap getMainImage() {
		return pMainImage;
	}
	public Bitmap[] getImageThumbnailsArray() {
		return pImageThumbs;
	}
	public int getImageThumbnailCount() {
		return pImageThumbs!=null? pImageThumbs.length : 0;
	}	
	/**
	 * Needs "images_t" to have been parsed and i below getImageThumbnailCount.
	 */
	public Bitmap getImageThumbnail(int i) {
		return pImageThumbs[i];
	}	
	public void setImageThumbnail(int i, Bitmap bitmap) {
		pImageThumbs[i] = bitmap;
	}
	public Bitmap[] getImagesArray() {
		return pImages;
	}	
	public int getImagesCount() {
		return pImages!=null? pImages.length : 0;
	}
	public Bitmap getImage(int i) {
		return pImages[i];
	}
	public void setImage(int i, Bitmap bitmap) {
		pImages[i] = bitmap;
	}
	
	public void addGroup(Group group) { mGroups.add(group); }
	public GroupList getGroups() { return mGroups; }
	
	public boolean isSignaled() { return mSignaled; }
	public void setSignaled(boolean signaled) { mSignaled = signaled; }
	
	public MediaFile[] getMediaArray() {
		return pMedia;
	}
	
	public int getMediaCount() {
		return pMedia!=null? pMedia.length : 0;
	}
	
	@Override
	public int compareTo(Poi o) {
		if(!this.getIsReferenced() && !o.getIsReferenced())
			return 0;
		else if(!this.getIsReferenced())
			return 1;
		else if(!o.getIsReferenced())
			return -1;
		else
			return Float.compare(this.pDistanceFrom, o.pDistanceFrom);
	}
	
	/**
	 * Asks for the main image scaled to a maxx by maxy box and queues it with appendLoRequest; the
	 * reply is tagged with this POI's id.
	 */
	public boolean makeMainImageRequest(HttpManager http, int origin, int maxx, int maxy) {
		if(pMainImageId == 0)
			return false;
		HttpdRequest req = new HttpdRequest(
				ConnectionServ.requestNewImageUrl(pMainImageId,maxx,maxy), 2);
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MAINIMAGE);
		req.setOriginSubType(this.getId());
		http.appendLoRequest(req);
		return true;
	}
	
	/**
	 * Same as the box version but uses the thumbnail URL limited to maxwidth.
	 */
	public boolean makeMainImageRequest(HttpManager http, int origin, int maxwidth) {
		if(pMainImageId == 0)
			return false;
		HttpdRequest req = new HttpdRequest(
				ConnectionServ.requestImageThumbUrl(pMainImageId,maxwidth), 2);
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MAINIMAGE);
		req.setOriginSubType(this.getId());
		http.appendLoRequest(req);
		return true;
	}
	
	public boolean makeMediaLinksRequest(HttpManager http, int origin) {
		// The POI id goes in the "d1" parameter; this always queues a request and returns true.
		String addparams = "&d1="+this.getId();
		HttpdRequest req = new HttpdRequest(
					ConnectionServ.requestUrl("geopoi", "poimedia", null, addparams));
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_MEDIA);
		req.setOriginSubType(this.getId());
		http.appendLoRequest(req);
		return true;
	}

	public boolean makeInsertPoiRequest(Group ingroup, HttpManager http, int origin) {

		// Sends the POI fields as post values; the descriptions are sent only when non-empty, and
		// a null group is sent as "-1". Unlike the other requests it goes through appendHiRequest.
		HttpdRequest req = new HttpdRequest(
				ConnectionServ.requestUrl("geopoi", "finseriscipoi", null,  null));
		req.setMethod(1);
		req.putPostNameValue("latitudine", Double.toString(this.getLocation().getLatitude()));
		req.putPostNameValue("longitudine",Double.toString(this.getLocation().getLongitude()));
		req.putPostNameValue("nome",       this.getTitle() );
		if(this.getShortDescr().length()>0)
			req.putPostNameValue("attr_descrbrev", this.getShortDescr() );
		if(this.getDescription().length()>0)
			req.putPostNameValue("descrizione2", this.getDescription() );
		req.putPostNameValue("gruppoScelto", ingroup==null? "-1" : String.format("%d", ingroup.getGroupId()) );
		req.putPostNameValue("attivo",  "1" );
		
		req.setOrigin(origin);
		req.setOriginType(WalkingAboutServ.REQTYP_POI_INSERT);
		req.setOriginSubType(this.getId());
		http.appendHiRequest(req);
		return true;
	}
	
	public HttpdRequest makeImageThumbnailRequest(int i) {
		HttpdRequest request;
		// Returns null when no thumbnail ids were parsed or i is past their count; the subtype i
		// points the reply at setImageThumbnail(i).
		if(pImageThumbsId != null && i < pImageThumbsId.length) {
			request = new HttpdRequest(ConnectionServ.requestImageUrl(pImageThumbsId[i]), 2);
			request.setOriginType(WalkingAboutServ.REQTYP_POI_THUMBIMAGE);
			request.setOriginSubType(i);
		}
		else
			request = null;
		return request;
	}
	
	public HttpdRequest makeImageRequest(int i) {
		HttpdRequest request;
		// Same pattern as the thumbnail request but for full images via the original-image URL,
		// with the reply meant for setImage(i).
		if(pImagesId != null && i < pImagesId.length) {
			request = new HttpdRequest(ConnectionServ.requestOriginalImageUrl(pImagesId[i]), 2);
			request.setOriginType(WalkingAboutServ.REQTYP_POI_IMAGE);
			request.setOriginSubType(i);
		}
		else
			request = null;
		return request;
	}

}  // class Poi
