/*
 * Drives the friends and mails pages end to end against the local server replacement, checking
 * what list rows show, what the row choice dialogs start and what reaches the other side. The
 * nested Client acts as a second user over plain HTTP, keeping the session cookie from its first
 * reply, so the tests can read, send and delete mails on the server directly. The helpers work
 * together: page flips through the page dialog, choose clicks a row and then an item of the
 * choices dialog it opens, and send fills and confirms the mail editor. later advances the main
 * looper's clock, so timed work such as the flip animation and the activity's sync timer runs
 * inside the test.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.View;
import android.widget.*;

import biz.velnovia.wa_lib.friends.FriendsList;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapView;

import java.net.*;
import java.time.Duration;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
// the activity's timer reads System.currentTimeMillis(): instrumented, it follows the looper's clock as on a device
@Config(instrumentedPackages = "biz.velnovia.wa_lib.WalkingAboutActivity")
public class FriendsMailsTest extends AppHarness {
	/** The server seen by another user: a client of the test's own. */
	static class Client {
		/**
		 * Session cookie: null until the first reply, which is the login made by the constructor;
		 * every later request sends it back.
		 */
		String mCookie;
		/**
		 * The password is the user name cut at its first dot, so "luca.bianchi" logs in with
		 * "luca".
		 */
		Client(String user) { get("api/user/login?user=" + user + "@example.org&pass=" + user.replaceAll("\\..*", "")); }
		/**
		 * Any failure, including an HTTP error status (getInputStream throws on it) or a reply
		 * that is not JSON, becomes an unchecked RuntimeException that fails the test at that
		 * point.
		 */
		JSONObject get(String path) {
			try {
				HttpURLConnection c = (HttpURLConnection)new URL("http://www.appsite.example/" + path).openConnection();
				if (mCookie != null) c.setRequestProperty("Cookie", mCookie);
				JSONObject j = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
				// Only the first reply's cookie is kept, and only its name=value part before the
				// first semicolon.
				if (mCookie == null) mCookie = c.getHeaderField("Set-Cookie").split(";")[0];
				return j;
			} catch (Exception e) { throw new RuntimeException(e); }
		}
		/**
		 * Scans the inbox page the server returns for an exact subject match and returns the first
		 * hit; the tests build unique subjects from System.nanoTime, so a match is their own mail.
		 */
		JSONObject mail(String subject) { // in the inbox, else null
			JSONArray a = get("index.php?m=email&p=lista&d1=0").optJSONArray("mails");
			for (int i = 0; i < a.length(); i++)
				if (a.optJSONObject(i).optString("oggetto").equals(subject)) return a.optJSONObject(i);
			return null;
		}
		/**
		 * Looks the mail up by subject and deletes it by its id, so the subject must still be in
		 * the inbox.
		 */
		void delete(String subject) { get("index.php?m=email&p=elimina&d1=" + mail(subject).optInt("id")); }
	}

	/**
	 * Opens the page dialog from the current page label and clicks the page's button; the
	 * one-second wait lets the flipper's animation, which DeviceShadows leaves to the framework,
	 * end before the page is read.
	 */
	private void page(int button) {
		mAct.findViewById(R.id.MainCurrentPage).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		later(1); // the flip animation ends
	}

	/**
	 * Runs everything posted to the main looper within the next s seconds of its clock, such as
	 * the activity's timer.
	 */
	private static void later(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }

	/** Clicks a list row, then an item of the choices dialog it opens. */
	private static void choose(ListView lv, int row, int item) {
		// With a null view and id 0, the list's item click listener works from the row position
		// alone.
		lv.performItemClick(null, row, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Joins the views' texts with "|"; substring(1) drops the leading bar, so at least one id must
	 * be given.
	 */
	private static String text(View v, int... ids) {
		String s = "";
		for (int id : ids) s += "|" + ((TextView)v.findViewById(id)).getText();
		return s.substring(1);
	}

	/**
	 * Builds a fresh row view from the adapter, so rows can be read without a layout pass.
	 */
	private static String row(ListView lv, int i) {
		return text(lv.getAdapter().getView(i, null, lv), R.id.PoiItemText1, R.id.PoiItemText2);
	}

	/** Fills the mail editor (to Luca) and sends. */
	private static void send(String subject) {
		// The editor is the latest dialog, opened by the write or reply choice; the recipient line
		// is checked before sending.
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		((TextView)d.findViewById(R.id.DlgMailWriteSubject)).setText(subject);
		((TextView)d.findViewById(R.id.DlgMailWriteText)).setText("Ciao");
		assertEquals("Luca Bianchi", text(d.getWindow().getDecorView(), R.id.DlgMailWriteTo));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static ShadowTextToSpeech tts() { return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); }

	@Test
	public void friendsPage_distancesIconsChoicesAndSync() {
		launch();
		fix(LAT, LNG);
		login("mario.rossi@example.org", "mario");
		FriendsList fl = mServ.getFriends();
		waitUntil("friends and Luca's icon", () -> fl.findById(4) != null && fl.findById(4).hasIcon());
		fl.remove(fl.findById(5)); // a partial reply naming a friend not held: the full list again
		later(61);
		waitUntil("full list", () -> fl.findById(5) != null);

		page(R.id.Page3SelectDialog);
		ListView lv = mAct.findViewById(R.id.MainFriendsList);
		// The distance is taken from the fix at LAT, LNG: the friend's seed latitude 41.9097 is
		// 0.0027 degrees further north, about 300 m.
		assertEquals("Luca Bianchi|In linea - 300 m", row(lv, 0));
		ImageView icon = lv.getAdapter().getView(0, null, lv).findViewById(R.id.PoiItemIcon);
		assertEquals(48, ((BitmapDrawable)icon.getDrawable()).getBitmap().getWidth()); // fetched, 48x48
		// The pattern allows no dash after the name, so the row has no " - distance" part.
		assertTrue(row(lv, 1).matches("Anna Verdi\\|[^-]*")); // no position, no distance
		mAct.findViewById(R.id.MainHeadTtsControl).performClick();
		assertTrue(tts().getSpokenTextList().contains("Luca Bianchi è in linea a 300 metri"));

		choose(lv, 1, 2); // drive to Anna
		assertEquals(mAct.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
		choose(lv, 0, 2);
		assertEquals("google.navigation:q=41.9097,12.458", shadowOf(mAct).getNextStartedActivity().getDataString());
		choose(lv, 0, 1); // show on map
		// Map centre latitude in microdegrees, with a tolerance of 1.
		assertEquals(41909700, ((MapView)mAct.findViewById(R.id.MainMapView)).getMapCenter().getLatitudeE6(), 1);
		// A unique subject, so the mail is found among others in the shared inbox.
		String subject = "fmt" + System.nanoTime();
		choose(lv, 0, 0);
		send(subject);
		Client luca = new Client("luca.bianchi");
		waitUntil("the mail in Luca's inbox", () -> luca.mail(subject) != null);
		luca.delete(subject);

		// the timer's partial sync takes Luca's new position (then he goes back to the seed one)
		Object held = fl.findById(4);
		// The finally puts the friend back at the seed position, so the 300 m of the first check
		// holds in later runs even if this part fails.
		try {
			// 41.9088 is 0.0018 degrees north of the fix, about 200 m.
			luca.get("index.php?m=geolocalize&p=ftracking&lat=41.9088&lng=12.458");
			later(61);
			waitUntil("partial sync", () -> row(lv, 0).endsWith(" 200 m"));
			// The partial sync must update the held FriendsList entry in place, not replace it.
			assertSame(held, fl.findById(4));
		} finally {
			luca.get("index.php?m=geolocalize&p=ftracking&lat=41.9097&lng=12.458");
		}
	}

	@Test
	public void mailsPage_readReplySpeakDelete() {
		Client luca = new Client("luca.bianchi");
		String subject = "fmt" + System.nanoTime(), spoken = "Messaggio da Luca Bianchi, oggetto: " + subject + ".";
		// Sent through the server before the app starts, so the mail is already in the inbox when
		// the page loads.
		luca.get("index.php?m=email&p=invia&d1=3&oggetto=" + subject + "&testo=Buongiorno");
		launch();
		login("mario.rossi@example.org", "mario");
		page(R.id.Page4SelectDialog);
		ListView lv = mAct.findViewById(R.id.MainMailsList);
		waitUntil("the inbox", () -> lv.getCount() > 0 && row(lv, 0).equals("Luca Bianchi|" + subject)); // newest first
		choose(lv, 0, 1); // reply, closed unsent: the read dialog is made after the editor
		ShadowDialog.getLatestDialog().dismiss();
		choose(lv, 0, 0); // read
		assertEquals("Luca Bianchi|" + subject + "|Buongiorno", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				R.id.DlgMailReadFrom, R.id.DlgMailReadSubject, R.id.DlgMailReadContent));
		Client mario = new Client("mario.rossi");
		// Checked through the logged-in user's own client: opening the mail in the app must mark
		// it read on the server.
		waitUntil("read on the server", () -> mario.mail(subject).optBoolean("letto"));

		choose(lv, 0, 1); // reply
		send("Re-" + subject);
		waitUntil("the reply in Luca's inbox", () -> luca.mail("Re-" + subject) != null);
		luca.delete("Re-" + subject);

		choose(lv, 0, 3); // speak
		// Item 3 speaks sender, subject and body.
		assertEquals(spoken + " Buongiorno", tts().getLastSpokenText());
		// The page's TTS control reads the list, which speaks sender and subject only.
		mAct.findViewById(R.id.MainHeadTtsControl).performClick();
		assertTrue(tts().getSpokenTextList().contains(spoken));

		// The row leaves the list at once; the deletion on the server is waited for separately.
		int n = lv.getCount();
		choose(lv, 0, 2); // delete
		assertEquals(n - 1, lv.getCount());
		waitUntil("deleted on the server", () -> mario.mail(subject) == null);
	}
}
