/*
 * Checks for a newer build of the running app and installs it. onCreate reads the base URL and
 * name from the intent extras, shows the installed version, registers for the HttpManager OK/KO
 * broadcasts, starts the manager's thread and requests the version JSON. The button is disabled
 * while a request is pending; a click then acts on mState by downloading the apk, closing the
 * screen or checking again. Replies with this activity's origin go to onHttpRequestReceived, which
 * turns a version reply into a state, or writes a downloaded apk to a file before starting the
 * installer.
 */
package com.talbetro.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbetro.httpclient.R;
import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Update screen: shows the application name and installed version, asks the server for the newest
 * version (<E_APKURL><E_APKNAME>.json: {"versionCode":N,"versionName":".."}) and, when it is newer,
 * downloads <E_APKURL><E_APKNAME>.apk and hands it to the package installer.
 */
public class AppUpdateActivity extends Activity implements View.OnClickListener {
	private static final String EXTRA_APKURL = "E_APKURL";
	private static final String EXTRA_APKNAME = "E_APKNAME";
	/**
	 * Stored as the request's origin type, so a reply can be matched to the version check or the
	 * download.
	 */
	private static final int REQTYP_VERSION = 1;
	private static final int REQTYP_APK = 2;
	/**
	 * STATE_CHECK is both the starting state and the fallback after any failure; a click in it
	 * repeats the version request.
	 */
	private static final int STATE_CHECK = 0;
	private static final int STATE_UPDATE = 1;
	private static final int STATE_NOUPDATE = 2;

	private HttpManager mHttpMan = new HttpManager();
	private int mHttpReqOrigin = 0;
	private String mApkUrl = "";
	private String mApkName = "";
	/**
	 * Installed versionCode, or 0 if the package info could not be read, in which case any
	 * positive server version looks newer.
	 */
	private int mVersionCode = 0;
	private int mState = STATE_CHECK;
	private Button mButton = null;

	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Both OK and KO broadcasts come here; a KO request carries the error flag that is
			// checked below.
			if( intent.getIntExtra(HttpManager.EXTRA_ORIGIN, 0) == mHttpReqOrigin )
				onHttpRequestReceived();
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		mApkUrl = getIntent().getStringExtra(EXTRA_APKURL);
		mApkName = getIntent().getStringExtra(EXTRA_APKNAME);

		PackageManager pm = getPackageManager();
		String versionName = "";
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
			mVersionCode = pi.versionCode;
		} catch ( PackageManager.NameNotFoundException e ) {
			Log.d("AppUpdateActivity", "onCreate: "+e.getMessage());
		}
		((TextView)findViewById(R.id.UpAppApplicationName)).setText(getString(R.string.UpAppTextAppName,
				pm.getApplicationLabel(getApplicationInfo()), versionName, mVersionCode));
		mButton = (Button)findViewById(R.id.UpAppActionButton);
		mButton.setOnClickListener(this);

		IntentFilter filter = new IntentFilter(HttpManager.INTENT_REQUESTOK);
		filter.addAction(HttpManager.INTENT_REQUESTKO);
		registerReceiver(mBroadRecv, filter);
		mHttpMan.setContext(this);
		// The origin is set before the first sendRequest, so its reply passes the receiver's
		// filter.
		mHttpReqOrigin = mHttpMan.uniqueRequestOriginator();
		mHttpMan.startThread();
		sendRequest(".json", 0, REQTYP_VERSION);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadRecv);
		mHttpMan.stopThread();
		super.onDestroy();
	}

	public void onClick( View v ) {
		switch( mState ) {
		case STATE_UPDATE:
			// Method 2 is HttpdRequest's download method; the JSON check uses 0, a GET.
			sendRequest(".apk", 2, REQTYP_APK);
			break;
		case STATE_NOUPDATE:
			finish();
			break;
		default:
			sendRequest(".json", 0, REQTYP_VERSION);
			break;
		}
	}

	private void sendRequest( String ext, int method, int type ) {
		HttpdRequest req = new HttpdRequest(mApkUrl + mApkName + ext, method);
		req.setOriginData(mHttpReqOrigin, type, 0);
		// Disabled until a reply arrives, so one click queues at most one request.
		mButton.setEnabled(false);
		mHttpMan.appendHiRequest(req);
	}

	private void onHttpRequestReceived() {
		HttpdRequest req;
		while( (req = mHttpMan.popMyFirstProcessedRequest(mHttpReqOrigin)) != null ) {
			// Re-enabled for every reply, whether it succeeded or not.
			mButton.setEnabled(true);
			boolean ok = !req.getError();
			if( ok && req.getOriginType() == REQTYP_VERSION ) {
				JSONObject json = req.getJson();
				// An error reply can be valid JSON without versionCode, so it counts as a failure
				// and returns to STATE_CHECK.
				ok = json != null && json.has("versionCode"); // an error reply has none
				if( ok ) {
					Log.d("AppUpdateActivity", "onHttpRequestReceived: server version "+json.optInt("versionCode")+" installed "+mVersionCode);
					// Only a strictly greater code offers the update: with 12 installed, a server
					// code of 13 gives STATE_UPDATE and 12 gives STATE_NOUPDATE.
					mState = json.optInt("versionCode") > mVersionCode ? STATE_UPDATE : STATE_NOUPDATE;
					mButton.setText(mState == STATE_UPDATE ? R.string.UpAppActionButtonUpdate : R.string.UpAppActionButtonNoup);
				}
			}
			else if( ok && req.getOriginType() == REQTYP_APK )
				ok = installApk(req);
			if( !ok ) {
				// check again on the next click
				mState = STATE_CHECK;
				mButton.setText(R.string.UpAppActionButton);
			}
		}
	}

	/**
	 * Writes the downloaded apk into a file and starts the package installer on it
	 */
	private boolean installApk( HttpdRequest req ) {
		// Written to the app's external files directory as name + ".apk"; the installer reads this
		// file through a file Uri.
		File file = new File(getExternalFilesDir(null), mApkName + ".apk");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// HttpdRequest buffered the entity in memory, so writing it here reads no more
				// from the network.
				req.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		} catch ( IOException e ) {
			Log.d("AppUpdateActivity", "installApk: "+e.getMessage());
			return false;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(i);
		// The screen closes once the installer is started; returning true leaves the state
		// unchanged.
		finish();
		return true;
	}
}
