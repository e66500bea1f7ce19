package com.talbetro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import biz.velnovia.wa_lib.AppHarness;
import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.talbetro.httpclient.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppHarness {
	/** Menu Update -> update screen, waits for the server's answer on its button. */
	private ActivityController<AppUpdateActivity> openUpdate(int button) {
		shadowOf(mAct).clickMenuItem(WalkingAboutActivity.MNU_UPDATEADD);
		Intent i = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AppUpdateActivity.class.getName(), i.getComponent().getClassName());
		ActivityController<AppUpdateActivity> c = Robolectric.buildActivity(AppUpdateActivity.class, i).setup();
		String text = c.get().getString(button);
		waitUntil("the version check", () -> ((Button)c.get().findViewById(R.id.UpAppActionButton)).getText().toString().equals(text));
		return c;
	}

	@Test
	public void updateDownloadsApkAndStartsInstaller_sameVersionCloses() throws Exception {
		launch();
		// installed 1 (manifest), server 2
		ActivityController<AppUpdateActivity> c = openUpdate(R.string.UpAppActionButtonUpdate);
		AppUpdateActivity a = c.get();
		assertEquals("Applicazione: WalkingAbout Municipio XVII\nVersione installata: 1.0 (1)",
				((TextView)a.findViewById(R.id.UpAppApplicationName)).getText().toString());
		a.findViewById(R.id.UpAppActionButton).performClick();
		waitUntil("the apk", a::isFinishing);
		Intent inst = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, inst.getAction());
		assertEquals("application/vnd.android.package-archive", inst.getType());
		byte[] apk = new URL("http://dev.appsite.example/upload/android/WalkingAbout2.apk").openStream().readAllBytes();
		assertArrayEquals(apk, Files.readAllBytes(new File(inst.getData().getPath()).toPath()));
		c.destroy();

		// the same version installed: no update, the button closes the screen
		shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = 2;
		c = openUpdate(R.string.UpAppActionButtonNoup);
		a = c.get();
		a.findViewById(R.id.UpAppActionButton).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		c.destroy();
	}
}
