package com.talbetro.httpman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request for the HttpManager queue: uri, method (0 GET, 1 POST form, 2 download/plain POST),
 * the form values, who asked for it (origin, type, subtype) and, once processed, the reply body
 * or the error.
 */
public class HttpdRequest {

	private String mUri;
	private int mMethod = 0;
	private int mDataType = 0; // 1: XHR header
	private List<NameValuePair> mPostEntity = new ArrayList<NameValuePair>();
	private int mId = 0;
	private int mOrigin = 0;
	private int mOriginType = 0;
	private int mOriginSubType = 0;
	private boolean mError = false;
	private HttpEntity mEntity = null;
	private JSONObject mJson = null;
	private boolean mJsonParsed = false;

	public HttpdRequest( String uri ) {
		mUri = uri;
	}

	public HttpdRequest( String uri, int method ) {
		mUri = uri;
		mMethod = method;
	}

	public String getUri() {
		return mUri;
	}
	public int getMethod() {
		return mMethod;
	}
	public void setMethod( int method ) {
		mMethod = method;
	}
	public int getDataType() {
		return mDataType;
	}

	public void putPostNameValue( String name, String value ) {
		mPostEntity.add( new BasicNameValuePair(name, value));
	}
	public List<NameValuePair> getPostEntity() {
		return mPostEntity;
	}

	public void setId( int id ) {
		mId = id;
	}
	public int getId() {
		return mId;
	}
	public void setOrigin( int origin ) {
		mOrigin = origin;
	}
	public int getOrigin() {
		return mOrigin;
	}
	public void setOriginType( int type ) {
		mOriginType = type;
	}
	public int getOriginType() {
		return mOriginType;
	}
	public void setOriginSubType( int subtype ) {
		mOriginSubType = subtype;
	}
	public int getOriginSubType() {
		return mOriginSubType;
	}
	public void setOriginData( int origin, int type, int subtype ) {
		mOrigin = origin;
		mOriginType = type;
		mOriginSubType = subtype;
	}

	public void SetError( String msg ) {
		Log.d("HttpdRequest", "SetError: id:"+mId+" "+msg);
		mError = true;
	}
	public boolean getError() {
		return mError;
	}

	/**
	 * The reply is read into memory here, so the client's connection is free before the worker
	 * takes the next request, and the body can be read more than once.
	 */
	public void setEntity( HttpEntity entity ) throws IOException {
		mEntity = new BufferedHttpEntity(entity);
	}
	/**
	 * The reply body held in memory (repeatable), null before the request is processed or on error.
	 */
	public HttpEntity getEntity() {
		return mEntity;
	}

	/**
	 * The body parsed as a JSON object (parsed once), null when there is no body or it is not one.
	 */
	public JSONObject getJson() {
		if( !mJsonParsed && mEntity != null ) {
			mJsonParsed = true;
			try {
				mJson = new JSONObject(EntityUtils.toString(mEntity, "UTF-8"));
			} catch ( JSONException e ) {
				Log.d("HttpdRequest", "getJson: id:"+mId+" not a json object: "+e.getMessage());
			} catch ( IOException e ) {
				Log.d("HttpdRequest", "getJson: id:"+mId+" "+e.getMessage());
			}
		}
		return mJson;
	}
	public boolean hasJson() {
		return getJson() != null;
	}

	/**
	 * The body decoded as an image, null when there is no body or it is not an image.
	 */
	public Bitmap getBitmap() {
		Bitmap bmp = null;
		if( mEntity != null ) {
			try {
				byte[] data = EntityUtils.toByteArray(mEntity);
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch ( IOException e ) {
				Log.d("HttpdRequest", "getBitmap: id:"+mId+" "+e.getMessage());
			}
		}
		return bmp;
	}
}
