package biz.velnovia.wa_lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import com.velnovia.wa.municipioxvii.AppContestActivity;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Host wiring for the tests: the service bound as Android would, GPS fixes, waits on the server replacement. */
public abstract class AppHarness {
	public static final double LAT = 41.907, LNG = 12.458; // centre of the seed data

	protected Application mApp;
	protected ServiceController<WalkingAboutServ> mServCtl;
	protected WalkingAboutServ mServ;
	protected ActivityController<AppContestActivity> mActCtl;
	protected AppContestActivity mAct;
	private long mFixNanos = 0;

	@Before
	public void startService() throws Exception {
		for (int i = 0; i < 200; i++) { // the build starts the server replacement at the same time
			try (Socket s = new Socket("127.0.0.1", 80)) { break; } catch (Exception e) { Thread.sleep(100); }
		}
		mApp = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager)mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mServCtl = Robolectric.buildService(WalkingAboutServ.class).create();
		mServ = mServCtl.get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, WalkingAboutServ.class), mServ.onBind(null));
	}

	@After
	public void stopService() {
		mServCtl.destroy();
	}

	protected AppContestActivity launch() {
		mActCtl = Robolectric.buildActivity(AppContestActivity.class).setup();
		mAct = mActCtl.get();
		idle();
		return mAct;
	}

	/** Logs in through the home page's login dialog, as a user does, and waits for the user's groups. */
	protected void login(String user, String pass) {
		mAct.findViewById(R.id.PreLoginOldUser).performClick();
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(R.id.DlgLoginUsername)).setText(user);
		((EditText)d.findViewById(R.id.DlgLoginPassword)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("login", () -> mServ.getConnectionServ().isLoggedIn() && mServ.getGroups().size() > 0);
	}

	protected void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(mFixNanos += 61000000000L); // each after the service's minimum time (60 s)
		shadowOf((LocationManager)mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive from the worker thread). */
	protected static void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
	}
}
