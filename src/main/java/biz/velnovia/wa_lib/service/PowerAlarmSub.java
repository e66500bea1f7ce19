package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import biz.velnovia.walkingaboutlib.R;

/**
 * PowerAlarm: tiene sveglio il dispositivo (PARTIAL_WAKE_LOCK) mentre il tracking e' abilitato
 * e la preferenza "awake" e' attiva, seguendo le modifiche delle preferenze.
 */
public class PowerAlarmSub extends ServiceSubSystem {
	private PowerManager.WakeLock mWakeLock = null;

	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		public void onSharedPreferenceChanged(SharedPreferences sp, String key){
			if(key != null && (key.equals(mServ.getString(R.string.PrefsTrackingEnabledKey)) || key.equals(mServ.getString(R.string.PrefsTrackingAwakeKey))))
				updateWakeLock();
		}
	};

	@Override
	public void onCreate(WalkingAboutServ serv, SharedPreferences prefs){
		super.onCreate(serv, prefs);
		PowerManager pm = (PowerManager)serv.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WalkingAbout:PowerAlarm");
		mWakeLock.setReferenceCounted(false);
		mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
		updateWakeLock();
	}

	@Override
	public void onDestroy(){
		mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
		if(mWakeLock.isHeld())
			mWakeLock.release();
		Log.d("PowerAlarmSub", "onDestroy: wake lock released");
	}

	private void updateWakeLock(){
		boolean awake = mPrefs.getBoolean(mServ.getString(R.string.PrefsTrackingEnabledKey), false)
				&& mPrefs.getBoolean(mServ.getString(R.string.PrefsTrackingAwakeKey), false);
		if(awake && !mWakeLock.isHeld())
			mWakeLock.acquire();
		else if(!awake && mWakeLock.isHeld())
			mWakeLock.release();
		Log.d("PowerAlarmSub", "updateWakeLock: held:" + mWakeLock.isHeld());
	}
}
