package com.velnovia.wa.municipioxvii;

import android.graphics.drawable.Drawable;

import biz.velnovia.wa_lib.WalkingAboutActivity;

/**
 * Gives the library activity this app's home logo and category filter groups.
 */
public class AppContestActivity extends WalkingAboutActivity {
	/*
	 * In this example the drawable is set as is. It can be done with better result
	 * using 'drawable-xhdpi' or any other particular-purpose size of a drawable
	 */
	@Override
	public Drawable homeBackGroundDrawable() {
		return getResources().getDrawable(R.drawable.mylogo);
	}

	/*
	 * -1 selects the default main filter group.
	 */
	@Override
	public int getCustomFilterGroup() {
		return -1;
	}
	
	/*
	 * Custom category filter group ids.
	 */
	@Override
	public int[] getCustomFilterGroups() {
		return new int[]{128, 129, 131, 176, 177, 178, 196, 197, 209, 211, 212};
	}
}
