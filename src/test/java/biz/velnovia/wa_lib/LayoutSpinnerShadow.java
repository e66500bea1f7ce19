package biz.velnovia.wa_lib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host wiring: Robolectric's spinner calls onItemSelected inside setSelection; a device tells the
 * listener at the next layout, as this shadow leaves it to the framework to do.
 */
@Implements(AbsSpinner.class)
public class LayoutSpinnerShadow extends ShadowAbsSpinner {
	@RealObject private AbsSpinner mSpinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(SpinnerReflector.class, mSpinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface SpinnerReflector {
		@Direct
		void setSelection(int position);
	}
}
