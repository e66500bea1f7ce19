/*
 * Shows one POI on four flipper pages (title and main image, texts and attributes, image gallery,
 * media) and keeps them filled from the bound service. onCreate reads the POI id and binds; once
 * connected, loadPoi takes the POI from the service list or asks the server for it, and showPoi
 * fills every page and queues requests for the main image, missing thumbnails and media links.
 * Each request carries this activity's origin id. Broadcasts for that origin make
 * onHttpRequestReceived pop and apply the finished replies. mPoi and mPoiId are the shared state:
 * the prev/next buttons replace them, and replies are checked against them.
 */
package biz.velnovia.wa_lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpdRequest;

import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POI details (extra "E_POIID"): general page, texts and attributes, image gallery, media
 */
public class PoiDetailsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set in onServiceConnected and cleared on disconnect. The TTS toggle, list moves and reply
	 * draining check it before use.
	 */
	private WalkingAboutServ mService = null;
	private boolean mBound = false;
	/**
	 * Origin id taken from the HTTP manager on connection. It tags each request queued here,
	 * filters the broadcasts and selects which processed requests are popped.
	 */
	private int mHttpReqOrigin = 0;
	/**
	 * Comes from the "E_POIID" extra (0 when absent) and changes on prev/next. A POI_INFO reply is
	 * accepted only when its subtype equals it.
	 */
	private int mPoiId = 0;
	private Poi mPoi = null;
	/**
	 * Gallery index last clicked, -1 when none. An arriving full image is displayed only when its
	 * index still equals this.
	 */
	private int mShownImage = -1;
	// thumbnail/image requests -> their POI: the subtype is only the image index, and prev/next may change mPoi
	// before the reply (the manager hands back the very request, popped by origin)
	private Map<HttpdRequest, Poi> mImageReqs = new IdentityHashMap<HttpdRequest, Poi>();

	private ViewFlipper mFlipper = null;
	private String[] mPageNames = null;
	private ThumbAdapter mThumbAdapter = null;
	private VideoView mVideo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.poishow);
		mPoiId = getIntent().getIntExtra("E_POIID", 0);
		Log.d("PoiDetailsActivity", "onCreate poi:"+mPoiId);

		mFlipper = (ViewFlipper)findViewById(R.id.PoiShowFlipper);
		mPageNames = getResources().getStringArray(R.array.PoiShowPageNames);
		showPageName();
		findViewById(R.id.PoiShowPrevPage).setOnClickListener(this);
		findViewById(R.id.PoiShowNextPage).setOnClickListener(this);
		findViewById(R.id.PoiShowHeadTtsControl).setOnClickListener(this);
		findViewById(R.id.PoiShowMainPrevPoi).setOnClickListener(this);
		findViewById(R.id.PoiShowMainNextPoi).setOnClickListener(this);
		mThumbAdapter = new ThumbAdapter();
		Gallery gallery = (Gallery)findViewById(R.id.PoiShowGallery);
		gallery.setAdapter(mThumbAdapter);
		gallery.setOnItemClickListener(this);
		((ListView)findViewById(R.id.PoiShowMediaContr)).setOnItemClickListener(this);
		mVideo = (VideoView)findViewById(R.id.PoiShowVideoView);

		// Binding is asynchronous, so the POI is loaded from onServiceConnected, not here. mBound
		// records whether binding started, so onDestroy unbinds only in that case.
		mBound = bindService(new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		// The same receiver is registered under two filters. The single unregisterReceiver in
		// onPause removes both registrations.
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		// Broadcasts sent while paused are missed. Their replies are still queued in the manager
		// under this origin, so draining here picks them up.
		if(mService != null)
			onHttpRequestReceived(); // replies arrived while paused
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadRecv);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d("PoiDetailsActivity", "onDestroy");
		if(mBound)
			unbindService(mServConn);
		super.onDestroy();
	}

	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.PoiShowPrevPage) {
			mFlipper.showPrevious();
			showPageName();
		} else if(id == R.id.PoiShowNextPage) {
			mFlipper.showNext();
			showPageName();
		} else if(id == R.id.PoiShowHeadTtsControl) {
			// Toggles speech: a tap while speaking stops it, otherwise it reads title, short text
			// and description.
			if(mService != null && mPoi != null) {
				if(mService.getTtsServ().isSpeaking())
					mService.getTtsServ().stop();
				else
					mService.getTtsServ().speak(mPoi.getTitle()+". "+mPoi.getShortDescr()+". "+mPoi.getDescription(), true);
			}
		} else if(id == R.id.PoiShowMainPrevPoi) {
			moveInList(-1);
		} else if(id == R.id.PoiShowMainNextPoi) {
			moveInList(1);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A full image already held is shown at once. Otherwise it is requested, and the reply
		// shows it only if mShownImage still equals this position.
		if(parent.getId() == R.id.PoiShowGallery) {
			mShownImage = position;
			if(position < mPoi.getImagesCount() && mPoi.getImage(position) != null) {
				((ImageView)findViewById(R.id.PoiShowImageView)).setImageBitmap(mPoi.getImage(position));
			} else {
				// makeImageRequest may return null; appendImageRequest ignores a null request.
				appendImageRequest(mPoi.makeImageRequest(position));
			}
		} else if(parent.getId() == R.id.PoiShowMediaContr) {
			// The position indexes the media array in the same order showMedia used to fill the
			// list.
			String url = mPoi.getMediaArray()[position].getUrl();
			Log.d("PoiDetailsActivity", "onItemClick: play "+url);
			mVideo.setVideoURI(Uri.parse(url));
			mVideo.start();
		}
	}

	/**
	 * Page names are indexed by flipper child, so the string array must list the pages in flipper
	 * order.
	 */
	private void showPageName() {
		((TextView)findViewById(R.id.PoiShowCurrentPage)).setText(mPageNames[mFlipper.getDisplayedChild()]);
	}

	/**
	 * Looks up the current id, not mPoi, in the service list, so it follows the list's current
	 * order.
	 */
	private int indexInList() {
		PoiList pois = mService.getPois();
		return pois.indexOf(pois.findById(mPoiId));
	}

	/** Previous (-1) or next (+1) POI of the service's list */
	private void moveInList(int step) {
		if(mService == null)
			return;
		// With 5 POIs, index 0 and step -1 gives -1, and index 4 and step +1 gives 5; both fail
		// the range check, so nothing changes at the ends.
		int i = indexInList() + step;
		if(i >= 0 && i < mService.getPois().size()) {
			mPoi = mService.getPois().get(i);
			mPoiId = mPoi.getId();
			showPoi();
		}
	}

	private void loadPoi() {
		// A POI already in the service list is shown at once. Otherwise a POI_INFO request with
		// the id as subtype goes out, and the reply is matched against mPoiId.
		mPoi = mService.getPois().findById(mPoiId);
		if(mPoi != null) {
			showPoi();
		} else {
			Log.d("PoiDetailsActivity", "loadPoi: requesting poi "+mPoiId);
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "poi", null, "d1="+mPoiId));
			req.setOriginData(mHttpReqOrigin, WalkingAboutServ.REQTYP_POI_INFO, mPoiId);
			// High-priority queue; images go on the low-priority queue in appendImageRequest.
			mService.getHttpMan().appendHiRequest(req);
		}
	}

	/**
	 * Needs mService and mPoi set, since every page reads them.
	 */
	private void showPoi() {
		Log.d("PoiDetailsActivity", "showPoi: "+mPoi.getId()+" "+mPoi.getTitle());
		// page 1
		((TextView)findViewById(R.id.PoiShowTitle)).setText(mPoi.getTitle());
		ImageView main = (ImageView)findViewById(R.id.PoiShowMainImage);
		if(mPoi.hasMainImage())
			main.setImageBitmap(mPoi.getMainImage());
		else
			main.setImageResource(R.drawable.icon);
		// Called whether or not a main image is held, passing the screen width in pixels.
		mPoi.makeMainImageRequest(mService.getHttpMan(), mHttpReqOrigin, getResources().getDisplayMetrics().widthPixels);
		int i = indexInList();
		// With 3 POIs, index 0 disables prev and index 2 disables next. Both stay enabled in
		// between.
		findViewById(R.id.PoiShowMainPrevPoi).setEnabled(i > 0);
		findViewById(R.id.PoiShowMainNextPoi).setEnabled(i + 1 < mService.getPois().size());
		// page 2
		((TextView)findViewById(R.id.PoiShowText)).setText(mPoi.getShortDescr()+"\n\n"+mPoi.getDescription());
		StringBuilder attrs = new StringBuilder();
		int k = 0;
		// Labels are taken by running position k, so the attribute map must iterate in the same
		// order as the labels.
		for(String value : mPoi.getAttributes().values())
			attrs.append(mPoi.getAttributeLabel(k++)).append(": ").append(value).append("\n");
		((TextView)findViewById(R.id.PoiShowAttributes)).setText(attrs.toString());
		// page 3
		mShownImage = -1;
		((ImageView)findViewById(R.id.PoiShowImageView)).setImageDrawable(null);
		// Together with mShownImage reset to -1, this refreshes the gallery for the new POI and
		// keeps a late full-image reply for the old one off screen.
		mThumbAdapter.notifyDataSetChanged();
		// Only thumbnails not yet held are requested.
		for(k=0; k<mPoi.getImageThumbnailCount(); k++)
			if(mPoi.getImageThumbnail(k) == null)
				appendImageRequest(mPoi.makeImageThumbnailRequest(k));
		// page 4
		mVideo.stopPlayback();
		// Shows the media links held now; the reply to the request below calls showMedia again.
		showMedia();
		mPoi.makeMediaLinksRequest(mService.getHttpMan(), mHttpReqOrigin);
	}

	private void showMedia() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for(int i=0; i<mPoi.getMediaCount(); i++)
			adapter.add(mPoi.getMediaArray()[i].getName());
		((ListView)findViewById(R.id.PoiShowMediaContr)).setAdapter(adapter);
	}

	/**
	 * Maps the request, by identity, to the POI it was made for. Its reply then updates that POI
	 * even if prev/next has since changed mPoi. The origin routes the reply back to this activity.
	 */
	private void appendImageRequest(HttpdRequest req) {
		if(req != null) {
			req.setOrigin(mHttpReqOrigin);
			mImageReqs.put(req, mPoi);
			mService.getHttpMan().appendLoRequest(req);
		}
	}

	private void onHttpRequestReceived() {
		HttpdRequest req;
		// Drains every processed request of this origin, since one broadcast may stand for several
		// finished replies.
		while((req = mService.getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin)) != null) {
			// Removing on every reply keeps the map from growing. For non-image types the result
			// is null and unused.
			Poi poi = mImageReqs.remove(req);
			Bitmap bmp;
			// A failed POI_INFO shows a toast. Failed image or media requests leave placeholders.
			// The map entry is already gone either way.
			if(req.getError()) {
				Log.d("PoiDetailsActivity", "onHttpRequestReceived: type "+req.getOriginType()+" failed");
				if(req.getOriginType() == WalkingAboutServ.REQTYP_POI_INFO)
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
				continue;
			}
			try {
				switch(req.getOriginType()) {
				case WalkingAboutServ.REQTYP_POI_INFO:
					JSONObject json = req.getJson();
					// A reply for a POI left via prev/next has the wrong subtype and gets the
					// invalid-reply toast. On success, mPoi becomes the newly parsed object.
					if(req.getOriginSubType() == mPoiId && json != null && json.has("poi")) {
						mPoi = new Poi(json.getJSONObject("poi"));
						showPoi();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
					}
					break;
				case WalkingAboutServ.REQTYP_POI_MAINIMAGE:
					bmp = req.getBitmap();
					// Matched by POI id, since main-image requests are not in the map; a reply for
					// a previous POI is dropped.
					if(req.getOriginSubType() == mPoi.getId() && bmp != null) {
						mPoi.setMainImage(bmp);
						((ImageView)findViewById(R.id.PoiShowMainImage)).setImageBitmap(bmp);
					}
					break;
				case WalkingAboutServ.REQTYP_POI_THUMBIMAGE:
					// Stored in the POI the request was made for, which may no longer be mPoi.
					poi.setImageThumbnail(req.getOriginSubType(), req.getBitmap());
					mThumbAdapter.notifyDataSetChanged();
					break;
				case WalkingAboutServ.REQTYP_POI_IMAGE:
					bmp = req.getBitmap();
					poi.setImage(req.getOriginSubType(), bmp);
					// Displayed only when the same POI object is still shown and the user still
					// has that index selected.
					if(poi == mPoi && req.getOriginSubType() == mShownImage)
						((ImageView)findViewById(R.id.PoiShowImageView)).setImageBitmap(bmp);
					break;
				case WalkingAboutServ.REQTYP_POI_MEDIA:
					if(req.getOriginSubType() == mPoi.getId() && req.hasJson()) {
						mPoi.fromJsonMedia(req.getJson());
						showMedia();
					}
					break;
				}
			} catch(JSONException ex) {
				// A malformed reply is only logged; the loop goes on with the next request.
				Log.d("PoiDetailsActivity", "onHttpRequestReceived: type "+req.getOriginType()+" ex:"+ex.getMessage());
			}
		}
	}

	/** Gallery of the POI's thumbnails (placeholder until loaded) */
	private class ThumbAdapter extends BaseAdapter {
		/**
		 * Resource id of the gallery item background from the Gallery1 style, or 0 when unset.
		 */
		private int mItemBackground;

		ThumbAdapter() {
			// The TypedArray is recycled as soon as the id is read.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mItemBackground = a.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() {
			// Zero until a POI is loaded, so the gallery starts empty.
			return mPoi != null ? mPoi.getImageThumbnailCount() : 0;
		}

		public Object getItem(int position) {
			return mPoi.getImageThumbnail(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when given; only new rows create an ImageView.
			ImageView iv = convertView != null ? (ImageView)convertView : new ImageView(PoiDetailsActivity.this);
			Bitmap bmp = mPoi.getImageThumbnail(position);
			if(bmp != null)
				iv.setImageBitmap(bmp);
			else
				iv.setImageResource(R.drawable.icon);
			float d = getResources().getDisplayMetrics().density;
			// 120x90 dp in pixels: at density 1.5 that is 180x135.
			iv.setLayoutParams(new Gallery.LayoutParams((int)(120*d), (int)(90*d)));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setBackgroundResource(mItemBackground);
			return iv;
		}
	}

	private ServiceConnection mServConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("PoiDetailsActivity", "onServiceConnected");
			mService = ((WalkingAboutServ.WalkingAboutBinder)service).getService();
			// A fresh origin for this activity is fetched before loadPoi, which tags its requests
			// with it.
			mHttpReqOrigin = mService.getHttpMan().uniqueRequestOriginator();
			loadPoi();
		}

		public void onServiceDisconnected(ComponentName name) {
			Log.d("PoiDetailsActivity", "onServiceDisconnected");
			// mBound stays true, so onDestroy still unbinds.
			mService = null;
		}
	};

	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying this activity's origin in "E_ORIGIN" trigger draining.
			if(mService != null && intent.getExtras().getInt("E_ORIGIN") == mHttpReqOrigin)
				onHttpRequestReceived();
		}
	};
}
