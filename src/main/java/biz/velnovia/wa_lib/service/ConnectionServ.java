/*
 * Keeps the session with the server. onCreate starts the HttpManager worker, takes a unique origin
 * for this class's requests, listens for the manager's OK/KO broadcasts and, if both saved
 * credentials are non-empty, logs in at once. execLoginReq queues a high-priority POST to
 * api/user/login. The receiver then drains the processed requests with that origin in
 * onHttpRequestReceived, which sets the status and, on success, stores the credentials. onDestroy
 * must follow onCreate, since it unregisters the receiver and stops the thread, and the static
 * helpers build page, API and image URLs from one base.
 */
package biz.velnovia.wa_lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import org.json.JSONObject;

/**
 * Connessione al server: possiede l'HttpManager dell'applicazione, esegue il login e ne tiene lo
 * stato (0 nessuno, 1 fallito, 2 autenticato, 3 in corso), notificato ad ogni cambio con
 * "biz.velnovia.walking.WA_NET_CHANGED" / E_NETSTATUS. Le credenziali del login riuscito sono
 * salvate nelle preferenze predefinite, quelle della schermata WaPreferences, e riusate alla creazione successiva.
 */
public class ConnectionServ {
	private static final String BASE_URL = "http://www.appsite.example/";

	public static final int STATUS_NONE = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_AUTHENTICATED = 2;
	public static final int STATUS_IN_PROGRESS = 3;

	/**
	 * Created with the object, but its worker thread runs only between onCreate and onDestroy;
	 * getHttpMan hands this same manager out.
	 */
	private HttpManager mHttpMan = new HttpManager();
	/**
	 * Origin id from uniqueRequestOriginator; the receiver and the pop loop use it to pick out
	 * only this class's requests among all those the manager broadcasts.
	 */
	private int mHttpReqOrigin = 0;
	private Context mContext = null;
	private SharedPreferences mPrefs = null;

	private int mStatus = STATUS_NONE;
	private int mUserId = 0;
	private String mUserDescription = "";
	/**
	 * Kept from execLoginReq until the reply, so only credentials that logged in successfully are
	 * written to preferences.
	 */
	private String mLoginUser = null;
	private String mLoginPass = null;

	private BroadcastReceiver mBroadRecv = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// Both OK and KO broadcasts reach here; a request of another origin is ignored, and 0
			// is the default when the extra is absent.
			if(intent.getIntExtra(HttpManager.EXTRA_ORIGIN, 0) == mHttpReqOrigin)
				onHttpRequestReceived();
		}
	};

	public void onCreate(Context ctx, SharedPreferences prefs){
		mContext = ctx;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mHttpMan.setContext(ctx);
		mHttpMan.startThread();
		// Taken before any request is queued, so the saved-credential login below already carries
		// this origin.
		mHttpReqOrigin = mHttpMan.uniqueRequestOriginator();

		IntentFilter filter = new IntentFilter(HttpManager.INTENT_REQUESTOK);
		filter.addAction(HttpManager.INTENT_REQUESTKO);
		ctx.registerReceiver(mBroadRecv, filter);

		String user = mPrefs.getString(ctx.getString(R.string.PrefsNetworkLoginKey), "");
		String pass = mPrefs.getString(ctx.getString(R.string.PrefsNetworkPasswordKey), "");
		Log.d("ConnectionServ", "onCreate: saved credentials:" + (user.length() > 0 && pass.length() > 0));
		// Both values must be non-empty; with either missing the status stays STATUS_NONE and no
		// request is made.
		if(user.length() > 0 && pass.length() > 0)
			execLoginReq(user, pass);
	}

	public void onDestroy(){
		mContext.unregisterReceiver(mBroadRecv);
		mHttpMan.stopThread();
	}

	public HttpManager getHttpMan(){
		return mHttpMan;
	}

	public void execLoginReq(String user, String pass){
		Log.d("ConnectionServ", "execLoginReq: user:" + user);
		mLoginUser = user;
		mLoginPass = pass;
		HttpdRequest req = new HttpdRequest(requestApiUrl("user/login", null), 1);
		req.putPostNameValue("user", user);
		req.putPostNameValue("pass", pass);
		req.setOriginData(mHttpReqOrigin, WalkingAboutServ.REQTYP_LOGIN_API, 0);
		// The in-progress status is broadcast before the request is queued, so listeners see it
		// before any reply.
		setStatus(STATUS_IN_PROGRESS);
		mHttpMan.appendHiRequest(req);
	}

	private void onHttpRequestReceived(){
		HttpdRequest req;

		// solo login con questa origine; in errore json null
		while((req = mHttpMan.popMyFirstProcessedRequest(mHttpReqOrigin)) != null){
			// A failed request has no body, so getJson returns null and the branch below sets
			// STATUS_FAILED.
			JSONObject jo = req.getJson();
			// A missing "error" counts as true: only a reply stating error false authenticates,
			// e.g. {"error":false,"userId":7} gives user 7.
			if(jo != null && !jo.optBoolean("error", true)){
				mUserId = jo.optInt("userId", 0);
				mUserDescription = jo.optString("description", "");
				mPrefs.edit()
					.putString(mContext.getString(R.string.PrefsNetworkLoginKey), mLoginUser)
					.putString(mContext.getString(R.string.PrefsNetworkPasswordKey), mLoginPass)
					.commit();
				setStatus(STATUS_AUTHENTICATED);
			}else
				setStatus(STATUS_FAILED);
		}
	}

	private void setStatus(int status){
		Log.d("ConnectionServ", "setStatus: " + mStatus + " -> " + status);
		mStatus = status;
		// Every call is broadcast as WA_NET_CHANGED with the new code in E_NETSTATUS, even when
		// the value does not change.
		mContext.sendBroadcast(new Intent("biz.velnovia.walking.WA_NET_CHANGED").putExtra("E_NETSTATUS", status));
	}

	public int getStatus(){
		return mStatus;
	}

	public boolean isLoggedIn(){
		return mStatus == STATUS_AUTHENTICATED;
	}

	public int getUserId(){
		return mUserId;
	}

	public String getUserDescription(){
		return mUserDescription;
	}

	/**
	 * Logout: dimentica le credenziali salvate e l'utente.
	 */
	public void clearCredentials(){
		Log.d("ConnectionServ", "clearCredentials");
		mPrefs.edit()
			.remove(mContext.getString(R.string.PrefsNetworkLoginKey))
			.remove(mContext.getString(R.string.PrefsNetworkPasswordKey))
			.commit();
		mUserId = 0;
		mUserDescription = "";
		// The status returns to STATUS_NONE with a broadcast, as before any login.
		setStatus(STATUS_NONE);
	}

	//  URL del server

	public static String requestUrl(String module, String page, String action, String extra){
		// Example: ("geopoi", "filtri", null, null) gives BASE_URL +
		// "index.php?m=geopoi&p=filtri"; a null action or extra adds nothing, and extra is
		// appended as given, without encoding.
		return BASE_URL + "index.php?m=" + module + "&p=" + page + (action != null ? "&a=" + action : "") + (extra != null ? "&" + extra : "");
	}

	public static String requestApiUrl(String path, String extra){
		// Extra, when given, becomes the query string after "?"; e.g. ("user/login", null) gives
		// BASE_URL + "api/user/login".
		return BASE_URL + "api/" + path + (extra != null ? "?" + extra : "");
	}

	public static String requestNewImageUrl(int id, int maxx, int maxy){
		return BASE_URL + "image.php?id=" + id + "&w=" + maxx + "&h=" + maxy;
	}

	public static String requestImageThumbUrl(int id, int maxwidth){
		return BASE_URL + "image.php?id=" + id + "&w=" + maxwidth;
	}

	public static String requestImageUrl(int id){
		return BASE_URL + "image.php?id=" + id;
	}

	public static String requestOriginalImageUrl(int id){
		return BASE_URL + "image.php?id=" + id + "&orig=1";
	}
}
