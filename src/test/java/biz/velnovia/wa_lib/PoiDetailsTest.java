/*
 * Exercises PoiDetailsActivity in its two ways of opening. Opened from a POI's choices on the list
 * page, it shows the POI's pages, images, gallery, media and speech, and steps to the neighbouring
 * POIs of the service's list. Opened with only a POI id, it fetches that POI from the server and
 * has no neighbours. open builds the details activity from the intent and keeps it in mDet, which
 * text and image read; images and media arrive from worker threads, so the test waits for them
 * with waitUntil.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.walkingaboutlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest extends AppHarness {
	private PoiDetailsActivity mDet;

	private void open(Intent i) {
		assertEquals(PoiDetailsActivity.class.getName(), i.getComponent().getClassName());
		mDet = Robolectric.buildActivity(PoiDetailsActivity.class, i).setup().get();
		idle();
	}

	private String text(int id) {
		return ((TextView)mDet.findViewById(id)).getText().toString();
	}

	private Bitmap image(int id) {
		Drawable d = ((ImageView)mDet.findViewById(id)).getDrawable();
		// Null while nothing, or a drawable that is not a bitmap, is shown.
		return d instanceof BitmapDrawable ? ((BitmapDrawable)d).getBitmap() : null;
	}

	@Test
	public void fromPoiChoicesShowsPagesImagesMediaAndWalksTheList() {
		launch();
		fix(LAT, LNG);
		login("mario.rossi@example.org", "mario");
		PoiList pois = mServ.getPois();
		// the search of the user's groups (5 km) replaces the first one, which also held 110 (g128, 21 km)
		waitUntil("the POI list", () -> pois.findById(102) != null && pois.findById(110) == null);
		// The row is clicked at the POI's position in the service's list, which the list page is
		// expected to show in the same order.
		int pos = pois.indexOf(pois.findById(102));
		mAct.findViewById(R.id.MainCurrentPage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.Page2SelectDialog).performClick();
		ListView lv = mAct.findViewById(R.id.MainPoisListView);
		lv.performItemClick(null, pos, pos);
		// Item 0 of the row's choices starts the details activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		open(shadowOf(mApp).getNextStartedActivity());

		assertEquals("Generale", text(R.id.PoiShowCurrentPage));
		assertEquals("Musei Vaticani", text(R.id.PoiShowTitle));
		// to the next POI before the thumbnails arrive: they still go to their own POI
		mDet.findViewById(R.id.PoiShowMainNextPoi).performClick();
		// Next shows the POI at pos + 1 of the service's list.
		assertEquals(pois.get(pos + 1).getTitle(), text(R.id.PoiShowTitle));
		// The thumbnails land on the POI at pos even though another POI is shown.
		waitUntil("thumbnails", () -> pois.get(pos).getImageThumbnail(1) != null);
		mDet.findViewById(R.id.PoiShowMainPrevPoi).performClick();
		int w = mDet.getResources().getDisplayMetrics().widthPixels; // asked as wide as the screen, in place of the icon
		waitUntil("main image", () -> image(R.id.PoiShowMainImage).getWidth() == w);
		mDet.findViewById(R.id.PoiShowNextPage).performClick();
		assertEquals("Descrizione", text(R.id.PoiShowCurrentPage));
		assertTrue(text(R.id.PoiShowText).contains("Cappella Sistina"));
		assertTrue(text(R.id.PoiShowAttributes).contains("Orari: Lunedì-sabato 9:00-18:00"));
		assertTrue(text(R.id.PoiShowAttributes).contains("Biglietto: Intero 20 euro"));
		// gallery: thumbnails, then a thumbnail opens the full image (stored size)
		Gallery g = mDet.findViewById(R.id.PoiShowGallery);
		// Two images, so two thumbnails.
		assertEquals(2, g.getAdapter().getCount());
		assertNotNull(g.getAdapter().getItem(0));
		// The second thumbnail loads the full image at its stored width of 1024, not the screen's.
		g.performItemClick(null, 1, 1);
		waitUntil("full image", () -> image(R.id.PoiShowImageView) != null);
		assertEquals(1024, image(R.id.PoiShowImageView).getWidth());
		// media list, played in the page's video view
		ListView media = mDet.findViewById(R.id.PoiShowMediaContr);
		waitUntil("media", () -> media.getAdapter().getCount() == 1);
		// The one media item, listed by its name.
		assertEquals("nota.3gp", media.getAdapter().getItem(0));
		media.performItemClick(null, 0, 0);
		ShadowVideoView video = shadowOf((VideoView)mDet.findViewById(R.id.PoiShowVideoView));
		// The video view is given the media's URL and started.
		assertEquals("http://www.appsite.example/media.php?id=7", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		mDet.findViewById(R.id.PoiShowHeadTtsControl).performClick();
		// The spoken text begins with the title.
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Musei Vaticani. "));

		// From pos, prev reaches pos - 1, so the test needs the POI not to be first in the list.
		mDet.findViewById(R.id.PoiShowMainPrevPoi).performClick();
		assertEquals(pois.get(pos - 1).getTitle(), text(R.id.PoiShowTitle));
	}

	@Test
	public void automaticPoiNotInTheListIsFetchedById() {
		// not logged in: the service's POI list is empty; the intent the service makes for an automatic POI (see ServiceTest)
		open(new Intent(mApp, PoiDetailsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("E_POIID", 101));
		// The title stays empty until the fetched POI arrives.
		waitUntil("POI by id", () -> text(R.id.PoiShowTitle).length() > 0);
		assertEquals("Fontanella di Piazza del Risorgimento", text(R.id.PoiShowTitle));
		assertTrue(text(R.id.PoiShowText).startsWith("Acqua potabile fresca"));
		// A POI outside the list has no neighbours, so both step buttons are disabled.
		assertFalse(mDet.findViewById(R.id.PoiShowMainPrevPoi).isEnabled());
		assertFalse(mDet.findViewById(R.id.PoiShowMainNextPoi).isEnabled());

		// An id the server does not know: the reply is refused with a toast.
		open(new Intent(mApp, PoiDetailsActivity.class).putExtra("E_POIID", 999));
		waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mDet.getString(R.string.ErrorInvalidReply), ShadowToast.getTextOfLatestToast());
	}
}
