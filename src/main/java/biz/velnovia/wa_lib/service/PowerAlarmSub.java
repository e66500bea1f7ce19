/*
 * Holds a partial wake lock only while both the tracking-enabled and the tracking-awake
 * preferences are true. onCreate creates the lock and registers a preference listener, and each
 * change to either key re-runs updateWakeLock; onDestroy unregisters the listener and releases the
 * lock.
 */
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
			// Other keys are ignored; both key names come from the service's string resources.
			if(mServ.getString(R.string.PrefsTrackingEnabledKey).equals(key) || mServ.getString(R.string.PrefsTrackingAwakeKey).equals(key))
				updateWakeLock();
		}
	};

	@Override
	public void onCreate(WalkingAboutServ serv, SharedPreferences prefs){
		super.onCreate(serv, prefs);
		PowerManager pm = (PowerManager)serv.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WalkingAbout:PowerAlarm");
		// Without reference counting, one release undoes any number of acquires, so updateWakeLock
		// can run repeatedly in any state.
		mWakeLock.setReferenceCounted(false);
		mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
		updateWakeLock();
	}

	@Override
	public void onDestroy(){
		mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
		mWakeLock.release();
		Log.d("PowerAlarmSub", "onDestroy: wake lock released");
	}

	private void updateWakeLock(){
		boolean awake = mPrefs.getBoolean(mServ.getString(R.string.PrefsTrackingEnabledKey), false)
				&& mPrefs.getBoolean(mServ.getString(R.string.PrefsTrackingAwakeKey), false);
		// lock non a conteggio: acquire/release ripetibili
		if(awake)
			mWakeLock.acquire();
		else
			mWakeLock.release();
		Log.d("PowerAlarmSub", "updateWakeLock: held:" + mWakeLock.isHeld());
	}
}
