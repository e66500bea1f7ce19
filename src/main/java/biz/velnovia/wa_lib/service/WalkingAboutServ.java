/*
 * Runs as a long-lived, sticky Android service that keeps the app's shared state: the friends,
 * groups, POI and filter caches, the online/location status bitmask and the status notification.
 * Sensors, connection and speech helpers are built in onCreate, and the service then reacts only
 * to broadcasts: network, GPS and location changes plus HTTP completion events, all funneled
 * through onIntentReceived. Authentication triggers group subscription and then friends, groups
 * and filters requests. The groups reply in turn triggers the POI search. Each outgoing request is
 * tagged with this service's originator and a REQTYP code, so onHttpRequestReceived can pop its
 * own finished requests and route each reply to the right cache. Bound clients reach the same
 * instance through the binder and read or refresh these caches.
 */
package biz.velnovia.wa_lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.velnovia.wa_lib.PoiDetailsActivity;
import biz.velnovia.wa_lib.WalkingAboutActivity;
import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendsList;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Orientation;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

/**
 * WalkingAboutServ
 * Il servizio principale dell'applicazione.
 * 
 * 	FUNZIONI
 * 
 * 	1.	tracking dei movimenti, se abilitato
 * 	2.	update delle POI automatiche vicino alla posizione: la richiesta viene ripetuta
 * 		quando l'utente si è spostato di piu' di radius/2 dall'ultima ricerca.
 *  3.	update dati dell'utente (friends)
 *  4.	gestione degli status
 *  5.	PowerAlarm
 */


public class WalkingAboutServ extends Service {
	public static final String LOG_CAT = "Walking";
	
	public static final String INTENT_FRIENDSUP = "biz.velnovia.walking.WA_FRIENDS_UPDATED";
	public static final String INTENT_POISUP = "biz.velnovia.walking.WA_POIS_UPDATED";

	/**
	 * Request type codes stored in each HttpdRequest; onHttpRequestReceived switches on them, and
	 * codes without a case there are popped and dropped.
	 */
	public static final int REQTYP_REPLY_IGNORED = 255;
	public static final int REQTYP_LOGIN = 1;
	public static final int REQTYP_LOGIN_API = 2;
	public static final int REQTYP_FRIENDS = 3;
	public static final int REQTYP_POIS = 4;
	public static final int REQTYP_FRIEND_IMAGE= 5;
	public static final int REQTYP_POI_FILTERS= 6;	
	public static final int REQTYP_TRACKING= 7;
	public static final int REQTYP_MAILS = 8;
	public static final int REQTYP_MAIL_STATUS = 9;
	public static final int REQTYP_MAIL_READ = 10;
	
	public static final int REQTYP_POI_INFO = 11;
	public static final int REQTYP_POI_MAINIMAGE= 12;
	public static final int REQTYP_POI_THUMBIMAGE= 13;
	public static final int REQTYP_POI_IMAGE= 14;
	public static final int REQTYP_POI_MEDIA= 15;
	public static final int REQTYP_POI_INSERT = 16;
	
	public static final int REQTYP_POI_AUTO= 17;
	public static final int REQTYP_USER_MAIL= 18;
	public static final int REQTYP_USER_REGISTER= 19;
	public static final int REQTYP_MYGROUPS = 20;
	
	public static final String MY_SHARED_PREFERENCES = "WaSharedPreferences";

	/**
	 * Fixed id so each updateNotification call replaces the same status notification, and
	 * onDestroy can cancel it.
	 */
	private int NOTIF_SERVICE_STATUS = 65432;
	
	/**
	 * Bit flags combined in mAppStatus: ONLINE is bit 1 and LOCATION is bit 2, so 3 means both;
	 * IDLE is the empty mask.
	 */
	public int APP_STATUS_IDLE = 0;
	public int APP_STATUS_ONLINE = 1;
	public int APP_STATUS_LOCATION = 2;

	private NotificationManager mNotificationMan = null;
	private Notification mNotification = null;

	private MediaPlayer mMediaPlay = null;

	private SensorsService mSensorsServ = new SensorsService();
	private ConnectionServ mConnectionServ = new ConnectionServ();
	private TtsService mTtsServ = new TtsService();
	
	/**
	 * Originator id from the HttpManager, set in onCreate; it marks requests as this service's own
	 * so they can be popped back in onHttpRequestReceived.
	 */
	private int mHttpReqOrigin = 0;
	
	private int mAppStatus = APP_STATUS_IDLE;
	
	
	/**
	 * Stays true until the first friends reply has been parsed.
	 */
	private boolean mFriendsCacheInvalid = true;
	private FriendsList mFriendsCache = new FriendsList();
	private PoiList mPoisCache = new PoiList();
	private GroupList mGroupCache = new GroupList(); // gruppi dell'utente, usati nella ricerca delle POI
	/**
	 * Index into mFilters, or -1 for none; reset to -1 whenever a new filter list arrives.
	 */
	private int mSelectedFilter = -1;
	private PoiFilterList mFilters = new PoiFilterList();

	private int mSelectedGroup = -1;
	private int [] mFixedGroups = null; // gruppi sottoscritti sempre con autosubscribe
	
	
	private boolean mTrackingEnabled = false;
	/**
	 * Starts at 0 so the first qualifying location fix always sends a tracking point.
	 */
	private long mTrackingLastTime = 0;
	private boolean mTtsAssistant = true;
	
	/**
	 * Auto-POI settings in metres; the search is repeated after moving half of the search
	 * distance, and a POI alarms when closer than the alarm distance.
	 */
	private boolean mCfgAutoPoiEnabled = true;
	private int mCfgAutoPoiSearchDist = 50000;
	private int mCfgAutoPoiAlarmDist = 500;
	private PoiList mAutoPois = new PoiList();
	/**
	 * Position of the last auto-POI search; null forces a search on the first fix.
	 */
	private Location mAutoPoiLastLoc = null;
	
	private boolean mCfgBeepOnTracking = false;   

	private SharedPreferences mSharedPrefs = null;
	private SharedPreferences mMySharedPrefs = null;
	
	private ArrayList<ServiceSubSystem> mSubSystems = new ArrayList<ServiceSubSystem>();
	
	
	/**
	 * Applies changes to the tracking and beep preferences at once; login and password keys are
	 * skipped here, and other keys are only read again in onCreate.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		public void onSharedPreferenceChanged(SharedPreferences sp, String key){
			if(!(key.equals(getString(R.string.PrefsNetworkLoginKey)) || key.equals(getString(R.string.PrefsNetworkPasswordKey)))){
				if(key.equals(getString(R.string.PrefsTrackingEnabledKey)))
					mTrackingEnabled = sp.getBoolean(getString(R.string.PrefsTrackingEnabledKey),false);
				if(key.equals(getString(R.string.PrefsTrackingBeepKey)))
					mCfgBeepOnTracking = sp.getBoolean(getString(R.string.PrefsTrackingBeepKey),false);
			}
		}
	};

	/**
	 * Single receiver for all five actions registered in onCreate; each one is dispatched by
	 * action name in onIntentReceived.
	 */
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver(){
		public void onReceive (Context context, Intent intent){
			onIntentReceived(intent);
		}
	};
	
	
	public ConnectionServ getConnectionServ(){
		return mConnectionServ;
	}
	public SensorsService getSensorsServ(){
		return mSensorsServ;
	}
	
	public TtsService getTtsServ(){
		return mTtsServ;
	}
	
	public HttpManager getHttpMan(){
		return mConnectionServ.getHttpMan();
	}

	public boolean hasLocation(){
		return mSensorsServ.hasLocation();
	}
	public Location getLocation(){
		return mSensorsServ.getLocation();
	}
	
	public boolean isFriendsCacheValid() {
		return !mFriendsCacheInvalid;
	}
	public FriendsList getFriends() {
		return mFriendsCache;
	}
	public GroupList getGroups() {
		return mGroupCache;
	}
	/**
	 * The POI cache is only assigned at its declaration here, so this reports whether that list
	 * exists, not whether it has been filled.
	 */
	public boolean isPoisCacheValid() {
		return mPoisCache != null;
	}
	public PoiList getPois() {
		return mPoisCache;
	}
		
	public PoiFilterList getFilters(){
		return mFilters;
	}
	public int getSelectedFilter(){
		return mSelectedFilter;
	}
	public void setSelectedFilter(int index){
		// Indices past the end fall back to -1; for example, with 3 filters, index 3 becomes -1,
		// while a negative index is kept as given.
		mSelectedFilter = (index >= mFilters.size()) ? -1 : index;
	}
	
	/**
	 * Selezione del gruppo a cui connettersi: default -1 ossia nessun gruppo.
	 * Un gruppo maggiore di 0 viene sottoscritto all'apertura della connessione.
	 */
	public void setSelectedGroup(int group){
		mSelectedGroup = group;
	}
	/**
	 * Definisce dei gruppi da sottoscrivere sempre con autosubscribe all'apertura della connessione.
	 * @param fixed id dei gruppi
	 */
	public void setFixedGroup(int [] fixed){
		mFixedGroups = fixed;
	}
	
	
	/**
	     * Class for clients to access.  Because we know this service always
	     * runs in the same process as its clients, we don't need to deal with
	     * IPC.
	     */
	    public class WalkingAboutBinder extends Binder {
	    	public WalkingAboutServ getService() {
	            return WalkingAboutServ.this;
	        }
	    }
	    
	    /**
	     * Counts onBind minus onUnbind calls; it is only used in the log output.
	     */
	    int mBindCounter = 0;
	    
	    // This is the object that receives interactions from clients.
	    private final IBinder mBinder = new WalkingAboutBinder();
	    
	    
	@Override
	public IBinder onBind(Intent arg0) {
		
		mBindCounter ++;
		
		Log.d(LOG_CAT,String.format("WalkingAboutServ.onBind - binded %d times",mBindCounter));
		
		return mBinder;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent){
		
		mBindCounter --;
		
		Log.d("WalkingAboutServ",String.format("onUnbind - binded %d times",mBindCounter));
		
		return super.onUnbind(intent);
	}
	
	
	@Override
	public void onCreate(){
		super.onCreate();

		
		// Preferences must be loaded before the sensors are started, because the tracking interval
		// and distance come from them.
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSharedPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
		mMySharedPrefs = getSharedPreferences(MY_SHARED_PREFERENCES, MODE_PRIVATE);
		
		
		mTrackingEnabled = mSharedPrefs.getBoolean(getString(R.string.PrefsTrackingEnabledKey),false);
		mTtsAssistant = mSharedPrefs.getBoolean(getString(R.string.PrefsTtsEventEnabledKey),true);
		mCfgBeepOnTracking = mSharedPrefs.getBoolean(getString(R.string.PrefsTrackingBeepKey),false);
		
		mCfgAutoPoiEnabled =  mSharedPrefs.getBoolean(getString(R.string.PrefsAutoPoiEnabledKey),true);
		// If parsing fails, the field keeps its initial value (50000 or 500); if only the second
		// parse fails, the first value is still kept.
		try{
			mCfgAutoPoiSearchDist = Integer.parseInt(mSharedPrefs.getString(getString(R.string.PrefsAutoPoiSearchDistKey),getString(R.string.PrefsAutoPoiSearchDistDefault)));
			mCfgAutoPoiAlarmDist = Integer.parseInt(mSharedPrefs.getString(getString(R.string.PrefsAutoPoiAlarmDistKey),getString(R.string.PrefsAutoPoiAlarmDistDefault)));
		}catch(Exception e){
			Log.d("WalkingAboutServ","onCreate: ex:" + e.getMessage());
		}
		
		
		// Tracking defaults used if a stored preference is not a number: 60 and 0.
		int mintime = 60;
		int mindist = 0;
		try{
			mintime = Integer.parseInt(mSharedPrefs.getString(getString(R.string.PrefsTrackingMinTimeKey),"60"));
			mindist = Integer.parseInt(mSharedPrefs.getString(getString(R.string.PrefsTrackingMinDistKey),"0"));
		}catch(Exception e){
			Log.d("WalkingAboutServ","onCreate: ex:" + e.getMessage());
		}
		Log.d("WalkingAboutServ",String.format("onCreate: mintime:%d mindist:%d",mintime,mindist));
		
		
		// The sensors are configured and resumed before hasLocation is queried below.
		mSensorsServ.onCreate(this, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorsServ.setMinTime(mintime);
		mSensorsServ.setMinDistance(mindist);
		mSensorsServ.onResume();

		mConnectionServ.onCreate(this, mMySharedPrefs);
		// The connection must be created first, because the originator comes from its HttpManager.
		mHttpReqOrigin =  mConnectionServ.getHttpMan().uniqueRequestOriginator();

		
		// Must be set before any changeAppStatus call, since each one calls updateNotification,
		// which posts through this manager.
		mNotificationMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);	
		updateNotification();
		
		
		if(mSensorsServ.hasLocation())
			changeAppStatus(APP_STATUS_LOCATION, true);
		
		mTtsServ.onCreate(this);
		mTtsServ.setEnabled(true);
		
		
		// Subsystems receive onCreate in list order and onDestroy in reverse order.
		mSubSystems.add(new PowerAlarmSub());
		
		for(int i=0;i<mSubSystems.size();i++)
			mSubSystems.get(i).onCreate(this, mSharedPrefs);
		
		// implementato con Broadcast
		registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED") );
		registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_GPS_CHANGED") );
		registerReceiver( mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_LOC_CHANGED") );
		// Receivers are registered last, so no broadcast reaches the handlers before the helpers
		// and caches exist.
		registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK") );
		registerReceiver( mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO") );

		Log.d(LOG_CAT,"WalkingAboutServ.onCreate");
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_CAT,String.format("WalkingAboutServ.onStartCommand flags:%d startid:%d",flags,startId));
		
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
	
	
	@Override
	public void onDestroy(){
		Log.d(LOG_CAT,"WalkingAboutServ.onDestroy");

		
		unregisterReceiver(mBroadRecv);
	
		
		// sub in ordine inverso
		for(int i=mSubSystems.size()-1;i>=0;i--)
			mSubSystems.get(i).onDestroy();
		
		
		// The status notification is removed before the helpers are torn down.
		mNotificationMan.cancel(NOTIF_SERVICE_STATUS);
		
		mTtsServ.onDestroy();
		mConnectionServ.onDestroy();
		// Location updates are paused before the sensor helper is destroyed, mirroring the
		// onResume in onCreate.
		mSensorsServ.onPause();
		mSensorsServ.onDestroy();

		super.onDestroy();
	}
	
	
	/**
	 * Reads extras with getExtras(), so the net, GPS and HTTP broadcasts are expected to carry a
	 * bundle with the named key.
	 */
	private void onIntentReceived(Intent intent ){
		String action = intent.getAction();
		
		if(action.equals("com.talbetro.HTTP_REQUEST_OK")){
			onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), true);
		}else if(action.equals("com.talbetro.HTTP_REQUEST_KO")){
			onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);
		}else if(action.equals("biz.velnovia.walking.WA_NET_CHANGED")){
			int status = intent.getExtras().getInt("E_NETSTATUS");
			onNetStatusChanged(status);
		}else if(action.equals("biz.velnovia.walking.WA_LOC_CHANGED")){
			onLocationChanged(getLocation());
		}else if(action.equals("biz.velnovia.walking.WA_GPS_CHANGED")){
			int status = intent.getExtras().getInt("E_GPSSTATUS");
			// A GPS status of 0 sets the LOCATION flag; any other value clears it.
			changeAppStatus(APP_STATUS_LOCATION,(status == 0));
		}
	}
	
	private void onNetStatusChanged(int status){

		// Only the authenticated status counts as online; any other status clears the ONLINE flag.
		changeAppStatus(APP_STATUS_ONLINE, status == ConnectionServ.STATUS_AUTHENTICATED);
				
		if(appStatus(APP_STATUS_ONLINE)){
			Log.d("WalkingAboutServ", "onIntentReceived: going online");
			// Group ids of 0 or less mean no group, so nothing is subscribed for them.
			if(mSelectedGroup > 0) // scelta del gruppo di amici 
				requestAutoSubscribeGroup(mSelectedGroup);
			if(mFixedGroups != null)
				for(int i=0;i<mFixedGroups.length;i++)
					requestAutoSubscribeGroup(mFixedGroups[i]);
			
			// Friends, groups and filters are fetched on every transition to online; the groups
			// reply then triggers the POI search.
			requestUpdateFriends(false);
			requestUpdateMyGroups();
			
			HttpdRequest req = mFilters.makeUpdateRequest();
			req.setOriginData( mHttpReqOrigin, REQTYP_POI_FILTERS, 0);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	private void onLocationChanged(Location loc){
		if(loc != null){

			
			if(mCfgAutoPoiEnabled){
				// Example: with a 50000 m search distance, a new auto search is queued once the
				// fix is more than 25000 m from the last search point.
				if(mAutoPoiLastLoc == null || loc.distanceTo(mAutoPoiLastLoc) > mCfgAutoPoiSearchDist / 2 ){
					mAutoPoiLastLoc = loc;
					PoiList.makeUpdateAutoRequest(getHttpMan(), mHttpReqOrigin, mAutoPoiLastLoc, mCfgAutoPoiSearchDist);
				}
				
				if(mAutoPois.size() > 0){
					// Recomputes each auto POI's distance from this fix before it is compared with
					// the alarm distance.
					mAutoPois.setReference(loc, null);
					for(int i=0;i<mAutoPois.size();i++){
						// Only the first POI in list order that is in range and not yet signaled
						// fires; it is marked signaled so it never fires again, and break limits
						// alerts to one per fix.
						if( mAutoPois.get(i).getDistanceFromRef() < mCfgAutoPoiAlarmDist && !mAutoPois.get(i).isSignaled()){
							mAutoPois.get(i).setSignaled(true);
							if(mTtsAssistant)mTtsServ.speak("Poi automatico raggiunto: " + mAutoPois.get(i).getTitle(), true);
							Intent newintent = new Intent().setClass( this, PoiDetailsActivity.class );
							// The NEW_TASK flag is needed because the activity is started from a
							// service context.
							newintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							newintent.putExtra("E_POIID", mAutoPois.get(i).getId());

							startActivity(newintent);
							break;
						}
					}
				}
			}

			// Ordina la lista per distanza e direzione
			if(mPoisCache != null){
				mPoisCache.setReference(mSensorsServ.getLocation(),mSensorsServ.getOrientation());
				Collections.sort(mPoisCache);
			}
			
			// Tracking points are rate-limited by the sensor minimum time in milliseconds, and
			// they require login and the tracking preference; requestInsertTracking also checks
			// the status flags.
			if((mConnectionServ.isLoggedIn() && mTrackingEnabled && System.currentTimeMillis() - mTrackingLastTime > mSensorsServ.getMinTimeMills())){
				mTrackingLastTime = System.currentTimeMillis();
				requestInsertTracking(mSensorsServ.getLocation(), mSensorsServ.getOrientation());
			}
		}
	}

	/**
	 * Drains every processed request tagged with this service's originator; the origin argument is
	 * not consulted, and on failure requests are popped without being handled.
	 */
	private void onHttpRequestReceived(int origin, boolean status){
		HttpdRequest req;

		while( (req = mConnectionServ.getHttpMan().popMyFirstProcessedRequest( mHttpReqOrigin )) != null){
			if(status){
				try{
					switch(req.getOriginType()){
					case REQTYP_FRIENDS:
						// A parse result of false queues another non-sync friends request, while
						// the current data is still published.
						if( ! mFriendsCache.parseServerResponse(req.getJson()) )
							requestUpdateFriends(false);
						mFriendsCacheInvalid = false;
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mFriendsCache.size() + " users");
						sendBroadcast( new Intent(INTENT_FRIENDSUP));
						// Missing avatars are queued at low priority, after the data needed for
						// the list.
						requestUpdateFriendsImages(); // schedula le richieste delle immagini mancanti
						break;
					case REQTYP_FRIEND_IMAGE:{
						// The friend id travels in the sub-type, set in
						// requestUpdateFriendsImages; if the friend is gone by then, the image is
						// dropped.
						Friend friend = mFriendsCache.findById(req.getOriginSubType());
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received image for user:"+req.getOriginSubType()+" found:"+(friend != null));
						
						if( friend != null ){
							friend.setIcon(req.getBitmap());
							sendBroadcast( new Intent(INTENT_FRIENDSUP));
						}
						}break;
					case REQTYP_POIS:
						mPoisCache.parseServerResponse(req.getJson());
						// Without a fix there is no reference point, so the list keeps its server
						// order.
						if(mSensorsServ.hasLocation()){
							// Ordina la lista per distanza
							mPoisCache.setReference(mSensorsServ.getLocation(), mSensorsServ.getOrientation());
							Collections.sort(mPoisCache);
						}
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mPoisCache.size() + " pois");
						sendBroadcast( new Intent(INTENT_POISUP));
						break;
					case REQTYP_POI_FILTERS:
						// Reset before parsing, because the old index may not exist in the new
						// filter list.
						mSelectedFilter = -1;
						mFilters.parseServerResponse(req.getJson());
						Log.d("WalkingAboutServ", "onHttpRequestReceived: received " + mFilters.size() + " filters");
						break;
					case REQTYP_POI_AUTO:{
						mAutoPois.parseServerResponse(req.getJson());
						}break;
					case REQTYP_MYGROUPS:
						mGroupCache.parseServerResponse(req.getJson());
						// Merges the always-subscribed groups into the cache, so they are part of
						// the POI search string.
						if(mFixedGroups != null) mGroupCache.fixedGroups(mFixedGroups);
						// The POI search waits for the groups reply because its query includes the
						// groups' search string.
						requestUpdatePois(null, getDefSearchDistance(), -1, 0);
						Log.d("WalkingAboutServ","onHttpRequestReceived: REQTYP_MYGROUPS with size "+mGroupCache.size());
						break;
					}
				}catch(JSONException e){
					Log.d("WalkingAboutServ","onHttpRequestReceived: json ex " + e.getMessage());
				}
			}
		}
	}
	
	
	public void enableLocation( boolean enabled ){
		if(enabled)
			mSensorsServ.onResume();
		else
			mSensorsServ.onPause();
	}

	public boolean appStatus(int flag){
		// Tests for any overlap with the flag; for example, a mask of 3 with flag 2 gives 2 > 0,
		// so true.
		return ((mAppStatus & flag) > 0);
	}
	
	public void changeAppStatus(int flag, boolean enabled){
		// Setting uses OR, so it is idempotent; clearing subtracts only when the bit is set, so
		// for example clearing 2 twice from 3 gives 1 and then 1 again.
		if(enabled)
			mAppStatus |= flag;
		else if( (mAppStatus & flag) == flag)
			mAppStatus -= flag;
		
		updateNotification();
	}

	
	//  RICHIESTE
	
	public void requestUpdateFriends(boolean sync){
		// The sync argument is passed to the friends list when it builds the request; the reply is
		// routed by REQTYP_FRIENDS.
		HttpdRequest req = mFriendsCache.makeUpdateRequest(sync);
		req.setOrigin( mHttpReqOrigin);
		req.setOriginType(REQTYP_FRIENDS);
		mConnectionServ.getHttpMan().appendHiRequest(req);
	}
	
	private void requestUpdateMyGroups(){
		HttpdRequest req = GroupList.makeMyGroupsRequest(mConnectionServ.getUserId());
		req.setOrigin( mHttpReqOrigin);
		req.setOriginType(REQTYP_MYGROUPS);
		mConnectionServ.getHttpMan().appendHiRequest(req);
	}
	
	public void requestUpdateFriendsImages(){
		for(int i=0;i<mFriendsCache.size();i++){
			// Only friends without an icon are requested, so repeated calls do not re-download
			// existing images.
			if(!mFriendsCache.get(i).hasIcon()){
				int friendid = mFriendsCache.get(i).getIconId();
				HttpdRequest req = mFriendsCache.makeUpdateImageRequest(friendid);
				req.setOrigin(mHttpReqOrigin);
				req.setOriginType(REQTYP_FRIEND_IMAGE);
				req.setOriginSubType( mFriendsCache.get(i).getId() );
				mConnectionServ.getHttpMan().appendLoRequest(req);
			}
		}
	}
	public void requestUpdatePoisImages(){
		for(int i=0;i<mPoisCache.size();i++){
		}
	}
	
	
	
	/**
	 * Requires both online and a location; the cache is emptied and listeners are notified before
	 * the new request is queued, so they show an empty list until the reply arrives.
	 */
	public void requestUpdatePois(String text, int distance, int filter, int level){
		
		if( appStatus(APP_STATUS_ONLINE) && appStatus(APP_STATUS_LOCATION) ){
			Log.d("WalkingAboutServ", "requestUpdatePois dist:"+distance);
			mPoisCache.clear();
			sendBroadcast( new Intent(INTENT_POISUP) );
			
			Location loc = mSensorsServ.getLocation();
			// A null search string means no group restriction is added to the query.
			String s = (mGroupCache == null) ? null : mGroupCache.searchString();
			Log.d("WalkingAboutServ", "requestUpdatePois search:" + s);
			// If there is no fix, the cache stays empty and no request is sent.
			if(loc != null){
				HttpdRequest req = mPoisCache.makeUpdateRequest(loc.getLatitude(), loc.getLongitude(), distance, 0, mSelectedGroup, text, filter, level, s);
				req.setOrigin( mHttpReqOrigin);
				req.setOriginType(REQTYP_POIS);
				mConnectionServ.getHttpMan().appendHiRequest(req);
			}
			
		}
	}



	public void requestAutoSubscribeGroup(int group){
		if(appStatus(APP_STATUS_ONLINE)){
			Log.d("WalkingAboutServ", "requestAutoSubscribeGroup " + group);
			String extra = "d1="+group;
			// Tagged as REQTYP_TRACKING, so its reply is popped and ignored by the switch in
			// onHttpRequestReceived.
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("gruppo","null", "autosubscribe", extra));
			req.setOrigin( mHttpReqOrigin);
			req.setOriginType(REQTYP_TRACKING);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}		
	}
	
	
	public void requestInsertTracking(Location loc, Orientation ori){
		
		// Both flags are required; the caller in onLocationChanged checks only login, the
		// preference and the time.
		if(appStatus(APP_STATUS_ONLINE) && appStatus(APP_STATUS_LOCATION)){
			Log.d("WalkingAboutServ", "requestInsertTracking");
			String extra = "typ=TR&" +
					"lat="+loc.getLatitude()+"&" +
					"lng="+loc.getLongitude()+"&" +
					"alt="+loc.getAltitude()+"&" + 
					"acc="+loc.getAccuracy()+
					"";

			// Orientation is sent as azimuth, pitch and roll, under the dir, ele and unk
			// parameters.
			extra += "&dir="+ori.getAzimuth() + "&ele="+ ori.getPitch() + "&unk="+ori.getRoll(); 
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geolocalize", "ftracking", null, extra));
			req.setOrigin( mHttpReqOrigin);
			req.setOriginType(REQTYP_TRACKING);
			mConnectionServ.getHttpMan().appendHiRequest(req);
			
			// The beep only plays when a point was actually queued.
			if(mCfgBeepOnTracking)
				beep();
		}
	}

	public void requestCheckMailExists(String address, int origin){
		// Runs only while not online, that is, before authentication; an origin of 0 uses this
		// service's originator, while other values route the reply to the caller's originator.
		if(!appStatus(APP_STATUS_ONLINE)){
			Log.d("WalkingAboutServ", "requestCheckMailExists addr:" + address);
			String extra = "addr=" + Uri.encode(address);
			// The address is URI-encoded, so characters such as @ or & cannot break the query
			// string.
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestApiUrl("user/checkFreeEmail", extra));
			req.setOrigin( origin==0 ? mHttpReqOrigin : origin);
			req.setOriginType(REQTYP_USER_MAIL);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	public void requestRegisterUser(String address, String password, int origin){
		// Like requestCheckMailExists: only offline, with the same origin rule and encoded
		// parameters.
		if(!appStatus(APP_STATUS_ONLINE)){
			Log.d("WalkingAboutServ", "requestRegisterUser addr:" + address);
			String extra = "addr=" + Uri.encode(address)+"&pass="+Uri.encode(password);
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestApiUrl("user/registerUser", extra));
			req.setOrigin( origin==0 ? mHttpReqOrigin : origin);
			req.setOriginType(REQTYP_USER_REGISTER);
			mConnectionServ.getHttpMan().appendHiRequest(req);
		}
	}
	
	
	private void updateNotification() {
		
		int ic;
		String msg;
		
		// Both flags give the operative icon, neither gives the offline icon, and exactly one,
		// including location without network, gives the online icon.
		if(appStatus(APP_STATUS_LOCATION) && appStatus(APP_STATUS_ONLINE)){
			ic = R.drawable.icona_wa_1;
			msg = getString(R.string.ServNotifStatusOperative);
		}else if(!appStatus(APP_STATUS_LOCATION) && !appStatus(APP_STATUS_ONLINE)){
			ic = R.drawable.icona_wa_3;
			msg = getString(R.string.ServNotifStatusOffline);
		}else{
			ic = R.drawable.icona_wa_2;
			msg = getString(R.string.ServNotifStatusOnline);
		}

		
		PendingIntent contentIntent;
		
		// Built once with a PendingIntent to the main activity; later calls reuse that intent and
		// change only the icon and text.
		if(mNotification == null){
			mNotification = new Notification(R.drawable.icona_wa_3, 
					getString(R.string.SysAppName),
					System.currentTimeMillis());
			
			Intent notificationIntent = new Intent(this, WalkingAboutActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent,
					0);
		}else{
			contentIntent = mNotification.contentIntent;
		}
		
		mNotification.icon = ic;
		mNotification.setLatestEventInfo(this, getString(R.string.SysAppName), msg, contentIntent);
		
		mNotificationMan.notify(NOTIF_SERVICE_STATUS, mNotification);

	}
	

	/**
	 * Falls back to 5000 if the stored value is not a number.
	 */
	private int getDefSearchDistance(){
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String distkey = p.getString(getString(R.string.PrefsSearchDistanceKey), getString(R.string.PrefsSearchDistanceDefault));
		int distdef = 5000;
		try{
			distdef = Integer.parseInt(distkey);
		}catch(Exception e){
			Log.d("WalkingAboutActivity", "onCreate " + getString(R.string.PrefsSearchDistanceKey) + " " + e.getMessage());
		}		
		
		return distdef;
	}


    public void beep(){
    	// Releases the previous player first, so rapid beeps do not leak MediaPlayer instances.
    	if(mMediaPlay != null) mMediaPlay.release();
    	mMediaPlay = MediaPlayer.create(this, R.raw.beep);
        mMediaPlay.setLooping(false);
        mMediaPlay.start();
    }
	
    
    
}
