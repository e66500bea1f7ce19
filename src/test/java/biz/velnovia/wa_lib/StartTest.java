package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.walkingaboutlib.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
	@Test
	public void launcherOpensHomePageAndBindsService() {
		launch();
		assertEquals("WalkingAbout Municipio XVII 1.0", shadowOf(mAct.getWindow()).getTitle().toString());
		ViewFlipper flipper = mAct.findViewById(R.id.MainViewFlipper);
		assertEquals(5, flipper.getChildCount());
		assertEquals(R.id.MainFlippedViewSub1, flipper.getCurrentView().getId());
		assertNotNull(((ImageView)mAct.findViewById(R.id.PreApplicationLogo)).getDrawable());
		assertEquals(mAct.getString(R.string.PreLoginRegisterHelp), ((TextView)mAct.findViewById(R.id.PreStatusText)).getText().toString());
		assertEquals(View.VISIBLE, mAct.findViewById(R.id.PreAuthentication).getVisibility());
		assertEquals(View.GONE, mAct.findViewById(R.id.MainGetDirectionLayout).getVisibility());
		assertTrue(mAct.hasService());
		// the service's status notification: offline
		NotificationManager nm = (NotificationManager)mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.drawable.icona_wa_3, shadowOf(nm).getAllNotifications().get(0).icon);

		mAct.findViewById(R.id.MainNextPage).performClick();
		waitUntil("the map page", () -> flipper.getDisplayedChild() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the flip animation ends
		assertEquals(R.drawable.globe_22, shadowOf(((ImageButton)mAct.findViewById(R.id.MainCurrentPage)).getDrawable()).getCreatedFromResId());

		// the service gone (the system unbinds it): a search asks for the location
		shadowOf(mApp).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		ShadowToast.reset();
		mAct.findViewById(R.id.MainUpdateSearch).performClick();
		assertEquals(mAct.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
	}
}
