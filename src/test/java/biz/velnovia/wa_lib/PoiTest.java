/*
 * End-to-end tests of the POI page, run on the host against the local server replacement: each
 * test launches the contest activity, logs in through the dialog, feeds GPS fixes, then drives
 * buttons, dialogs and lists as a user would. Server replies arrive on a worker thread, so checks
 * on the search go through expect, which keeps running the main looper until the service's POI
 * ids, joined in list order, match the wanted string. The order counts, because the service sorts
 * the list by distance from the last fix.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.walkingaboutlib.R;

import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PoiTest extends AppHarness {
	static final String ALL = "101,102,106,103,104,105,108"; // my groups 128, 129, 131 within 5 km of the centre

	/**
	 * Shared opening: the fix comes before the login, so the first search after login already has
	 * a position and returns every POI in range.
	 */
	private void start() {
		launch();
		fix(LAT, LNG);
		login("mario.rossi@example.org", "mario");
		expect(ALL);
	}

	private String ids() {
		return mServ.getPois().stream().map(p -> "" + p.getId()).collect(Collectors.joining(","));
	}

	private void expect(String want) {
		waitUntil(want, () -> want.equals(ids()));
	}

	private String text(int id) {
		return ((TextView)mAct.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		mAct.findViewById(id).performClick();
		idle();
	}

	/** Clicks item i of the latest dialog, returns the dialog shown then. */
	private AlertDialog pick(int i) {
		// Idling after the click lets the handler run; the latest dialog is returned because the
		// click may open a new one.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog walking(int i) {
		click(R.id.MainWalkingButt);
		return pick(i);
	}

	/** POI choice 'which' for Musei Vaticani, second in the list. */
	private void choice(int which) {
		// Row position 1 opens the choice dialog for that POI.
		list().performItemClick(null, 1, 1);
		pick(which);
	}

	private ListView list() {
		return mAct.findViewById(R.id.MainPoisListView);
	}

	private String row(int i) {
		// A null convertView makes bindRow inflate a new row, so the text is read straight from
		// the adapter and not from views on screen.
		return ((TextView)list().getAdapter().getView(i, null, list()).findViewById(R.id.PoiItemText2)).getText().toString();
	}

	@Test
	public void headerSearchesByDistanceAndText() {
		launch();
		login("mario.rossi@example.org", "mario");
		ShadowToast.reset();
		click(R.id.MainUpdateSearch);
		// Without any fix the search is refused with a toast and no request.
		assertEquals(mAct.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
		fix(LAT, LNG);
		click(R.id.MainUpdateSearch);
		expect(ALL);
		// Under 1000 m the distance is rounded to whole metres, as in "149 m".
		assertEquals("Dist: 149 m Acqua potabile fresca", row(0));
		Spinner sp = mAct.findViewById(R.id.MainDistanceSearch);
		assertEquals("5 km", sp.getSelectedItem());
		// The new distance starts a search by itself, with no click; expect idles until its reply
		// lands.
		sp.setSelection(0);
		expect("101,102,106");
		((EditText)mAct.findViewById(R.id.MainTextSearch)).setText("VATICAN");
		click(R.id.MainUpdateSearch);
		expect("102");
	}

	@Test
	public void choicesWhatIsThisAndListReading() {
		start();
		click(R.id.MainHeadWhatIsThis); // pointing north (azimuth 0): Foro Italico, bearing -5
		assertEquals(108, ((PoiAdapter)list().getAdapter()).getSelectedPoi().getId());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("Foro Italico", tts.getLastSpokenText());
		click(R.id.MainHeadTtsControl);
		// One announcement for What is this, then one for each of the seven POIs: 1 + 7 = 8,
		// ending on 108.
		assertEquals(8, tts.getSpokenTextList().size());
		// 3 km gives 30 tenths, with no tenth left over and not 10, so the words read "3
		// chilometri".
		assertEquals("Foro Italico a 3 chilometri", tts.getLastSpokenText());

		choice(0);
		Intent i = shadowOf(mApp).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(102, i.getIntExtra("E_POIID", 0));
		choice(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the activity's timer
		// A negative turn is to the left, hence the left arrow.
		assertEquals("Angle: -97°", text(R.id.MainGetDirAngle));
		assertEquals(mAct.getDrawable(R.drawable.arrow_left).getConstantState(),
				((ImageButton)mAct.findViewById(R.id.MainGetDirCompass)).getDrawable().getConstantState());
		choice(3);
		assertEquals("google.navigation:q=41.9066,12.4537", shadowOf(mApp).getNextStartedActivity().getDataString());
		choice(4);
		assertEquals("Musei Vaticani a 360 metri. Ingresso dei musei in viale Vaticano", tts.getLastSpokenText());
	}

	@Test
	public void mapMarkerTapShowsPopupWithImage() {
		start();
		click(R.id.MainCurrentPage);
		ShadowDialog.getLatestDialog().findViewById(R.id.Page2SelectDialog).performClick();
		choice(1); // show on map
		MapView map = mAct.findViewById(R.id.MainMapView);
		// The map centre is in microdegrees: 41.9066 * 1e6 = 41906600, the POI's latitude.
		assertEquals(41906600, map.getMapCenter().getLatitudeE6());
		// The map is centred on the POI, so a tap at the middle of the view lands on its marker.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		assertEquals("Musei Vaticani Dist:360 m Ingresso dei musei in viale Vaticano", text(R.id.MainMapDettText));
		ImageButton ib = mAct.findViewById(R.id.MainMapDettIcon);
		// The main image is downloaded on the worker thread, so the test waits for the fitted
		// bitmap.
		waitUntil("main image", () -> ib.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable)ib.getDrawable()).getBitmap().getWidth() == 96);
		assertEquals(72, ((BitmapDrawable)ib.getDrawable()).getBitmap().getHeight()); // 640x480 fitted in 96x96
		click(R.id.MainMapDettIcon);
		assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		shadowOf(mAct).clickMenuItem(WalkingAboutActivity.MNU_SATELLITE);
		assertTrue(map.isSatellite());
		walking(4); // my location
		// My location centres on the fix: 41.907 * 1e6 = 41907000.
		assertEquals(41907000, map.getMapCenter().getLatitudeE6());
	}

	@Test
	public void filterThresholdScaledByTheFilterSum() {
		start();
		SeekBar sb = mAct.findViewById(R.id.MainHeadFilterTresh);
		sb.setProgress(5);
		AlertDialog d = walking(2);
		assertEquals(mAct.getString(R.string.MainDisableFilter), d.getListView().getItemAtPosition(0));
		pick(1); // Arte, somma 10: level round(5 * 10 / 11) = 5
		expect("102,104");
		sb.setProgress(10); // level 9
		// Unlike the distance spinner, a seek bar change needs an explicit search.
		click(R.id.MainUpdateSearch);
		expect("102");
		walking(2);
		pick(0); // no filter: the seek bar counts for nothing
		expect(ALL);
	}

	@Test
	public void channelsSearchTheCheckedGroupsOnly() {
		start();
		AlertDialog d = walking(3); // Cultura, Turismo, Servizi: all checked
		assertEquals(3, d.getListView().getCount());
		pick(0);
		// Unchecking Cultura and confirming drops 102 and 104 from the results.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		expect("101,106,103,105,108");
		d = walking(3);
		pick(1);
		pick(2);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		expect("101,102,107,106,103,104,105,108"); // none checked: every group, 600 too
	}

	@Test
	public void listResortedAsYouMoveKeepsTheSelection() {
		start();
		click(R.id.MainHeadWhatIsThis); // selects Foro Italico
		fix(41.92, 12.45);
		// The list is re-sorted on the fix alone, with no server reply, so no wait is needed.
		assertEquals("105,103,102,108,101,106,104", ids());
		// From 1000 m on the distance is written in km with one decimal and a dot.
		assertTrue(row(0), row(0).startsWith("Dist: 1.1 km "));
		assertEquals(108, ((PoiAdapter)list().getAdapter()).getSelectedPoi().getId());
	}
}
