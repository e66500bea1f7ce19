package com.talbetro.utils;

/**
 * Angle helpers, in degrees.
 */
public class Angle {

	/**
	 * Signed turn from the direction 'from' to the direction 'to', in (-180,180]:
	 * negative turns left (anticlockwise), e.g. rotation(350, 10) = 20, rotation(10, 350) = -20.
	 */
	public static float rotation( float from, float to ) {
		float delta = (to - from) % 360f;
		if( delta > 180f )
			delta -= 360f;
		else if( delta <= -180f )
			delta += 360f;
		return delta;
	}
}
