package biz.velnovia.wa_lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import biz.velnovia.walkingaboutlib.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run of the README (not part of the test suite): the app as a user starts it, on Robolectric,
 * against the server replacement; saves the screen as PNGs in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
	@Test
	public void start() throws Exception {
		launch();
		fix(LAT, LNG);
		save("target/start-home.png");
		login("mario.rossi@example.org", "mario");
		waitUntil("the POIs", () -> mServ.getPois().size() > 0);
		mAct.findViewById(R.id.MainNextPage).performClick();
		waitUntil("the POI list", () -> mAct.getFlipper().getDisplayedChild() == 2);
		save("target/start-pois.png");
	}

	private void save(String file) throws Exception {
		View v = mAct.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
