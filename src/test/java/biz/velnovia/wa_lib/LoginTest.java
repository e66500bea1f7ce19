/*
 * Covers login and registration from the home page as a user drives them, checking the status
 * text, the wait indicator, toasts and the state of the service's ConnectionServ. accept opens one
 * of the home page's dialogs, fills user and password and confirms it. Credentials saved by a
 * login, or typed on the preferences screen, are used at the next start; restart tears down the
 * activity and the service and builds a new service, as a fresh start does. Exit and logout both
 * finish the activity and stop the service, and the test checks that after logout the next start
 * no longer finds saved credentials.
 */
package biz.velnovia.wa_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.service.WalkingAboutServ;
import biz.velnovia.walkingaboutlib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {
	static final String MARIO = "mario.rossi@example.org";

	@Test
	public void knownUserLogsInAndGoesOnline() {
		launch();
		fix(LAT, LNG);
		List<String> seen = new ArrayList<>(); // status broadcast : home page's wait indicator, after the activity took it
		mApp.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// Records the E_NETSTATUS extra, or -1 when absent, with the wait indicator's
				// visibility at the moment of the broadcast.
				seen.add(i.getIntExtra("E_NETSTATUS", -1) + ":" + mAct.findViewById(R.id.PreWaitAuthtenticaion).getVisibility());
			}
		}, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED"));
		login(MARIO, "mario");
		// Exactly two broadcasts: the first finds the wait indicator visible, the second finds it
		// gone.
		assertEquals(List.of("3:" + View.VISIBLE, "2:" + View.GONE), seen);
		assertEquals("Mario Rossi", statusText());
		assertEquals(View.GONE, mAct.findViewById(R.id.PreAuthentication).getVisibility());
		// After login the main flipper shows its child 1.
		assertEquals(1, ((ViewFlipper)mAct.findViewById(R.id.MainViewFlipper)).getDisplayedChild());
		// online: friends and filters; my groups = 128, 129 + fixed 131 auto-subscribed (600 never in the list)
		waitUntil("friends and filters", () -> mServ.getFriends().size() == 2 && mServ.getFilters().size() == 2);
		Set<Integer> groups = new TreeSet<>();
		for (Group g : mServ.getGroups())
			groups.add(g.getGroupId());
		assertEquals(Set.of(128, 129, 131), groups);
		// then the POIs of my groups within the default 5000 m
		PoiList p = mServ.getPois();
		// Waits until 108 is held and 107 and 109 are not, so a list that keeps either of them
		// fails by timeout.
		waitUntil("POIs of my groups", () -> p.findById(108) != null && p.findById(107) == null && p.findById(109) == null);
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() {
		launch();
		// An empty password is refused by the app with a toast.
		accept(R.id.PreLoginOldUser, R.id.DlgLoginUsername, MARIO, R.id.DlgLoginPassword, "");
		assertEquals(mAct.getString(R.string.HomeNoUserOrPassword), ShadowToast.getTextOfLatestToast());
		assertEquals(0, mServ.getConnectionServ().getStatus()); // no request: never "in progress"

		// A wrong password reaches the server; the status turns 1 once the refusal is handled.
		accept(R.id.PreLoginOldUser, R.id.DlgLoginUsername, MARIO, R.id.DlgLoginPassword, "luca");
		waitUntil("the refusal", () -> mServ.getConnectionServ().getStatus() == 1);
		// One more idle, so work the refusal posted to the main looper has run before the screen
		// is checked.
		idle();
		assertEquals(mAct.getString(R.string.PreAuthFailed), ShadowToast.getTextOfLatestToast());
		assertEquals(mAct.getString(R.string.PreLoginRegisterHelp), statusText());
		assertEquals(View.VISIBLE, mAct.findViewById(R.id.PreAuthentication).getVisibility());
	}

	@Test
	public void newEmailRegistersAndLogsInTakenOneIsRefused() {
		launch();
		// The address is already taken: the toast says so and the status stays 0.
		accept(R.id.PreRegisterNewUSer, R.id.DlgRegisterUsername, MARIO, R.id.DlgRegisterPassword, "x");
		waitUntil("the e-mail taken toast", () -> mAct.getString(R.string.PreEmailExists).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, mServ.getConnectionServ().getStatus());

		// A fresh address each run, since the server keeps the users it registers.
		String addr = "nuovo" + System.nanoTime() + "@example.org";
		accept(R.id.PreRegisterNewUSer, R.id.DlgRegisterUsername, addr, R.id.DlgRegisterPassword, "segreta");
		waitUntil("the new user logged in", () -> mServ.getConnectionServ().isLoggedIn());
		idle();
		assertEquals(addr, statusText());
		// The new account's id must be 6 or more.
		assertTrue(mServ.getConnectionServ().getUserId() >= 6);
	}

	@Test
	public void savedCredentialsLogInAtNextStartUntilLogout() throws Exception {
		launch();
		login(MARIO, "mario");
		// The login stores the user name where the preferences screen reads it.
		assertEquals(MARIO, onScreen(R.string.PrefsNetworkLoginKey).getText());
		shadowOf(mAct).clickMenuItem(WalkingAboutActivity.MNU_EXIT);
		assertTrue(mAct.isFinishing());
		assertEquals(WalkingAboutServ.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

		// The same credentials log in again without any dialog.
		restart();
		launch();
		waitUntil("login with the saved credentials", () -> "Mario Rossi".equals(statusText()));
		shadowOf(mAct).clickMenuItem(WalkingAboutActivity.MNU_LOGOUT);
		assertTrue(mAct.isFinishing());
		assertEquals(WalkingAboutServ.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

		restart();
		// After logout the new service starts with status 0 and no saved user name.
		assertEquals(0, mServ.getConnectionServ().getStatus());
		assertNull(onScreen(R.string.PrefsNetworkLoginKey).getText());

		// typed on the preferences screen: used at the next start
		onScreen(R.string.PrefsNetworkLoginKey).setText("luca.bianchi@example.org");
		onScreen(R.string.PrefsNetworkPasswordKey).setText("luca");
		launch();
		// The login is expected from the new service's own start, with no activity launched after
		// it.
		restart();
		waitUntil("login with the credentials of the screen", () -> "Luca Bianchi".equals(mServ.getConnectionServ().getUserDescription()));
	}

	private EditTextPreference onScreen(int key) {
		// Each call starts a new preferences activity and returns the EditTextPreference whose key
		// is the given string resource.
		return (EditTextPreference)Robolectric.setupActivity(WaPreferences.class).findPreference(mApp.getString(key));
	}

	private String statusText() {
		return ((TextView)mAct.findViewById(R.id.PreStatusText)).getText().toString();
	}

	/** Opens the home page's dialog with the button, fills user and password, accepts. */
	private void accept(int button, int userField, String user, int passField, String pass) {
		mAct.findViewById(button).performClick();
		AlertDialog d = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)d.findViewById(userField)).setText(user);
		((EditText)d.findViewById(passField)).setText(pass);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(); // the dialog posts the click
	}

	/** The next start: activity closed, service destroyed, a new service instance. */
	private void restart() throws Exception {
		// The activity goes through pause, stop and destroy before its service is destroyed.
		mActCtl.pause().stop().destroy();
		mServCtl.destroy();
		// Builds and binds a new service instance; mServ and mServCtl now refer to it.
		startService();
		idle();
	}
}
