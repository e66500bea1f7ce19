package biz.velnovia.wa_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.walkingaboutlib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppHarness {
	@Before @Override
	public void startService() throws Exception {
		// minimum time between tracking points: 1 s, read by the service's onCreate
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(str(R.string.PrefsTrackingMinTimeKey), "1").commit();
		super.startService();
	}

	private long mLastFix = 0;

	/** As a GPS does: fixes come at the service's min time (1 s here), as the service's tracking check reads the clock. */
	@Override
	protected void fix(double lat, double lng) {
		try { Thread.sleep(Math.max(0, mLastFix + 1050 - System.currentTimeMillis())); } catch (InterruptedException e) { }
		mLastFix = System.currentTimeMillis();
		super.fix(lat, lng);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void notif(int icon, int text) {
		Notification n = shadowOf((NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(icon, n.icon);
		assertEquals(str(text), shadowOf(n).getContentText().toString());
	}

	private void autoPoi(int id, String name) {
		assertEquals("Poi automatico raggiunto: " + name, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		Intent i = shadowOf(mApp).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("E_POIID", 0));
	}

	@Test
	public void walkRaisesAutoPoisOnceAndResortsList() {
		notif(R.drawable.icona_wa_3, R.string.ServNotifStatusOffline);
		fix(LAT, LNG);
		notif(R.drawable.icona_wa_2, R.string.ServNotifStatusOnline);
		mServ.getConnectionServ().execLoginReq("mario.rossi@example.org", "mario");
		waitUntil("POIs", () -> mServ.getPois().size() > 0);
		notif(R.drawable.icona_wa_1, R.string.ServNotifStatusOperative);
		// the automatic POIs arrive after the first fix: the next fix finds one at 149 m
		waitUntil("auto POI", () -> { fix(LAT, LNG); return shadowOf(mApp).peekNextStartedActivity() != null; });
		autoPoi(101, "Fontanella di Piazza del Risorgimento");
		assertNotEquals(105, mServ.getPois().get(0).getId());
		fix(41.9163, 12.4627);
		autoPoi(105, "Piazza Mazzini");
		assertEquals(105, mServ.getPois().get(0).getId());
		fix(41.9163, 12.4627);
		fix(LAT, LNG);
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void httpQueueRestartsNumbersAndFilesErrors() throws Exception {
		HttpManager http = mServ.getHttpMan();
		http.setIsEnabled(false);
		int first = http.appendHiRequest(new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filtri", null, null)));
		int unknown = http.appendHiRequest(new HttpdRequest(ConnectionServ.requestUrl("geopoi", "poi", null, "d1=999")));
		Thread.sleep(300); // the worker waits, disabled
		http.setIsEnabled(true);
		HttpdRequest[] got = new HttpdRequest[2];
		waitUntil("the first reply", () -> (got[0] = http.popProcessedRequest(first)) != null);
		assertEquals(unknown + 1, http.appendLoRequest(new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filtri", null, null))));
		waitUntil("the 404", () -> (got[1] = http.popProcessedRequest(unknown)) != null);
		assertTrue(got[1].getError());
		assertTrue(got[0].getJson().has("filters"));
	}

	@Test
	public void trackingFollowsPreferencesScreen() throws Exception {
		HttpManager http = mServ.getHttpMan();
		int org = http.uniqueRequestOriginator();
		String user = "track" + System.nanoTime() + "@example.org";
		mServ.requestRegisterUser(user, "pw", org);
		waitUntil("register", () -> http.popMyFirstProcessedRequest(org) != null);
		mServ.getConnectionServ().execLoginReq(user, "pw");
		waitUntil("login", () -> mServ.getConnectionServ().isLoggedIn());
		List<ShadowMediaPlayer> beeps = new ArrayList<>();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/" + R.raw.beep), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((mp, s) -> beeps.add(s));

		WaPreferences p = Robolectric.setupActivity(WaPreferences.class);
		for (String k : ("NetworkLogin NetworkPassword SearchDistance TrackingEnabled TrackingMinTime TrackingMinDist TrackingSatellite"
				+ " TrackingAwake TrackingEmail TrackingBeep TtsEventEnabled AutoPoiEnabled AutoPoiSearchDist AutoPoiAlarmDist").split(" "))
			assertNotNull(k, p.findPreference(str(R.string.class.getField("Prefs" + k + "Key").getInt(null))));
		CheckBoxPreference tracking = (CheckBoxPreference)p.findPreference(str(R.string.PrefsTrackingEnabledKey));
		((CheckBoxPreference)p.findPreference(str(R.string.PrefsTrackingBeepKey))).setChecked(true);
		((CheckBoxPreference)p.findPreference(str(R.string.PrefsTrackingAwakeKey))).setChecked(true);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(lock.isHeld());
		tracking.setChecked(true);
		assertTrue(lock.isHeld());
		fix(LAT, LNG); // sent
		tracking.setChecked(false);
		assertFalse(lock.isHeld());
		fix(41.91, 12.46); // tracking off
		tracking.setChecked(true);
		fix(41.92, 12.47); // sent
		assertEquals(2, beeps.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(1).getState());

		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geolocalize", "tracking", null, null));
		req.setOrigin(org);
		http.appendHiRequest(req);
		HttpdRequest[] got = new HttpdRequest[1];
		waitUntil("track", () -> (got[0] = http.popMyFirstProcessedRequest(org)) != null);
		JSONArray pts = got[0].getJson().getJSONArray("points");
		assertEquals(2, pts.length());
		assertEquals(LAT, pts.getJSONObject(0).getDouble("lat"), 1e-6);
		assertEquals(41.92, pts.getJSONObject(1).getDouble("lat"), 1e-6);
	}
}
