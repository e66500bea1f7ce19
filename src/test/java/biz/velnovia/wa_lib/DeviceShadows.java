package biz.velnovia.wa_lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsSpinner;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Host wiring (robolectric.properties): where Robolectric's shadows differ from a device, the framework's own code runs. */
public class DeviceShadows {
	/** Robolectric's spinner calls onItemSelected inside setSelection; a device tells the listener at the next layout. */
	@Implements(AbsSpinner.class)
	public static class Spinner extends ShadowAbsSpinner {
		@RealObject private AbsSpinner mSpinner;
		@Implementation @Override
		protected void setSelection(int position) { reflector(SpinnerReal.class, mSpinner).setSelection(position); }
		@ForType(AbsSpinner.class) interface SpinnerReal { @Direct void setSelection(int position); }
	}

	/** Robolectric flips pages without animations; a device animates, the app takes the page at the end. */
	@Implements(ViewAnimator.class)
	public static class Flipper extends ShadowViewGroup {}

	/** Robolectric prepares a dialog before its onCreate (and once); a device prepares it at each show. */
	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
		@RealObject private Activity mActivity;
		@Implementation @Override
		protected boolean showDialog(int id, Bundle args) { return reflector(DialogsReal.class, mActivity).showDialog(id, args); }
		@ForType(Activity.class) interface DialogsReal { @Direct boolean showDialog(int id, Bundle args); }
	}
}
