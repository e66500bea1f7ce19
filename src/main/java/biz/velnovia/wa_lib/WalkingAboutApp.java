package biz.velnovia.wa_lib;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

/**
 * The application starts the service, which then runs (sticky) until the Exit menu stops it;
 * the activities bind to it.
 */
public class WalkingAboutApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WalkingAboutApp", "onCreate: starting WalkingAboutServ");
		startService(new Intent(this, WalkingAboutServ.class));
	}
}
