package biz.velnovia.wa_lib.service;

import android.content.SharedPreferences;

/**
 * Sottosistema del servizio: creato in WalkingAboutServ.onCreate con le preferenze di default,
 * distrutto in onDestroy (in ordine inverso).
 */
public abstract class ServiceSubSystem {
	protected WalkingAboutServ mServ = null;
	protected SharedPreferences mPrefs = null;

	public void onCreate(WalkingAboutServ serv, SharedPreferences prefs){
		mServ = serv;
		mPrefs = prefs;
	}

	public abstract void onDestroy();
}
