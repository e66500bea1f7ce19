/*
 * Creates a POI through NewPoiActivity the way a user does, then reads it back from the server,
 * and checks the vocal note mailed from the walking menu. The form is sent four times: with no
 * group, with no location, with the network unreachable, each refused with its own toast, and
 * finally for real. MediaStub acts as the media store, so the photo's output URI and the recorded
 * note map to files on disk that the app uploads. The stored POI and its media are then fetched by
 * plain HTTP from the server's search and media pages, through URLs built by the app's own
 * ConnectionServ.requestUrl.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.walkingaboutlib.R;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** A new POI with photo and voice note, its refusals; the vocal note. */
@RunWith(RobolectricTestRunner.class)
public class NewPoiTest extends AppHarness {
	/**
	 * Also used as the fix, so the stored POI must carry exactly these coordinates.
	 */
	private static final double PLAT = 45.4642, PLNG = 9.19; // far from the seed POIs and others' searches

	@Test
	public void newPoiIsStoredWithPhotoAndNote() throws Exception {
		start();
		// Registers MediaStub under the media store authority, so the app's scan and query calls
		// reach it.
		Robolectric.buildContentProvider(MediaStub.class).create(MediaStore.AUTHORITY);
		// Item 0 of the walking menu starts the new-POI form.
		Intent np = walkingMenu(0);
		assertEquals(NewPoiActivity.class.getName(), np.getComponent().getClassName());
		ActivityController<NewPoiActivity> c = Robolectric.buildActivity(NewPoiActivity.class, np).setup();
		NewPoiActivity a = c.get();
		idle();
		EditText title = a.findViewById(R.id.NewPoiTitle);
		// The title is prefilled with a date and a time: ten digits or dashes, a space, then eight
		// digits or colons.
		assertTrue(title.getText().toString().matches("[-\\d]{10} [:\\d]{8}"));
		Spinner sp = a.findViewById(R.id.NewPoiGroup);
		assertEquals(2, sp.getCount()); // the prompt, then Cultura, Mario's only group as editor
		assertEquals("Cultura", sp.getItemAtPosition(1));
		// The spinner is still on the prompt, so the send is refused for the missing group.
		send(a, R.string.ErrorNoGroupSelected);
		sp.setSelection(1);
		// DeviceShadows tells the listener at the next layout, so the looper runs before sending.
		idle();
		// No fix yet, so the send is refused for the missing location.
		send(a, R.string.ErrorNoLocation);
		String name = "Nuovo" + System.nanoTime();
		title.setText(name);
		((EditText)a.findViewById(R.id.NewPoiShortText)).setText("brevità");
		((EditText)a.findViewById(R.id.NewPoiLongText)).setText("lunga");
		// the camera writes the file of its output URI; the recorder answers a media store URI
		a.findViewById(R.id.NewPoiAttachPahoto).performClick();
		Intent cam = shadowOf(a).getNextStartedActivity();
		// The output URI must come from MediaStub.add: its last segment indexes the path the photo
		// is written to.
		File photo = new File(MediaStub.path(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		Files.writeString(photo.toPath(), "foto");
		c.pause(); // the camera covers the screen; back, the service is bound again and the form kept
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		c.resume();
		idle();
		a.findViewById(R.id.NewPoiAttachNote).performClick();
		Intent rec = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.getAction());
		File note = new File(photo.getParent(), "nota.3gp");
		Files.writeString(note.toPath(), "nota");
		// The recorder answers a media store URI, which the app resolves to the file through
		// MediaStub.query.
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(MediaStub.add(note.getPath())));
		fix(PLAT, PLNG);
		// the network fails (the app's client goes through a proxy port nothing listens on), then is back
		ServerSocket port = new ServerSocket(0);
		port.close();
		// The app's HTTP client is reached by reflection through the service's HttpMan field
		// mClient; a default proxy on that dead port makes its requests fail to connect.
		HttpParams hp = ReflectionHelpers.<DefaultHttpClient>getField(mServ.getHttpMan(), "mClient").getParams();
		hp.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", port.getLocalPort()));
		// The failed upload is refused with the invalid reply toast and the form stays open with
		// its data.
		send(a, R.string.ErrorInvalidReply);
		assertFalse(a.isFinishing());
		// Without the proxy, requests go direct again; the next send finishes the activity once
		// the POI is stored.
		hp.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		a.findViewById(R.id.NewPoiSendPoi).performClick();
		waitUntil("the POI sent", a::isFinishing);

		// Searches by the unique name at the test coordinates and takes the first hit.
		JSONObject p = get("fricerca", "lat=" + PLAT + "&lng=" + PLNG + "&dist=0&txt=" + name).getJSONArray("pois").getJSONObject(0);
		// 128 is the group of Cultura, the spinner item chosen above.
		assertEquals(List.of(name, "brevità", "lunga", 128, PLAT, PLNG), List.of(p.get("nome"), p.get("descrizione"),
				p.get("descrizione2"), p.get("gruppo"), p.get("latitudine"), p.get("longitudine")));
		JSONArray media = get("poimedia", "d1=" + p.get("poiId")).getJSONObject("module").getJSONArray("media");
		List<String> got = new ArrayList<>();
		for (int i = 0; i < media.length(); i++)
			got.add(media.getJSONObject(i).get("nome") + "=" + read(media.getJSONObject(i).getString("url")));
		// Each media item as name and downloaded content; the photo is stored under the name
		// tmpPhoto.jpg.
		assertEquals(List.of("nota.3gp=nota", "tmpPhoto.jpg=foto"), got);
	}

	@Test
	public void vocalNoteMailsTheRecording() {
		start();
		fix(PLAT, PLNG);
		// With no destination address in the preferences, the menu item only shows a toast.
		walkingMenu(1);
		assertEquals(mAct.getString(R.string.MainNoMailDestMsg), ShadowToast.getTextOfLatestToast());
		// commit writes synchronously, so the next menu click reads the address.
		PreferenceManager.getDefaultSharedPreferences(mAct).edit().putString(mAct.getString(R.string.PrefsTrackingEmailKey), "dest@example.org").commit();
		Intent rec = walkingMenu(1);
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, rec.getAction());
		// Any media URI will do; the app only attaches it to the mail.
		Uri note = Uri.parse("content://media/external/audio/media/9");
		shadowOf(mAct).receiveResult(rec, Activity.RESULT_OK, new Intent().setData(note));
		Intent send = shadowOf(mAct).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // the chooser's
		assertEquals("dest@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nota vocale da Mario Rossi", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Nome utente: Mario Rossi") && text.contains("Latiudine: " + PLAT));
		assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).contains(note));
	}

	/** Host wiring: the device's media store; a scanned file gets a content URI, whose DATA column gives the file. */
	public static class MediaStub extends ContentProvider {
		static final List<String> sFiles = new ArrayList<>();
		static Uri add(String path) {
			sFiles.add(path);
			return Uri.parse("content://media/external/file/" + (sFiles.size() - 1));
		}
		static String path(Uri u) {
			return sFiles.get(Integer.parseInt(u.getLastPathSegment()));
		}
		/**
		 * Whatever the method, the argument is recorded as a file and its new URI is returned
		 * under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { // scan_file
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return b;
		}
		/**
		 * One row holding the file path, under whatever projection the caller asks for.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { path(u) });
			return c;
		}
		/**
		 * The other operations are not needed and do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private void start() {
		launch();
		login("mario.rossi@example.org", "mario");
	}

	/** Sends the new POI, expecting the refusal shown as a toast. */
	private static void send(Activity a, int refusal) {
		String t = a.getString(refusal);
		// Reset first, so a toast from an earlier attempt cannot satisfy the wait.
		ShadowToast.reset();
		a.findViewById(R.id.NewPoiSendPoi).performClick();
		waitUntil(t, () -> ShadowToast.showedToast(t));
	}

	/** Returns the activity the walking menu's item starts, if any. */
	private Intent walkingMenu(int item) {
		mAct.findViewById(R.id.MainWalkingButt).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		// Null when the item starts no activity.
		return shadowOf(mAct).getNextStartedActivity();
	}

	private static String read(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	private static JSONObject get(String page, String extra) throws Exception {
		// Builds the URL with the app's own requestUrl for module geopoi and parses the reply as
		// JSON.
		return new JSONObject(read(ConnectionServ.requestUrl("geopoi", page, null, extra)));
	}
}
